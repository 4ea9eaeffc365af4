/*
 * Holds one SDK interstitial at a time on top of AdBase. load() builds a fresh SDK ad, attaches
 * the shared adListener and starts the request. The listener's callbacks update AdBase's counters
 * and forward events to listener and callback. show() works only while isAvailable() sees a loaded
 * ad that has not been invalidated. Dismissal calls release(), which detaches and destroys the SDK
 * object, so the next load() starts from nothing. The loading flag keeps requests from
 * overlapping, and every success, error, exception and release clears it.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

/**
 * Audience Network full-screen interstitial. show() puts a loaded ad on screen; the listener hears
 * it open and close, and a closed ad is let go of, so the next load starts anew.
 */
public class InterstitialAd extends AdBase implements ReleasableAd {
    /**
     * Null before the first load and after release(); each load() replaces it with a new SDK
     * object.
     */
    private com.facebook.ads.InterstitialAd interstitialAd;
    private String placementId;
    /**
     * Set only while a loadAd request is pending; volatile so that load() sees the value the
     * listener callbacks write.
     */
    private volatile boolean loading = false;

    /**
     * This one listener serves every SDK ad the wrapper creates over time, so onAdLoaded checks
     * which ad reported.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            // A load reported by an ad that is no longer current is ignored, for example one that
            // release() has since replaced or nulled.
            if (interstitialAd == null || interstitialAd != ad) return;
            loading = false;
            // A success resets the retry budget, so later network errors get the full maxRetries
            // again.
            retryCount = 0;
            markLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdReady(InterstitialAd.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            if (listener != null) {
                listener.onAdFailed();
            }
            recordError(String.valueOf(adError.getErrorCode()));
            // Network errors (1000) are retried up to maxRetries.
            if (adError.getErrorCode() == 1000 && retryCount < maxRetries) {
                // With maxRetries 3, the first three 1000 errors in a row reload, taking
                // retryCount to 1, 2 and 3; the fourth sees 3 and stops. loading was already
                // cleared above, so load() is not blocked by its own guard, and it releases the
                // failed ad first.
                retryCount++;
                load();
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            markShown();
            if (listener != null) {
                listener.onShown();
            }
            if (callback != null) {
                callback.onAdShown();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Releasing before notifying means a listener that calls load() at once finds no ad
            // and no loading flag, so a fresh request starts.
            release();
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            recordClick();
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The show itself was counted when the ad was displayed.
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    };

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public void load() {
        // Does nothing while a request is pending or a usable ad is held; an ad the SDK has
        // invalidated doesn't count as usable, so it gets replaced.
        if (loading || isAvailable()) {
            return;
        }
        // Destroys any earlier failed or invalidated SDK ad before a new one takes its place.
        release();
        loading = true;
        try {
            interstitialAd = new com.facebook.ads.InterstitialAd(context, placementId);
            interstitialAd.setAdListener(adListener);
            interstitialAd.loadAd();
            // Counted as started only after loadAd returned without throwing.
            markLoadStarted();
        } catch (Exception e) {
            // When the constructor or loadAd throws, loading goes back to false so a later load()
            // can try again; that call's release() disposes of whatever was assigned.
            loading = false;
        }
    }

    @Override
    public boolean isAvailable() {
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean show() {
        // Short-circuits to false when nothing usable is held; otherwise the SDK's own show()
        // result is returned.
        return isAvailable() && interstitialAd.show();
    }

    @Override
    public void release() {
        loading = false;
        if (interstitialAd != null) {
            // The listener is detached before destroy, so the shared adListener hears nothing more
            // from this object.
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String getAdTypeName() {
        return "interstitial_fb";
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
