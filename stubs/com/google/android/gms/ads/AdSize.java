package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for AdMob's AdSize (play-services-ads 19 API): a banner size in dp; -1 is the full
 * width, -2 a height that suits the screen.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An adaptive banner as wide as given, 15% of the screen height high, between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationBannerAdSizeWithWidth(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (dm.heightPixels / dm.density);
        return new AdSize(width, Math.max(50, Math.min(90, screenHeight * 15 / 100)));
    }

    int getWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return width < 0 ? dm.widthPixels : (int) (width * dm.density);
    }

    int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp = height >= 0 ? height : (dm.heightPixels / dm.density > 720 ? 90 : 50);
        return (int) (dp * dm.density);
    }
}
