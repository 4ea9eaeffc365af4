package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AdMob's UnifiedNativeAd (play-services-ads 19 API): a placeholder native ad made on
 * this machine, with a headline, body, call to action, a coloured icon and main image. When the
 * load asked for URLs the icon is written to the cache folder and given as a file URI. Clicks on
 * its bound views reach the loader's AdListener.
 */
public class UnifiedNativeAd {
    private final Context context;
    private final NativeAd.Image icon;
    private final Drawable mainImage = new ColorDrawable(Color.rgb(0x43, 0xA0, 0x47));
    final AdListener adListener;
    boolean destroyed;

    public UnifiedNativeAd(Context context, boolean urls, AdListener adListener) {
        this.context = context;
        this.adListener = adListener;
        this.icon = urls ? image(null, iconFile()) : image(new ColorDrawable(Color.rgb(0xFB, 0x8C, 0x00)), null);
    }

    public String getHeadline() {
        return "Placeholder ad";
    }

    public String getBody() {
        return "A sample native ad made on this device.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.singletonList(image(mainImage, null));
    }

    public MediaContent getMediaContent() {
        return new MediaContent(mainImage);
    }

    public void destroy() {
        destroyed = true;
    }

    private Uri iconFile() {
        File file = new File(context.getCacheDir(), "placeholder_ad_icon.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Color.rgb(0xFB, 0x8C, 0x00));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception ignored) {
            }
        }
        return Uri.fromFile(file);
    }

    private static NativeAd.Image image(final Drawable drawable, final Uri uri) {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
