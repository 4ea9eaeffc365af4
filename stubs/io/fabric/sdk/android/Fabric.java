package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (no Fabric service here): the kits given need no start.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
