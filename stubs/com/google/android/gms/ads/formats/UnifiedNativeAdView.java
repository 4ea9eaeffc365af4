package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for AdMob's UnifiedNativeAdView (play-services-ads 19 API): the frame that holds the
 * asset views of a native ad. setNativeAd makes the asset views report clicks to the ad's
 * AdListener (a click then "leaves the application").
 */
public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setStarRatingView(View view) {
    }

    public void setMediaView(MediaView view) {
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public View getIconView() {
        return iconView;
    }

    /** The app sets no image view, so there is none. */
    public View getImageView() {
        return null;
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ad.destroyed && ad.adListener != null) {
                    ad.adListener.onAdClicked();
                    ad.adListener.onAdLeftApplication();
                }
            }
        };
        for (View view : new View[]{headlineView, bodyView, callToActionView, iconView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
    }
}
