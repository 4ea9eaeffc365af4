package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK entry point (publisher-sdk-android 6.x; not served here). init
 * succeeds for a non-empty app id; loadAd "loads" a placeholder ad for a placement on this machine
 * and reports it, after which canPlayAd is true for it. An empty placement id fails with
 * PLACEMENT_NOT_FOUND. getNativeAd takes the loaded ad for play: its rendered view is a placeholder
 * that reports onAdStart when it first reaches the screen and onAdEnd (completed, CTA clicked)
 * when tapped.
 */
public class Vungle {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> cached = new HashSet<>();
    private static boolean initialized;
    private static Context context;

    public static void init(final String appId, Context context, final InitCallback callback) {
        Vungle.context = context.getApplicationContext();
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

    public static VungleNativeAd getNativeAd(final String id, final PlayAdCallback callback) {
        if (!cached.remove(id)) {
            return null;
        }
        return new VungleNativeAd() {
            @Override
            public View renderNativeView() {
                TextView view = new TextView(context);
                view.setText("Vungle \u00b7 placeholder ad");
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
                view.setGravity(Gravity.CENTER);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        if (callback != null) {
                            callback.onAdStart(id);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onAdEnd(id, true, true);
                        }
                    }
                });
                return view;
            }
        };
    }
}
