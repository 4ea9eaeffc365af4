package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A widget that displays images and spreads the image from left to right with setted time.
 */
public class SpreadImageView extends AppCompatImageView {
    private float speed = 0.01f;
    private float progress = 0;

    private Bitmap bitmap;
    private RectF destRect;
    private Rect srcRect;

    public SpreadImageView(Context context) {
        this(context, null);
    }

    public SpreadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reads the bitmap of a BitmapDrawable src, at construction and on each new image. A view made
     * in code has none until an image is set, and draws nothing until then.
     */
    private void init() {
        // get the bitmap
        Drawable drawable = getDrawable();
        bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null) return;

        // set the location
        destRect = new RectF();
        destRect.left = 0;
        destRect.top = 0;
        destRect.bottom = bitmap.getHeight();

        srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = bitmap.getHeight();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        init();
    }

    /**
     * Takes effect on the next draw; it does not invalidate by itself.
     */
    public void complete() {
        progress = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // Each draw advances progress by speed, never past 1.
        progress = progress + speed > 1 ? 1 : progress + speed;
        // Reveals the bitmap at its own pixel size from the left edge, with no scaling to the
        // view.
        destRect.right = bitmap.getWidth() * progress;
        srcRect.right = (int) destRect.right;


        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        // Keeps redrawing itself until the whole image is shown.
        if (progress < 1f) invalidate();
    }

    public void setTime(int ms) {
        if (ms > 0) {
            // speed is 30 / ms per draw, so the image fills after ms / 30 draws. For example, 3000
            // ms gives 0.01 and 100 draws. A value of 0 or below keeps the old speed.
            speed = (float) (1000f / ms * 0.03);
        }
    }
}
