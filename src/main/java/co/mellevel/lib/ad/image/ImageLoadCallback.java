package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

/**
 * Result of one ImageLoader.load call, on the main thread.
 */
public interface ImageLoadCallback {

    void onLoaded(Bitmap bitmap);

    void onFailed();
}
