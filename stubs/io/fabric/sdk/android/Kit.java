package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for a Fabric kit (no Fabric service here): Fabric.with hands it the context.
 */
public abstract class Kit {
    protected Context context;

    void onStart(Context context) {
        this.context = context;
    }
}
