/*
 * Shows an image whose measured height, for bitmap drawables, is the smaller of the 16:9 height
 * and the image's own aspect height at the offered width. Other drawables are measured normally.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedImageView extends AppCompatImageView {
    public FixedImageView(Context context) {
        super(context);
    }

    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            int bitmapWidth = bitmapDrawable.getIntrinsicWidth();
            int bitmapHeight = bitmapDrawable.getIntrinsicHeight();
            double ratio = (double) bitmapHeight / bitmapWidth;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // The 16:9 height at the offered width.
            int wideHeight = width * 9 / 16;
            double ratioHeight = width * ratio;
            // For a 1080 px width and a 1000x800 bitmap, 1080 * 9 / 16 = 607 and 1080 * 0.8 = 864,
            // so 607 is used. A 1000x400 bitmap gives 432.
            int height =
                    (wideHeight > ratioHeight) ? (int) ratioHeight : wideHeight;
            // The new height spec reuses the mode of the width spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, widthMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
