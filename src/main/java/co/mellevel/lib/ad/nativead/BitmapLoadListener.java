/*
 * Callback that receives a native ad together with the bitmap loaded for it.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface BitmapLoadListener {

    void onImageLoaded(BaseNativeAd nativeAd, Bitmap bitmap);

}
