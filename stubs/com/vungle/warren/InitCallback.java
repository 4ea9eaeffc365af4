package com.vungle.warren;

/**
 * Stand-in for Vungle's InitCallback (publisher-sdk-android 6.x).
 */
public interface InitCallback {

    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
