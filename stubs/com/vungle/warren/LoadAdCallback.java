package com.vungle.warren;

/**
 * Stand-in for Vungle's LoadAdCallback (publisher-sdk-android 6.x).
 */
public interface LoadAdCallback {

    void onAdLoad(String id);

    void onError(String id, Throwable cause);
}
