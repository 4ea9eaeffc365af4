package com.facebook.ads;

/**
 * Stand-in for Audience Network's NativeAdListener (audience-network-sdk 5.x).
 */
public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
