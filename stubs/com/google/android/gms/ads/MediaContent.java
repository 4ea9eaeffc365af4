package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for AdMob's MediaContent (play-services-ads 19 API): the main image of a placeholder
 * native ad.
 */
public class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
