package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Audience Network's AdOptionsView (audience-network-sdk 5.x): the small "AdChoices"
 * mark of a native ad.
 */
public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
        TextView mark = new TextView(context);
        mark.setText("AdChoices");
        mark.setTextSize(10);
        mark.setTextColor(Color.DKGRAY);
        addView(mark);
    }
}
