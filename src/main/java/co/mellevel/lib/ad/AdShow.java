/*
 * Builds one ad-show request for an activity over an ordered list of placement IDs and hands back
 * the first ready ad that passes the type filters. findAd looks up each placement's config and
 * live state in AdRegistry, wires every ad to a shared forwarder, suppresses ads that come after
 * the chosen one, starts preloads and, when nothing is ready, waits for a late ad until a
 * configured timeout. The placement and showTime fields are shared between findAd, the forwarder,
 * the timeout runnable and onDestroy. An instance registers itself on the activity lifecycle when
 * built and detaches its callbacks from the ads when the activity is destroyed.
 */
package co.mellevel.lib.ad;

import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdCallback;
import co.mellevel.lib.ad.base.AdPlacementState;
import co.mellevel.lib.ad.config.AdEntry;
import co.mellevel.lib.ad.config.AdMode;
import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdShow implements LifecycleObserver {

    private FragmentActivity activity;
    /**
     * Last placement ID whose state findAd visited; cancelPlacementAds acts on this value, so it
     * stays null until findAd has found a state.
     */
    private String placement;
    private String scene;
    private List<String> placements;
    private List<String> includedIds;
    private List<String> excludedIds;
    /**
     * Start time of a wait for a late ad; zero means no wait is running.
     */
    private long showTime;
    /**
     * Passed to every preload as its retry-expired flag; the Builder default is true.
     */
    private boolean autoLoad;
    private AdCallback showListener;
    /**
     * One forwarder instance is set as the callback on every ad findAd touches, so all their
     * events reach this AdShow.
     */
    private AdCallback forwarder = new ListenerForwarder();

    private class ListenerForwarder implements AdCallback {

        @Override
        public void onAdShown(AdBase ad) {
            // showTime is above zero only while findAd waits for a late ad. Zeroing it first means
            // the listener hears of a ready ad at most once per wait, and the pending timeout then
            // does nothing.
            if (showListener != null && showTime > 0) {
                showTime = 0L;
                showListener.onAdReady(ad);
            }
        }

        /**
         * Forwards every failure, whether or not a wait is running, and then starts loading the
         * fallback placements.
         */
        @Override
        public void onAdFailed() {
            if (showListener != null) {
                showListener.onAdFailed();
            }
            preloadFallbacks();
        }
    }

    /**
     * The activity must be non-null, because the constructor registers this instance on its
     * lifecycle.
     */
    private AdShow(Builder builder) {
        this.activity = builder.activity;
        this.includedIds = builder.includedIds;
        this.excludedIds = builder.excludedIds;
        this.placements = builder.placements;
        this.scene = builder.scene;
        this.autoLoad = builder.autoLoad;
        this.showListener = builder.listener;
        activity.getLifecycle().addObserver(this);
    }

    /**
     * A running wait is cancelled first so that suppressed ads get back their placement and become
     * usable again. Callbacks are then cleared so that ads stop calling into this destroyed
     * instance.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (showTime > 0) {
            cancelPlacementAds();
            showTime = 0L;
        }
        releaseAds();
        activity.getLifecycle().removeObserver(this);
    }

    /**
     * Sets the callback to null on every ad in each configured placement's state, including ads
     * this instance never chose.
     */
    private void releaseAds() {
        if (placements == null) {
            return;
        }
        for (String pid: placements) {
            // The config map holds plain Objects, so an unknown ID or a non-PlacementConfig value
            // is skipped; the state is then looked up by the config's own placementId, not by the
            // list entry.
            Object obj = AdRegistry.placementConfigs.get(pid);
            if (!(obj instanceof PlacementConfig)) {
                continue;
            }
            PlacementConfig pCfg = (PlacementConfig) obj;
            AdPlacementState state = AdRegistry.placementStates.get(pCfg.placementId);
            if (state == null) {
                continue;
            }
            for (AdEntry entry: state.getEntries()) {
                if (entry.ad != null) {
                    entry.ad.setCallback(null);
                }
            }
        }
    }

    /**
     * For each configured placement, starts a group load for each of its fallback keys with the
     * same scene and autoLoad flag. It is reached after a forwarded failure or when findAd finds
     * no ad while preloading.
     */
    private void preloadFallbacks() {
        if (placements == null) {
            return;
        }
        for (String pid: placements) {
            Object obj = AdRegistry.placementConfigs.get(pid);
            if (!(obj instanceof PlacementConfig)) {
                continue;
            }
            PlacementConfig pCfg = (PlacementConfig) obj;
            if (pCfg.fallbackPlacements == null) {
                continue;
            }
            for (String fb: pCfg.fallbackPlacements) {
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(activity);
                builder.setConfigKey(fb);
                builder.setRetryExpired(autoLoad);
                builder.setScene(scene);
                builder.build().loadGroup();
            }
        }
    }

    /**
     * Returns at once when there is no state under the current placement. Otherwise it re-applies
     * that placement to every entry and clears suppression, undoing what findAd set while it was
     * waiting.
     */
    private void cancelPlacementAds() {
        if (!AdRegistry.placementStates.containsKey(placement)) {
            return;
        }
        AdPlacementState state = AdRegistry.placementStates.get(placement);
        for (AdEntry entry: state.getEntries()) {
            if (entry.ad != null) {
                entry.ad.setPlacement(placement);
                entry.ad.setSuppressed(false);
            }
        }
    }

    /**
     * Shortcut for a search that also preloads and may start a wait.
     */
    public AdBase getAd() {
        return findAd(true);
    }

    /**
     * Walks the placements in order and returns the chosen ad, or null when there are no
     * placements or no ad qualifies. With preload set to false, nothing is loaded, no event is
     * sent, no wait starts and the loop does not stop early.
     */
    public AdBase findAd(boolean preload) {
        AdBase expectedAd = null;
        if (placements == null || placements.isEmpty()) {
            return expectedAd;
        }
        // This ends as the delay of the last config visited: the one that supplied the ad when the
        // loop breaks, or else the last valid config.
        int delaySeconds = 0;
        for (String pid: placements) {
            Object obj = AdRegistry.placementConfigs.get(pid);
            if (!(obj instanceof PlacementConfig)) {
                continue;
            }
            PlacementConfig pCfg = (PlacementConfig) obj;
            delaySeconds = pCfg.delaySeconds;
            AdPlacementState state = AdRegistry.placementStates.get(pCfg.placementId);
            if (state != null) {
                // This is overwritten for each placement that has a state, so after the loop it
                // names the last one visited.
                placement = pCfg.placementId;
                for (AdEntry entry: state.getEntries()) {
                    AdBase ad = entry.ad;
                    if (ad == null) {
                        continue;
                    }
                    ad.setPlacement(placement);
                    ad.setScene(scene);
                    if (ad instanceof BaseNativeAd) {
                        ((BaseNativeAd) ad).setDelay(pCfg.adDelay);
                    }
                    // Only the first available ad that passes the filters is chosen. An available
                    // ad rejected by the filters continues here and gets neither the forwarder nor
                    // suppression.
                    if (ad.isAvailable() && expectedAd == null) {
                        // An included list takes precedence over an excluded list
                        boolean expected = includedIds != null && !includedIds.isEmpty();
                        if (expected) {
                            boolean isIncluded = false;
                            for (String includedId: includedIds) {
                                if (TextUtils.equals(ad.getAdTypeName(), includedId)) {
                                    isIncluded = true;
                                    break;
                                }
                            }
                            if (!isIncluded) {
                                continue;
                            }
                        } else if (excludedIds != null && !excludedIds.isEmpty()) {
                            boolean isExcluded = false;
                            for (String excludeId: excludedIds) {
                                if (TextUtils.equals(ad.getAdTypeName(), excludeId)) {
                                    isExcluded = true;
                                    break;
                                }
                            }

                            if (isExcluded) {
                                continue;
                            }
                        }
                        expectedAd = ad;
                        expectedAd.setCallback(forwarder);
                        continue;
                    }

                    // Unchosen ads still get the forwarder so that a late load can end a wait. Any
                    // unchosen ad seen after the choice is suppressed; ads seen before the choice
                    // are not.
                    ad.setCallback(forwarder);
                    if (expectedAd != null) {
                        ad.setSuppressed(true);
                    }
                }
            }

            // Without preloading, the loop goes on after a choice. For example, with placements
            // [A, B], an ad chosen in A leaves B's ads wired and suppressed.
            if (!preload) {
                continue;
            }

            if (pCfg.preloadPlacements != null) {
                for (String preloadPlacement: pCfg.preloadPlacements) {
                    AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(activity);
                    builder.setConfigKey(preloadPlacement);
                    builder.setRetryExpired(autoLoad);
                    builder.setScene(scene);
                    builder.build().loadGroup();
                }
            }

            // The break runs only after the preloads, so the chosen placement's preloads always
            // start.
            if (expectedAd != null) {
                swapCarouselAd(placement, expectedAd);
                break;
            }
        }

        // The event is sent only when a placement with a state was found and preloading was
        // requested.
        if (!TextUtils.isEmpty(placement) && preload) {
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("placement", placement);
            StatAgent.onEventWithParams(activity, "ad_show_expected_all", eventParams);
            if (expectedAd == null) {
                // With no listener there is nobody to tell about a late ad, so the placement is
                // restored at once. With a listener, showTime starts the wait that the forwarder
                // ends.
                if (showListener == null) {
                    cancelPlacementAds();
                } else {
                    showTime = System.currentTimeMillis();
                    // A delay of zero or less starts no timeout, so the wait ends only when an ad
                    // reports it was shown or the activity is destroyed.
                    if (delaySeconds > 0) {
                        // Stop waiting for a late ad after the configured delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (showTime > 0) {
                                    cancelPlacementAds();
                                    showTime = 0L;
                                }
                            }
                        }, delaySeconds * 1000);
                    }
                }
            }
        }

        // With no ready ad, fallback placements are loaded as well as the per-placement preloads.
        if (expectedAd == null && preload) {
            preloadFallbacks();
        }
        return expectedAd;
    }

    public static class Builder {
        private FragmentActivity activity;
        private List<String> includedIds;
        private List<String> excludedIds;
        private List<String> placements;
        private String scene;
        private boolean autoLoad = true;
        private AdCallback listener;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * A non-empty call replaces the included list and clears any excluded list. An empty call
         * changes nothing.
         */
        public Builder setIncludedIds(String... includedIds) {
            if (includedIds.length > 0) {
                this.excludedIds = null;
                this.includedIds = new ArrayList<>();
                Collections.addAll(this.includedIds, includedIds);
            }
            return this;
        }

        /**
         * An empty call leaves placements null, and findAd then returns null at once.
         */
        public Builder setPlacements(String... placements) {
            if (placements.length > 0) {
                this.placements = new ArrayList<>();
                Collections.addAll(this.placements, placements);
            }
            return this;
        }

        public Builder setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder setListener(AdCallback listener) {
            this.listener = listener;
            return this;
        }

        public AdShow build() {
            return new AdShow(this);
        }
    }

    // Swaps the shown carousel ad with the next carousel entry so the rotation moves on
    private void swapCarouselAd(String pid, AdBase target) {
        // Finds the target among the CAROUSEL entries and then the next CAROUSEL entry after it.
        // For example, with entries [C(a), N, C(b)] and target a, indices 0 and 2 are swapped to
        // give [C(b), N, C(a)]. A target that is the last carousel entry, or is not a carousel
        // entry, leaves the list unchanged.
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        AdPlacementState state = AdRegistry.placementStates.get(pid);
        if (state == null) {
            return;
        }
        List<AdEntry> entries = state.getEntries();
        int size = entries.size();
        int firstCarousel = -1;
        int lastCarousel = -1;
        for (int i = 0; i < size; i++) {
            AdEntry entry = entries.get(i);
            if (entry.mode == AdMode.CAROUSEL) {
                if (entry.ad == target) {
                    firstCarousel = i;
                } else if (firstCarousel >= 0) {
                    lastCarousel = i;
                    break;
                }
            }
        }
        if (firstCarousel >= 0 && lastCarousel >= 0 && firstCarousel < lastCarousel) {
            Collections.swap(entries, firstCarousel, lastCarousel);
        }
    }
}
