package com.vungle.warren;

/**
 * Stand-in for Vungle's VungleNativeAd (publisher-sdk-android 6.x): the type of a rendered native
 * ad, which the app only holds.
 */
public interface VungleNativeAd {
}
