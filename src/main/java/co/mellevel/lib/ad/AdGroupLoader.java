/*
 * Loads the ads configured for a named group from the shared AdRegistry maps, and provides static
 * helpers that initialize or release every registered ad. A caller builds an instance through
 * AdLoaderBuilder and calls loadGroup. If no placement states exist yet, loadGroup first
 * initializes the registry, then looks up the group by configKey and walks each enabled slot's
 * stages. Every registered ad is handed to loadAd with a delay that grows with the stage index.
 * loadAd applies the ad-type filters and the blocked check, then chooses between scheduleLoad,
 * load and loadAd. The static flags are shared across threads: releaseAll backs off while
 * initialization runs, and fbInitialized stops either path from initializing the Audience Network
 * SDK again once one has done it.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.banner.FacebookNativeBannerAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdPlacementState;
import co.mellevel.lib.ad.config.AdEntry;
import co.mellevel.lib.ad.config.AdGroup;
import co.mellevel.lib.ad.config.AdSlot;
import co.mellevel.lib.ad.interstitial.InterstitialAd;
import co.mellevel.lib.ad.interstitial.ReleasableAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.facebook.ads.AudienceNetworkAds;

import java.util.ArrayList;
import java.util.List;

public class AdGroupLoader {
    private List<String> whitelist;
    private List<String> blacklist;
    private List<String> placementBlacklist;
    private List<String> fallbackBlacklist;
    private boolean immediate, retryExpired;
    private Context context;
    private String configKey, scene;

    /**
     * Volatile so that a flag set in initializeAds or loadAd is seen by releaseAll and by the
     * runnable posted to the UI thread.
     */
    private static volatile boolean initializing, fbInitialized;

    /**
     * Releases each registered ad and empties the ads and placements maps. It does nothing when
     * called off the main thread, while initializeAds is running, or when no ads are registered.
     */
    public static void releaseAll() {
        if (initializing || Looper.myLooper() != Looper.getMainLooper() || AdRegistry.ads.isEmpty()) {
            return;
        }

        for (AdBase adBase : AdRegistry.ads.values()) {
            if (adBase != null) {
                releaseAd(adBase);
            }
        }
        // Clearing placements means the next loadGroup call with an Activity context runs
        // initializeAds again before loading.
        AdRegistry.ads.clear();
        AdRegistry.placements.clear();
    }

    private AdGroupLoader(AdLoaderBuilder builder) {
        this.context = builder.context;
        this.immediate = builder.immediate;
        this.whitelist = builder.whitelist;
        this.blacklist = builder.blacklist;
        this.placementBlacklist = builder.placementBlacklist;
        this.fallbackBlacklist = builder.fallbackBlacklist;
        this.configKey = builder.configKey;
        this.retryExpired = builder.retryExpired;
        this.scene = builder.scene;
    }

    /**
     * Each stage of each slot gets a delay of intervalSeconds times its index, so stage 0 is
     * handled at once and later stages are scheduled.
     */
    public void loadGroup() {
        if (AdRegistry.placements.isEmpty()) {
            // Without an Activity the registry cannot be initialized here, so the call ends and
            // nothing is loaded.
            if (!(context instanceof Activity)) return;
            initializeAds((Activity) context, false);
        }
        Object o = AdRegistry.groups.get(configKey);
        // A missing or non-AdGroup value stored under configKey ends the call silently.
        if (!(o instanceof AdGroup)) return;
        AdGroup group = (AdGroup) o;
        List<AdSlot> slots = group.slots;
        if (slots == null) return;
        for (AdSlot slot : slots) {
            List<List<String>> worklist = slot.stages;
            if (worklist == null) {
                continue;
            }
            // Slots without a placement state, or whose state is disabled, are skipped.
            AdPlacementState placementState = AdRegistry.placements.get(slot.key);
            if (placementState == null || !placementState.isEnabled()) {
                continue;
            }
            // When set, only the slots listed here are loaded
            if (placementBlacklist != null && !placementBlacklist.isEmpty()) {
                boolean exclude = false;
                for (String key : placementBlacklist) {
                    if (TextUtils.equals(slot.key, key)) {
                        exclude = true;
                        break;
                    }
                }
                if (!exclude) continue;
            } else if (fallbackBlacklist != null && !fallbackBlacklist.isEmpty()) {
                boolean exclude = false;
                for (String key : fallbackBlacklist) {
                    if (TextUtils.equals(slot.key, key)) {
                        exclude = true;
                        break;
                    }
                }
                if (exclude) continue;
            }
            for (int currIndex = 0; currIndex < worklist.size(); currIndex++) {
                List<String> stage = worklist.get(currIndex);
                // With intervalSeconds 5 and three stages, the delays are 0, 5 and 10 seconds; the
                // value is multiplied by 1000 when passed to loadAd.
                long delay = group.intervalSeconds * currIndex;
                for (String key : stage) {
                    // Keys in a stage that have no registered ad are skipped silently.
                    AdBase ad = AdRegistry.ads.get(key);
                    if (ad != null) {
                        ad.setPlacement(slot.key);
                        ad.setScene(scene);
                        // incremental is the inverse of group.replace, and is passed through to
                        // scheduleLoad for delayed stages.
                        loadAd(ad, delay * 1000, !group.replace);
                    }
                }
            }
        }
    }

    /**
     * The delay is in milliseconds; only a positive delay goes through scheduleLoad.
     */
    private void loadAd(AdBase ad, long delay, boolean incremental) {
        // The first Facebook-backed ad reaching this point initializes the SDK with the
        // application context before any load is attempted.
        if (!fbInitialized && (ad instanceof FacebookNativeAd || ad instanceof InterstitialAd || ad instanceof FacebookNativeBannerAd)) {
            fbInitialized = true;
            AudienceNetworkAds.initialize(context.getApplicationContext());
        }
        // The type-name whitelist takes precedence: when it is non-empty, the blacklist is not
        // consulted at all.
        if (whitelist != null && !whitelist.isEmpty()) {
            boolean permit = false;
            for (String key : whitelist) {
                if (TextUtils.equals(ad.getAdTypeName(), key)) {
                    permit = true;
                    break;
                }
            }
            if (!permit) return;
        } else if (blacklist != null && !blacklist.isEmpty()) {
            boolean forbid = false;
            for (String key : blacklist) {
                if (TextUtils.equals(ad.getAdTypeName(), key)) {
                    forbid = true;
                    break;
                }
            }
            if (forbid) return;
        }
        // Lets the ad veto loading, for example during an error lockout window.
        if (ad.isLoadBlocked()) return;

        if (delay > 0) {
            ad.setSource(configKey);
            // The first argument is true when immediate is set, or when expired ads should be
            // retried and this ad is expirable.
            ad.scheduleLoad(immediate || (retryExpired && ad.isExpirable()), delay, incremental);
        } else {
            // immediate forces load() even when the ad is already loaded or loading.
            if (immediate) {
                ad.setSource(configKey);
                ad.load();
            } else {
                // An ad that is already loaded or in flight is left alone, unless retryExpired is
                // set and the ad is expirable, in which case load() runs; a fresh ad goes through
                // loadAd().
                if (ad.isLoaded() || ad.isLoading()) {
                    if (retryExpired && ad.isExpirable()) {
                        ad.setSource(configKey);
                        ad.load();
                    }
                    return;
                }
                ad.setSource(configKey);
                ad.loadAd();
            }
        }
    }

    /**
     * Same as initializeAds with purge set to true.
     */
    public static synchronized void initialize(Activity activity) {
        initializeAds(activity, true);
    }

    /**
     * initializing is raised only around the registry init, so releaseAll backs off during it. The
     * UI-thread pass then initializes the SDK for the first Facebook-type ad it meets while
     * fbInitialized is false, and releases every other ReleasableAd; the ad that triggers SDK
     * initialization is not released in that pass.
     */
    public static synchronized void initializeAds(Activity activity, boolean purge) {
        initializing = true;
        final Context appContext = activity.getApplicationContext();
        AdRegistry.getInstance(appContext).init(appContext, purge);
        initializing = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AdBase adBase : AdRegistry.ads.values()) {
                    if ((adBase instanceof FacebookNativeAd || adBase instanceof InterstitialAd || adBase instanceof FacebookNativeBannerAd)
                            && !fbInitialized) {
                        fbInitialized = true;
                        AudienceNetworkAds.initialize(appContext);
                    } else if (adBase instanceof ReleasableAd) {
                        ((ReleasableAd) adBase).release();
                    }
                }
            }
        });
    }

    /**
     * Returns null for an unknown key, an empty list for a disabled placement, and otherwise the
     * non-null ads of its entries, each tagged with the placement key.
     */
    public static List<AdBase> getPlacementAds(String key) {
        if (!AdRegistry.placements.containsKey(key)) return null;
        AdPlacementState placementState = AdRegistry.placements.get(key);
        List<AdBase> list = new ArrayList<>();
        if (!placementState.isEnabled()) return list;
        for (AdEntry entry : placementState.getEntries()) {
            if (entry.ad == null) continue;
            entry.ad.setPlacement(key);
            list.add(entry.ad);
        }
        return list;
    }

    /**
     * Only these three types are torn down; any other ad is left as it is, although releaseAll
     * still removes it from the registry.
     */
    private static void releaseAd(AdBase ad) {
        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).destroyAd();
        } else if (ad instanceof InterstitialAd) {
            ((InterstitialAd) ad).release();
        } else if (ad instanceof FacebookNativeAd) {
            ((FacebookNativeAd) ad).destroyAd(true);
        }
    }


    public static class AdLoaderBuilder {
        private List<String> whitelist;
        private List<String> blacklist;
        private List<String> placementBlacklist;
        private List<String> fallbackBlacklist;
        /**
         * retryExpired defaults to true, so loaded or loading expirable ads are reloaded unless
         * the caller turns it off.
         */
        private boolean immediate = false, retryExpired = true;
        private Context context;
        private String configKey, scene;

        public AdLoaderBuilder(Context context) {
            this.context = context;
        }

        public AdLoaderBuilder setConfigKey(String key) {
            this.configKey = key;
            return this;
        }

        public AdLoaderBuilder setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public AdLoaderBuilder setRetryExpired(boolean retry) {
            this.retryExpired = retry;
            return this;
        }

        /**
         * The filter lists are copied by reference into the loader.
         */
        public AdGroupLoader build() {
            return new AdGroupLoader(this);
        }
    }
}
