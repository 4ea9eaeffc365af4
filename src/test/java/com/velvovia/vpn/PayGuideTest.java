package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.PayMethodGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import free.vpnunblock.proxy.pro.R;

/** Job 20: the pay-method guide pages through its five pages; the last one leads on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayGuideTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void pagesThroughToLastPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayMethodGuideActivity.class);
        PayMethodGuideActivity guide = Robolectric.buildActivity(PayMethodGuideActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        TextView page = guide.findViewById(R.id.guide_page_tv);
        TextView title = guide.findViewById(R.id.guide_title_tv);
        assertEquals(guide.getString(R.string.guide_page_index, 1), page.getText().toString());
        for (int i = 1; i <= 3; i++) {
            pager.setCurrentItem(i, false);
            assertEquals(guide.getString(R.string.guide_page_index, i + 1), page.getText().toString());
        }
        assertEquals(guide.getString(R.string.tap_menu4), title.getText().toString());
        // Back is swallowed before the last page when not opened from More.
        guide.onBackPressed();
        assertTrue(!guide.isFinishing());

        pager.setCurrentItem(4, false);
        View add = guide.findViewById(R.id.guide_add_tv);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        View done = pager.getChildAt(pager.getChildCount() - 1);
        assertNotNull(done);

        // Without the Play Store app, "add" goes home with the More red dot.
        add.performClick();
        Intent next = org.robolectric.Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_more_reddot", false));
        assertTrue(guide.isFinishing());
    }
}
