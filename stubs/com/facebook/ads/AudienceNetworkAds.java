package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's SDK initialisation (audience-network-sdk 5.x): remembers that
 * the SDK was initialised.
 */
public class AudienceNetworkAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
