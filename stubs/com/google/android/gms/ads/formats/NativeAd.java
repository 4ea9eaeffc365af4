package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stand-in for AdMob's NativeAd (play-services-ads 19 API): only its Image asset type is used.
 */
public abstract class NativeAd {

    /**
     * An image asset: a drawable, or only a URI when the load asked for URLs.
     */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
