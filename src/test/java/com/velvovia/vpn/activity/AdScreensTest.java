/*
 * Tests the ad screens. Each test first resets to a non-VIP user, then either builds a screen
 * directly or first fills the ad cache with loadGroup. fullNativeAdShowsALoadedAdOrCloses shows
 * that the full-screen page closes itself when nothing is loaded. Ad loading and the reward grant
 * finish on background work, so the tests poll through Screens.waitFor and Screens.settle. The two
 * reward tests also need the local API server, which they stop in finally.
 */
package com.velvovia.vpn.activity;

import static co.mellevel.lib.VpnTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.view.FixedImageView;
import com.velvovia.vpn.view.NativeBannerAdView;

import free.vpnunblock.proxy.pro.R;

import local.api.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad screens: reward video for VIP time (also when home is gone before the reward), the full-screen
 * native ad, the disconnect dialog's ad, home's native banner.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    @Before
    public void setUp() {
        // Tests share one process, so a user left as VIP by an earlier test would change which ads
        // show.
        Screens.nonVipUser();
    }

    private static void loadGroup(String key) {
        // A bare AppCompatActivity is enough as the host context for the loader.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The config key selects which ad group is loaded; settle then gives the load time to
        // finish off the main thread.
        new AdGroupLoader.AdLoaderBuilder(host).setConfigKey(key).setScene("").build().loadGroup();
        Screens.settle();
    }

    @Test
    public void rewardVideoGrantsTheBonus() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        try {
            // The activated user is set in memory and also saved, so the reward grant has a user
            // to add VIP time to.
            VpnCache.currentUser = VpnAppUtils.activateUser(app());
            VpnCache.saveUser(app(), VpnCache.currentUser, false);
            VideoVipActivity activity = Robolectric.buildActivity(VideoVipActivity.class, new Intent(app(), VideoVipActivity.class)).setup().get();
            ImageView watch = activity.findViewById(R.id.video_watch_iv);
            // The watch icon switching to the video_watch drawable is the sign the test waits for
            // before tapping.
            assertTrue(Screens.waitFor(() -> {
                Drawable d = watch.getDrawable();
                return d != null && Shadows.shadowOf(d).getCreatedFromResId() == R.drawable.video_watch;
            }));

            watch.performClick();
            assertTrue(Screens.waitFor(activity::isFinishing));
            // One day of VIP time: 86,400 s × 1000 = 86,400,000 ms.
            assertEquals(86400L * 1000, VpnCache.currentUser.getVipInfo().getRemainTime());
        } finally {
            api.stop();
        }
    }

    @Test
    public void rewardEarnedAfterHomeIsGoneStillGrantsTheBonus() throws Exception {
        ApiServer api = VpnTestSupport.startApi();
        try {
            VpnCache.currentUser = VpnAppUtils.activateUser(app());
            VpnCache.saveUser(app(), VpnCache.currentUser, false);
            loadGroup("vip_reward_load");
            ActivityController<ConnectActivity> home = Robolectric.buildActivity(ConnectActivity.class).setup();
            home.get().updateUpgradeIcons();
            home.get().findViewById(R.id.connect_video_iv).performClick();
            // Home is destroyed right after the tap, before any reward, so the grant must still
            // reach VpnCache.currentUser without home.
            home.pause().stop().destroy();
            // The return value is ignored; if no time arrives within 5 s, the assertEquals below
            // fails instead.
            Screens.waitFor(() -> VpnCache.currentUser.getVipInfo().getRemainTime() > 0);
            assertEquals(86400L * 1000, VpnCache.currentUser.getVipInfo().getRemainTime());
        } finally {
            api.stop();
        }
    }

    @Test
    public void fixedImageViewHasItsHeightOnTheFirstMeasure() {
        FixedImageView view = new FixedImageView(app());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // An exact width of 320 with an unspecified height keeps the 100 × 50 bitmap's 2:1 ratio:
        // 320 × 50 / 100 = 160.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void nativeBannerClosesOnItsCloseIcon() {
        loadGroup("home_page_load");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The will_disconnect placement draws on the ad that home_page_load just cached.
        BaseNativeAd ad = (BaseNativeAd) new AdShow.Builder(host).setPlacements("will_disconnect").setScene("").build().getAd();
        NativeBannerAdView banner = new NativeBannerAdView(host);
        assertTrue(banner.showAd("will_disconnect", ad));
        banner.findViewById(R.id.iv_close_ad).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void fullNativeAdShowsALoadedAdOrCloses() {
        Intent exit = new Intent(app(), FullNativeAdActivity.class).putExtra("placement", "app_exit");
        // With no group loaded yet, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(FullNativeAdActivity.class, exit).setup().get().isFinishing());

        loadGroup("app_launch");
        FullNativeAdActivity activity = Robolectric.buildActivity(FullNativeAdActivity.class, exit).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.admobRootView));
        // closePage accepts a null view and finishes the page.
        activity.closePage(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectDialogShowsTheNativeAd() {
        loadGroup("home_page_load");
        VpnDisconnectAdActivity activity = Robolectric.buildActivity(VpnDisconnectAdActivity.class,
                new Intent(app(), VpnDisconnectAdActivity.class)).setup().get();
        // Once home_page_load has filled the cache, the ad container is visible, its admobRootView
        // is inflated, and the bottom divider is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_ad_view).getVisibility());
        assertNotNull(activity.findViewById(R.id.admobRootView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_divider).getVisibility());
    }
}
