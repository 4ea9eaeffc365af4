/*
 * Wraps an AdMob AdView as an AdBase banner. The constructor assigns the unit id and installs an
 * inner listener, and loadAd sends a request when none is in flight. The listener keeps the loaded
 * flag current, forwards events to the inherited listener, and records error codes. It retries
 * network errors and invalid requests up to maxRetries, while a success resets the retry counter.
 */
package co.mellevel.lib.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;

import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.base.AdBase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobBannerAd extends AdBase {
    private AdView adView;
    private String adUnitId;
    /**
     * Set true only by onAdLoaded; cleared at each new request and on failure.
     */
    private boolean loaded = false;

    public AdmobBannerAd(Context context, AdView adView, String unitId) {
        this.context = context;
        this.adView = adView;
        this.adUnitId = unitId;
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdListener(new AdmobListener());
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isLoading() {
        return adView != null && adView.isLoading();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void loadAd() {
        // super.loadAd runs first. The request is skipped while the AdView is already loading, so
        // a retry cannot overlap one in flight, and any Throwable from the request is swallowed.
        super.loadAd();
        try {
            if (!isLoading()) {
                loaded = false;
                adView.loadAd(new AdRequest.Builder().build());
                markLoadStarted();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Records an impression and always returns false.
     */
    @Override
    public boolean trackImpression() {
        recordImpression();
        return false;
    }

    /**
     * The AdView is destroyed, but this object keeps its reference to it.
     */
    public void destroy() {
        if (null != adView) {
            adView.destroy();
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdTypeName() {
        return "banner_admob";
    }

    private class AdmobListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int i) {
            loaded = false;
            try {
                if (listener != null) {
                    listener.onLoadFailed();
                }
                recordError(String.valueOf(i));
                // Only these two error codes are retried. With maxRetries 2, at most two extra
                // requests follow before onAdLoaded resets retryCount to 0.
                if ((i == AdRequest.ERROR_CODE_NETWORK_ERROR || i == AdRequest.ERROR_CODE_INVALID_REQUEST)
                        && retryCount < maxRetries) {
                    retryCount++;
                    loadAd();
                }
            } catch (OutOfMemoryError e) {
                // On an out-of-memory error every registered ad is released; releaseAll does
                // nothing if this callback is not on the main thread.
                AdGroupLoader.releaseAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            if (null != listener) {
                listener.onLeftApplication();
            }
        }

        @Override
        public void onAdLoaded() {
            loaded = true;
            markLoadSuccess();
            retryCount = 0;
            if (null != listener) {
                listener.onLoaded();
            }
        }
    }
}
