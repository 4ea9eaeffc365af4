package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener (play-services-ads 19 API): ad events, each a no-op by default.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }
}
