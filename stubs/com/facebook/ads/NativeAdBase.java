/*
 * Unlike Audience Network, no server is contacted: an id matching digits_digits fills with fixed
 * texts and colour drawables, any other gets no-fill, and the MediaCacheFlag is ignored.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * Stand-in for Audience Network's NativeAdBase (audience-network-sdk 5.x; the real SDK runs from a
 * DEX file the JVM can't load, and its servers can't be reached here). loadAd "loads" a
 * placeholder ad on this machine: for a placement id of the form N_N it reports
 * onMediaDownloaded and onAdLoaded, otherwise onError with no fill (1001). Registered views
 * report clicks, and the first registration logs an impression.
 */
public abstract class NativeAdBase implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private boolean impressionLogged;
    private List<View> clickableViews;

    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    public NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (placementId == null || !placementId.matches("\\d+_\\d+")) {
                    listener.onError(NativeAdBase.this, new AdError(AdError.NO_FILL_ERROR_CODE));
                    return;
                }
                loaded = true;
                listener.onMediaDownloaded(NativeAdBase.this);
                listener.onAdLoaded(NativeAdBase.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public String getAdHeadline() {
        return "Placeholder ad";
    }

    public String getAdBodyText() {
        return "A sample native ad made on this device.";
    }

    public String getAdvertiserName() {
        return "Sample advertiser";
    }

    void register(MediaView iconView, List<View> views) {
        unregisterView();
        if (iconView != null) {
            iconView.setImageDrawable(new ColorDrawable(Color.rgb(0x3B, 0x59, 0x98)));
        }
        clickableViews = views;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAdBase.this);
                }
            }
        };
        for (View view : views) {
            view.setOnClickListener(click);
        }
        // The real SDK logs an impression once the ad is seen on screen; here the first
        // registration posts one, visible or not.
        if (!impressionLogged) {
            impressionLogged = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !destroyed) {
                        listener.onLoggingImpression(NativeAdBase.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        if (clickableViews != null) {
            for (View view : clickableViews) {
                view.setOnClickListener(null);
            }
            clickableViews = null;
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        unregisterView();
    }
}
