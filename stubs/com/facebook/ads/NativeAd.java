package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.List;

/**
 * Stand-in for Audience Network's NativeAd (audience-network-sdk 5.x): a placeholder native ad
 * (see NativeAdBase) whose media view shows a coloured main image.
 */
public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
        if (mediaView != null) {
            mediaView.setImageDrawable(new ColorDrawable(Color.rgb(0x8E, 0x24, 0xAA)));
        }
        register(iconView, clickableViews);
    }
}
