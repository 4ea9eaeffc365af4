/*
 * Holds the text, image URLs and bitmaps shared by native ad types, and downloads the icon and
 * main image through ImageLoader. Each download stores its bitmap, sets a loaded flag and notifies
 * the matching listener. For HomeNativeAd, a download also writes the bitmap to a local file and
 * calls showIfReady once both images are in, and a failure reports onAdFailed. Other types fall
 * back to bundled placeholder bitmaps on failure and notify their listener as if loading
 * succeeded.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.image.ImageLoadCallback;
import co.mellevel.lib.ad.image.ImageLoader;

import java.io.FileOutputStream;

public abstract class BaseNativeAd extends AdBase {
    public String title;
    public String adTitle;
    public String adDescription;
    public String iconUrl;
    public String imageUrl;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    /**
     * Subclasses set these while binding. The loader callbacks call them with the fresh bitmap.
     */
    BitmapLoadListener iconListener;
    BitmapReadyListener imageListener;
    /**
     * Volatile because each download callback sets its own flag and reads the other to decide
     * whether both images are ready.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    public abstract void bindView(View view);

    public abstract void release();

    void downloadIcon(final String localIconFile) {
        // Does nothing for an empty URL, so no listener is called.
        if (!TextUtils.isEmpty(this.iconUrl)) {
            ImageLoader.load(this.context.getApplicationContext(), this.iconUrl, new ImageLoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconLoaded = true;
                    if (iconListener != null) {
                        iconListener.onImageLoaded(BaseNativeAd.this, iconBitmap);
                    }

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (!TextUtils.isEmpty(localIconFile)) {
                            try {
                                // The file format follows the path suffix: png gives PNG, webp
                                // gives WEBP and anything else JPEG, each at quality 100. Write
                                // errors are ignored, and the bitmap stays usable.
                                FileOutputStream fos = new FileOutputStream(localIconFile);
                                if (localIconFile.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (localIconFile.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                            } catch (Exception ignored) {
                            }
                        }

                        // Ready once the image has loaded or there is no image URL to wait for.
                        if (imageLoaded || TextUtils.isEmpty(imageUrl)) {
                            ((HomeNativeAd) BaseNativeAd.this).showIfReady();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    iconLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (listener != null) {
                            listener.onAdFailed();
                        }

                    } else {
                        // The placeholder is handed to the icon listener exactly as a downloaded
                        // icon would be.
                        iconBitmap = BitmapFactory.decodeResource(BaseNativeAd.this.context.getResources(), R.drawable.ad_load_icon);
                        if (iconListener != null) {
                            iconListener.onImageLoaded(BaseNativeAd.this, iconBitmap);
                        }

                    }
                }
            });
        }
    }

    void downloadImage(final String localImageFile) {
        if (!TextUtils.isEmpty(this.imageUrl)) {
            ImageLoader.load(this.context.getApplicationContext(), this.imageUrl, new ImageLoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    imageLoaded = true;
                    if (imageListener != null) {
                        imageListener.onImageReady(BaseNativeAd.this, imageBitmap);
                    }

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        // Home ads count as loaded once their main image arrives.
                        markLoaded();

                        if (!TextUtils.isEmpty(localImageFile)) {
                            try {
                                FileOutputStream fos = new FileOutputStream(localImageFile);
                                if (localImageFile.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (localImageFile.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                            } catch (Exception ignored) {
                            }
                        }

                        // Unlike the icon path, an empty icon URL is not treated as done, so
                        // showIfReady runs here only after the icon has loaded.
                        if (iconLoaded) {
                            ((HomeNativeAd) BaseNativeAd.this).showIfReady();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    imageLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (BaseNativeAd.this.listener != null) {
                            BaseNativeAd.this.listener.onAdFailed();
                        }

                    } else {
                        // Decoding the fallback image may run out of memory; then imageBitmap
                        // stays unchanged and no listener is told.
                        try {
                            BaseNativeAd.this.imageBitmap = BitmapFactory.decodeResource(BaseNativeAd.this.context.getResources(), R.drawable.native_ad_default_image);
                            if (BaseNativeAd.this.imageListener != null) {
                                BaseNativeAd.this.imageListener.onImageReady(BaseNativeAd.this, BaseNativeAd.this.imageBitmap);
                            }
                        } catch (OutOfMemoryError ignored) {
                        }
                    }
                }
            });
        }
    }

    void loadIcon() {
        // Downloads the icon without saving it, since a null path skips the file write.
        this.downloadIcon(null);
    }

    /**
     * Seconds a house ad waits before it reports ready; other native ads report at once.
     */
    public void setDelay(int delaySeconds) {
    }

    public void setIconListener(BitmapLoadListener iconListener) {
        // Replaces any earlier listener; only the latest one hears the next download.
        this.iconListener = iconListener;
    }

    public void setImageListener(BitmapReadyListener imageListener) {
        this.imageListener = imageListener;
    }
}
