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
            int w = bitmapDrawable.getIntrinsicWidth();
            int h = bitmapDrawable.getIntrinsicHeight();
            // The bitmap's height-to-width ratio is used for the height at the offered width.
            double r = (double) h / w;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // The 16:9 height at the offered width.
            int h1 = width * 9 / 16;
            double h2 = width * r;
            // Takes the smaller height. For example, a 100x50 bitmap at width 320 gives 160,
            // against 180 for 16:9, so 160 is used.
            int choose_h =
                    (h1 > h2) ? (int) h2 : h1;
            // The height spec reuses the width's mode.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(choose_h, widthMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
