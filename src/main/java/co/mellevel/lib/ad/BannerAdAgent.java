/*
 * Builds banner-slot ads for one AdStrategy from the "banner_all_config" asset JSON, keyed by the
 * strategy's type. Each enabled entry becomes a wrapper that loads its ad, with an optional delay,
 * and on load shows it, with an optional delay, by asking the strategy through attemptLoad with
 * the entry's priority. Clicks and closes reset the strategy. Wrappers follow the activity
 * lifecycle to pause, resume and destroy their ads, and all delayed work goes through one
 * main-thread Handler.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.ad.banner.AdmobBannerAd;
import co.mellevel.lib.ad.banner.FacebookNativeBannerAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.callback.AdStrategy;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.util.AssetUtils;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerAdAgent implements LifecycleObserver {
    /**
     * Filled in config order by loadBanners; any wrapper's onDestroy empties the whole list.
     */
    private List<BannerAdWrapper> wrappers = new ArrayList<>();
    private Context context;
    private AdStrategy config;
    private AppCompatActivity activity;
    /**
     * Shared by all wrappers for delayed loads and shows; each wrapper removes its own runnables
     * on destroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BannerAdAgent(AppCompatActivity activity, AdStrategy config) {
        this(activity, config, true);
    }

    /**
     * With autoObserver false, the wrappers do not follow the lifecycle until setActivity
     * registers them.
     */
    public BannerAdAgent(AppCompatActivity activity, AdStrategy config, boolean autoObserver) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.config = config;
        loadBanners(autoObserver);
    }

    private void loadBanners(boolean autoObserver) {
        if (config == null) {
            return;
        }
        // The strategy type is both the key into the config JSON and the placement and config key
        // given to each ad.
        String placement = config.getType();
        JSONObject configJson = AssetUtils.getConfigJson("banner_all_config");
        if (configJson == null || TextUtils.isEmpty(placement)) {
            return;
        }
        JSONArray defSubscribe = configJson.optJSONArray(placement);
        if (defSubscribe == null) {
            return;
        }
        // Entries are gated on a stored show count that defaults to 0. An entry with
        // enable_after_show_times 3 is skipped while the count is 0 to 2, and an entry without
        // that key reads 0 and always passes.
        int shouTimes = AdPreferences.getPreferences(context).getInt("show_times", 0);
        for (int i = 0; i < defSubscribe.length(); i++) {
            JSONObject item = defSubscribe.optJSONObject(i);
            if (item == null || shouTimes < item.optInt("enable_after_show_times")) {
                continue;
            }
            // Entries with no ID are skipped.
            String adId = item.optString("id");
            if (TextUtils.isEmpty(adId)) {
                continue;
            }
            String type = item.optString("type");
            // Strategy-blocked types are skipped; a null strategy blocks every type.
            if (!isAdTypeEnabled(type)) {
                continue;
            }
            String adDesc =  item.optString("desc");
            // Types are matched case-insensitively; any other type is ignored.
            if ("banner_admob".equalsIgnoreCase(type)) {
                AdmobBannerAd admobBannerAd = createAdmobBanner(adId, placement, adDesc);
                BannerAdWrapper wrapper = new BannerAdWrapper();
                wrapper.ad = admobBannerAd;
                // Without an explicit priority, the array index is used, so the third entry gets
                // priority 2.
                wrapper.priority = item.optInt("priority", i);
                // A missing key reads as 0, which shows the ad right after it loads.
                wrapper.delayShowMillis = item.optInt("delay_show_millis");
                int delayLoadMillis = item.optInt("delay_load_millis");
                if (autoObserver && activity != null) {
                    activity.getLifecycle().addObserver(wrapper);
                }
                // The wrapper is added before loadAd because an already available ad is shown
                // synchronously.
                wrappers.add(wrapper);
                wrapper.loadAd(delayLoadMillis);
            } else if ("native_banner_fb".equalsIgnoreCase(type)) {
                AdBase adBase = new FacebookNativeBannerAd(context, adId);
                adBase.setDescription(adDesc);
                adBase.setPlacement(placement);
                adBase.setConfigKey(placement);
                // The Audience Network SDK is initialized once, before the first Facebook ad.
                if (!AudienceNetworkAds.isInitialized(context)) {
                    AudienceNetworkAds.initialize(context);
                }

                BannerAdWrapper wrapper = new BannerAdWrapper();
                wrapper.ad = adBase;
                wrapper.priority = item.optInt("priority", i);
                wrapper.delayShowMillis = item.optInt("delay_show_millis");
                int delayLoadMillis = item.optInt("delay_load_millis");
                if (autoObserver && activity != null) {
                    activity.getLifecycle().addObserver(wrapper);
                }
                wrappers.add(wrapper);
                wrapper.loadAd(delayLoadMillis);
            } else if ("native_admob".equalsIgnoreCase(type)) {
                AdmobNativeAd adBase = new AdmobNativeAd(context, adId);
                adBase.setDescription(adDesc);
                adBase.setPlacement(placement);
                adBase.setConfigKey(placement);
                adBase.setPreferDrawableImages(false);
                BannerAdWrapper wrapper = new BannerAdWrapper();
                wrapper.ad = adBase;
                wrapper.priority = item.optInt("priority", i);
                wrapper.delayShowMillis = item.optInt("delay_show_millis");
                int delayLoadMillis = item.optInt("delay_load_millis");
                if (autoObserver && activity != null) {
                    activity.getLifecycle().addObserver(wrapper);
                }
                wrappers.add(wrapper);
                wrapper.loadAd(delayLoadMillis);
            }
        }
    }

    /**
     * Shows each available ad at once and starts an immediate load for the rest, even while a
     * delayed load is still pending.
     */
    public void loadAll() {
        for (BannerAdWrapper wrapper: wrappers) {
            wrapper.loadAd(0);
        }
    }

    /**
     * After this, showAd and the click resets do nothing and every ad type counts as blocked, but
     * wrappers, ads and pending runnables stay in place.
     */
    public void release() {
        activity = null;
        config = null;
    }

    private boolean isAdTypeEnabled(String adType) {
        if (config != null) {
            return !config.isBlockedFor(adType);
        }
        return false;
    }

    /**
     * Sizes an adaptive banner to the full screen width in dp. For example, 1080 px at density
     * 2.75 gives a width of 392 dp.
     */
    private AdmobBannerAd createAdmobBanner(String adId, String placement, String adDesc) {
        AdView adView = new AdView(context);
        adView.setId(R.id.admobBannerRootView);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int width = (int) (dm.widthPixels / density);

        adView.setAdSize(AdSize.getCurrentOrientationBannerAdSizeWithWidth(context, width));
        AdmobBannerAd adBase = new AdmobBannerAd(context, adView, adId);
        adBase.setPlacement(placement);
        adBase.setConfigKey(placement);
        adBase.setDescription(adDesc);
        return adBase;
    }

    /**
     * Registers every wrapper on the new activity, which must be non-null.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
        for (BannerAdWrapper wrapper: wrappers) {
            activity.getLifecycle().addObserver(wrapper);
        }
    }

    public void setConfig(AdStrategy config) {
        this.config = config;
    }

    public boolean hasBanners() {
        return !wrappers.isEmpty();
    }

    /**
     * Holds one ad with its priority and show delay and drives the ad through load, show and
     * destroy.
     */
    private class BannerAdWrapper implements LifecycleObserver {
        private AdBase ad;
        private long delayShowMillis = -1;
        private int priority = 0;
        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        };

        private Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                loadAd(0);
            }
        };

        /**
         * Set on the ad before loading so that a finished load triggers the show, either delayed
         * or at once.
         */
        private SimpleAdListener loadListener = new SimpleAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (delayShowMillis > 0) {
                    handler.postDelayed(showRunnable, delayShowMillis);
                } else {
                    showAd();
                }
            }
        };

        /**
         * Replaces the load listener once the ad is shown, so later events only reset the
         * strategy.
         */
        private SimpleAdListener clickListener = new SimpleAdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (config != null) {
                    config.reset();
                }
            }

            @Override
            public void onClick() {
                super.onClick();
                if (config != null) {
                    config.reset();
                }
            }
        };

        /**
         * Cancels pending runnables before destroying the ad so that no load or show runs
         * afterwards, and detaches the listener first so that teardown raises no events. Clearing
         * the shared list leaves hasBanners false.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(loadRunnable);
            if (ad instanceof AdmobBannerAd) {
                ad.setEventListener(null);
                ((AdmobBannerAd) ad).destroy();
            } else if (ad instanceof FacebookNativeBannerAd) {
                ad.setEventListener(null);
                ((FacebookNativeBannerAd) ad).destroyAd(true);
            } else if (ad instanceof AdmobNativeAd) {
                ad.setEventListener(null);
                ((AdmobNativeAd) ad).destroyAd();
            }

            if (activity != null) {
                activity.getLifecycle().removeObserver(this);
            }

            wrappers.clear();
        }

        /**
         * Only AdMob banners are paused and resumed; the other kinds ignore these events.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).pause();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).resume();
            }
        }

        /**
         * The strategy decides through attemptLoad whether this ad at this priority is used. An
         * impression is recorded by hand only for an accepted AdMob banner. The click listener is
         * attached whether or not the ad was accepted, but only while a strategy is set.
         */
        private void showAd() {
            if (config != null) {
                if (config.attemptLoad(ad, priority)) {
                    if (ad instanceof AdmobBannerAd) {
                        ad.trackImpression();
                    }
                }

                ad.setEventListener(clickListener);
            }
        }

        /**
         * An already available ad is shown at once. Otherwise the load listener is attached before
         * the load starts, so that its completion is not missed. The delayed path calls loadAd(0)
         * later, which checks availability again.
         */
        private void loadAd(int delayLoadMillis) {
            if (ad.isAvailable()) {
                showAd();
            } else {
                ad.setEventListener(loadListener);
                if (delayLoadMillis > 0) {
                    handler.postDelayed(loadRunnable, delayLoadMillis);
                } else {
                    ad.load();
                }
            }
        }
    }
}
