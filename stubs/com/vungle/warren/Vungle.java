package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK entry point (publisher-sdk-android 6.x; not served here). init
 * succeeds for a non-empty app id; loadAd "loads" a placeholder ad for a placement on this machine
 * and reports it, after which canPlayAd is true for it. An empty placement id fails with
 * PLACEMENT_NOT_FOUND.
 */
public class Vungle {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> cached = new HashSet<>();
    private static boolean initialized;

    public static void init(final String appId, Context context, final InitCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.onError(new VungleException(VungleException.INCORRECT_APP_ID));
                    return;
                }
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String id, final LoadAdCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    callback.onError(id, new VungleException(VungleException.PLACEMENT_NOT_FOUND));
                    return;
                }
                cached.add(id);
                callback.onAdLoad(id);
            }
        });
    }

    public static boolean canPlayAd(String id) {
        return cached.contains(id);
    }
}
