package com.vungle.warren;

import android.view.View;

/**
 * Stand-in for Vungle's VungleNativeAd (publisher-sdk-android 6.x): a native ad got from
 * Vungle.getNativeAd, which the app renders into its own container.
 */
public interface VungleNativeAd {

    View renderNativeView();
}
