package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (no Fabric service here): with() starts each kit given.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
