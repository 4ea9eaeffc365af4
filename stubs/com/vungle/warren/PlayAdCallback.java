package com.vungle.warren;

/**
 * Stand-in for Vungle's PlayAdCallback (publisher-sdk-android 6.x).
 */
public interface PlayAdCallback {

    void onAdStart(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onError(String id, Throwable cause);
}
