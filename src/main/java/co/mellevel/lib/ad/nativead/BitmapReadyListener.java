/*
 * Callback told that a bitmap for a native ad is ready, with both passed to it.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface BitmapReadyListener {

    void onImageReady(BaseNativeAd nativeAd, Bitmap bitmap);

}
