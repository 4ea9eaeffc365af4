package com.velvovia.vpn.activity;

import static co.mellevel.lib.VpnTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdLoader2;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import free.vpnunblock.proxy.pro.R;

import local.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The ad screens: reward video for VIP time, the full-screen native ad, the disconnect dialog's ad. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    private static void loadGroup(String key) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new AdLoader2.AdLoaderBuilder(host).setConfigKey(key).setScene("").build().loadGroup();
        Screens.settle();
    }

    @Test
    public void rewardVideoGrantsTheBonus() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        try {
            VpnCache.currentUser = VpnAppUtils.activateUser(app());
            VpnCache.saveUser(app(), VpnCache.currentUser, false);
            VideoVipActivity activity = Robolectric.buildActivity(VideoVipActivity.class, new Intent(app(), VideoVipActivity.class)).setup().get();
            ImageView watch = activity.findViewById(R.id.video_watch_iv);
            assertTrue(Screens.waitFor(() -> {
                Drawable d = watch.getDrawable();
                return d != null && Shadows.shadowOf(d).getCreatedFromResId() == R.drawable.video_watch;
            }));

            watch.performClick();
            assertTrue(Screens.waitFor(activity::isFinishing));
            assertEquals(86400L * 1000, VpnCache.currentUser.getVipInfo().getRemainTime());
        } finally {
            api.stop();
        }
    }

    @Test
    public void fullNativeAdShowsALoadedAdOrCloses() {
        Intent exit = new Intent(app(), FullNativeAdActivity.class).putExtra("placement", "app_exit");
        assertTrue(Robolectric.buildActivity(FullNativeAdActivity.class, exit).setup().get().isFinishing());

        loadGroup("app_launch");
        FullNativeAdActivity activity = Robolectric.buildActivity(FullNativeAdActivity.class, exit).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.admobRootView));
        activity.closePage(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectDialogShowsTheNativeAd() {
        loadGroup("home_page_load");
        VpnDisconnectAdActivity activity = Robolectric.buildActivity(VpnDisconnectAdActivity.class,
                new Intent(app(), VpnDisconnectAdActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_ad_view).getVisibility());
        assertNotNull(activity.findViewById(R.id.admobRootView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_divider).getVisibility());
    }
}
