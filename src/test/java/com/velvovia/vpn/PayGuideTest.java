/*
 * Walks from home through More to the pay-method guide, then checks how its ViewPager drives the
 * page label, the title and the final add button. Pager positions count from zero while the label
 * counts from one. The last of the five positions swaps the label for the add button.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.MoreActivity;
import com.velvovia.vpn.activity.PayMethodGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import free.vpnunblock.proxy.pro.R;

/** More opens the pay-method guide; it pages through its five pages and the last one leads on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayGuideTest {
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void pagesThroughToLastPage() {
        AppDriver driver = new AppDriver();
        driver.launch();
        ConnectActivity home = driver.waitFor(ConnectActivity.class, 10000);
        home.findViewById(R.id.connect_nav_iv).performClick();
        MoreActivity more = driver.waitFor(MoreActivity.class, 1000);
        more.findViewById(R.id.tv_pay_guide).performClick();
        PayMethodGuideActivity guide = driver.waitFor(PayMethodGuideActivity.class, 1000);
        assertNotNull(guide);

        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        TextView page = guide.findViewById(R.id.guide_page_tv);
        TextView title = guide.findViewById(R.id.guide_title_tv);
        // At position 0 the label is formatted with 1; each later position p shows p + 1, so
        // positions 1 to 3 show 2 to 4.
        assertEquals(guide.getString(R.string.guide_page_index, 1), page.getText().toString());
        for (int i = 1; i <= 3; i++) {
            // setCurrentItem without smooth scrolling moves straight to the page, so the label can
            // be checked at once.
            pager.setCurrentItem(i, false);
            assertEquals(guide.getString(R.string.guide_page_index, i + 1), page.getText().toString());
        }
        // After the loop the pager sits at position 3, whose title is tap_menu4.
        assertEquals(guide.getString(R.string.tap_menu4), title.getText().toString());

        pager.setCurrentItem(4, false);
        // The last page is given 100 ms before its views are checked.
        driver.run(100);
        View add = guide.findViewById(R.id.guide_add_tv);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());

        // Without the Play Store app, "add" goes home with the More red dot.
        add.performClick();
        assertTrue(guide.isFinishing());
        driver.serve();
        assertTrue(driver.top() instanceof ConnectActivity);
        // lastIntent holds the intent the driver last started, and it must ask home to show the
        // More red dot.
        assertTrue(driver.lastIntent.getBooleanExtra("show_more_reddot", false));
    }
}
