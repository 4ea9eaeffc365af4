/*
 * Robolectric tests of each ad type through the same builders the screens use. loadGroup builds an
 * AdGroupLoader for a config key and advances the main looper 10 s so its loads can finish. pick
 * asks AdShow for the ad offered for a placement, which is null when none is loaded. setUp creates
 * a fresh AppCompatActivity and initialises AdGroupLoader with it before each test. The tests then
 * check shows, clicks, closes and rewards through ad listeners, StatAgent events and the views
 * that were filled.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.ad.banner.AdmobBannerAd;
import co.mellevel.lib.ad.banner.FacebookNativeBannerAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.callback.AdStrategy;
import co.mellevel.lib.ad.interstitial.InterstitialAd;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.VungleAd;
import co.mellevel.lib.ad.reward.RewardAd;
import co.mellevel.lib.ad.reward.RewardedVideoAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.velvovia.vpn.view.NativeAdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each kind of ad the app shows, loaded by group and picked by placement the way the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AdKindsTest {
    private AppCompatActivity activity;

    static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task posted within
        // that span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void loadGroup(AppCompatActivity activity, String key) {
        new AdGroupLoader.AdLoaderBuilder(activity).setConfigKey(key).setScene("test").build().loadGroup();
        idle(10_000);
    }

    static AdBase pick(AppCompatActivity activity, String placement) {
        return new AdShow.Builder(activity).setPlacements(placement).setScene("test").build().getAd();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdGroupLoader.initialize(activity);
    }

    @Test
    public void nativeAdShowsInTheHomeView() {
        // Nothing is offered for home_page until its group has loaded.
        assertEquals(null, pick(activity, "home_page"));
        loadGroup(activity, "home_page_load");
        AdBase ad = pick(activity, "home_page");
        assertTrue(ad instanceof AdmobNativeAd);

        NativeAdView view = new NativeAdView(activity);
        // showAd returns true once it has taken the ad. The AdMob layout is then inflated and
        // filled from the placeholder ad.
        assertTrue(view.showAd(ad.getPlacement(), (BaseNativeAd) ad));
        assertNotNull(view.findViewById(R.id.admobRootView));
        assertEquals("Placeholder ad", ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        // A click on the call-to-action shows the forwarding progress view.
        view.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressForwarding).getVisibility());
    }

    @Test
    public void vungleAdPlaysInTheHomeViewAndCountsItsShowAndClick() {
        // The registered Vungle ad is loaded directly rather than through a group.
        AdRegistry.ads.get("vungle_native_1").load();
        idle(100);
        AdBase ad = pick(activity, "home_page");
        assertTrue(ad instanceof VungleAd);

        List<String> events = new ArrayList<>();
        // The listener records each event id. It is set back to null after the click so later
        // tests record nothing.
        StatAgent.setListener((context, eventId) -> events.add(eventId));
        NativeAdView view = new NativeAdView(activity);
        // The ad view is attached to the activity so that the played view is on screen when it is
        // shown and clicked.
        activity.setContentView(view);
        assertTrue(view.showAd(ad.getPlacement(), (BaseNativeAd) ad));
        ViewGroup layout = view.findViewById(R.id.native_ad_layout);
        // The played ad is the last child added to the native layout.
        View played = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(((TextView) played).getText().toString().startsWith("Vungle"));
        assertTrue(events.contains("ad_show"));

        played.performClick();
        StatAgent.setListener(null);
        assertTrue(events.contains("ad_click"));
        // After the click the played view is detached from its layout.
        assertEquals(null, played.getParent());
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressForwarding).getVisibility());
    }

    @Test
    public void bannersReachTheStrategyOnceEnoughAdsWereShown() {
        List<AdBase> offered = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
        List<String> blocked = new ArrayList<>();
        // The strategy records each ad offered to it and that ad's priority, accepts all of them,
        // and blocks only the keys listed in blocked.
        AdStrategy strategy = new AdStrategy() {
            @Override
            public String getType() {
                return "launch";
            }

            @Override
            public boolean isBlockedFor(String key) {
                return blocked.contains(key);
            }

            @Override
            public void reset() {
            }

            @Override
            public boolean attemptLoad(AdBase ad, int priority) {
                offered.add(ad);
                priorities.add(priority);
                return true;
            }
        };
        // Creating the agent starts loading the banners; the following idle lets them reach the
        // strategy.
        new BannerAdAgent(activity, strategy);
        idle(5_000);
        // the Audience Network banner needs one earlier show (enable_after_show_times 1)
        assertEquals(1, offered.size());
        // The AdMob banner is offered with priority 1.
        assertEquals(Integer.valueOf(1), priorities.get(0));
        AdView adView = ((AdmobBannerAd) offered.get(0)).getAdView();
        // The AdMob view holds one placeholder child whose text starts with "Ad".
        assertEquals(1, adView.getChildCount());
        assertTrue(((TextView) adView.getChildAt(0)).getText().toString().startsWith("Ad"));

        // the AdMob banner's show counted, so the next agent offers both
        offered.clear();
        new BannerAdAgent(activity, strategy);
        idle(5_000);
        // The Audience Network banner comes second, after the AdMob one.
        assertEquals(2, offered.size());
        assertTrue(offered.get(1) instanceof FacebookNativeBannerAd);

        // a type the strategy blocks is not loaded
        offered.clear();
        // "banner_admob" is the strategy key the test blocks, so only the Audience Network banner
        // is offered.
        blocked.add("banner_admob");
        new BannerAdAgent(activity, strategy);
        idle(5_000);
        assertEquals(1, offered.size());
        assertTrue(offered.get(0) instanceof FacebookNativeBannerAd);
    }

    @Test
    public void interstitialShowsAndCloses() {
        loadGroup(activity, "back_to_foreground");
        AdBase ad = pick(activity, "return_app");
        assertTrue(ad instanceof InterstitialAd);
        // A one-element array lets the anonymous listener set a flag that the test then reads.
        boolean[] closed = {false};
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        assertTrue(ad.show());
        idle(100);
        assertTrue(closed[0]);
        // A shown interstitial is used up and is no longer offered.
        assertFalse(ad.isAvailable());
    }

    @Test
    public void houseInterstitialOpensItsPage() throws Exception {
        loadGroup(activity, "go_to_background");
        AdBase ad = AdRegistry.ads.get("home_interstitial_1");
        // The house ad loads partly off the main thread, so the loop alternates a real sleep with
        // looper idling, up to 100 rounds.
        for (int i = 0; i < 100 && !ad.isAvailable(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(ad instanceof HomeInterstitialAd);
        boolean[] closed = {false};
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        assertTrue(ad.show());
        // Showing the house interstitial starts HomeAdActivity from the application context.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HomeAdActivity> controller = Robolectric.buildActivity(HomeAdActivity.class, intent).setup();
        // while on screen it is offered nowhere else; a recreated page shows it again
        assertFalse(ad.isAvailable());
        // The page is recreated to check that it shows the ad image again.
        HomeAdActivity page = controller.recreate().get();
        assertNotNull(((ImageView) page.findViewById(R.id.adImageView)).getDrawable());
        // Tapping the close image ends the ad and calls onAdClosed.
        page.findViewById(R.id.closeAdImageView).performClick();
        assertTrue(closed[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void houseAdWithAnIconAndNoImageReportsReady() throws Exception {
        // The private static assetCache of AssetUtils is read by reflection to inject an ad config
        // with only an icon. The finally block removes it so no other test sees it.
        Field field = AssetUtils.class.getDeclaredField("assetCache");
        field.setAccessible(true);
        Map<String, String> assets = (Map<String, String>) field.get(null);
        assets.put("home_ad_config", "{\"home_ad\": [{\"icon_name\": \"shield_icon.png\","
                + " \"icon_url\": \"file:///android_asset/home_ad/shield_icon.png\"}]}");
        try {
            // the first ad downloads the icon, the second finds it in the cache
            for (int i = 0; i < 2; i++) {
                List<AdBase> ready = new ArrayList<>();
                // A fresh HomeNativeAd is built in each round, so the second round starts with no
                // loaded state except the cached icon.
                HomeNativeAd ad = new HomeNativeAd(activity, "home_native_test");
                ad.setCallback(new AdCallback() {
                    @Override
                    public void onAdReady(AdBase readyAd) {
                        ready.add(readyAd);
                    }
                });
                ad.load();
                for (int j = 0; j < 100 && ready.isEmpty(); j++) {
                    Thread.sleep(20);
                    idle(100);
                }
                assertEquals(1, ready.size());
            }
        } finally {
            assets.remove("home_ad_config");
        }
    }

    @Test
    public void rewardVideoEarnsItsReward() {
        loadGroup(activity, "vip_reward_load");
        AdBase ad = pick(activity, "reward_video");
        assertTrue(ad instanceof RewardedVideoAd);
        RewardAd rewardAd = (RewardAd) ad;
        List<String> heard = new ArrayList<>();
        rewardAd.setRewardListener(new RewardAd.RewardListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The reward amount goes into the log, so the assertion checks the amount as well
                // as the order.
                heard.add("rewarded " + rewardItem.getAmount());
            }

            @Override
            public void onRewardVerified(boolean success) {
                heard.add("verified " + success);
            }
        });
        // The video must be ready before it is shown.
        assertTrue(rewardAd.isAdReady());
        assertTrue(rewardAd.show());
        idle(100);
        // The reward arrives before its verification, and the verification succeeds.
        assertEquals("[rewarded 1, verified true]", heard.toString());
        // a watched video is used up and the next one loads
        idle(100);
        // A second idle gives the next video time to load after the watched one.
        assertTrue(rewardAd.isLoaded());
    }
}
