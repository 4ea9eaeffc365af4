/*
 * Draws a filled circle in the primary color around (startX, startY), and the circle grows or
 * shrinks by a fixed step on each frame. onDraw drives the animation itself by calling
 * postInvalidateDelayed. startExpand and startShrink set the direction flags and request the first
 * frame, and reset stops drawing and zeroes the radius. The expand listener receives the radius on
 * each frame that schedules another. The shrink listener fires once, when the radius reaches zero,
 * and is then cleared.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import free.vpnunblock.proxy.pro.R;

public class ColorRippleView extends View {
    private float startX = 100;
    private float startY = 100;
    private float radius = 0;


    private Paint paint;
    private boolean animating = false;

    private boolean expanding = false;
    private boolean shrinking = false;

    private ShrinkListener shrinkListener;

    /**
     * Delay in milliseconds between scheduled frames. expandStep is derived from the default value
     * during init, so setDrawInterval changes the frame rate but not the step size.
     */
    private int drawInterval = 16;
    private float expandStep = 15f;

    private int screenHeight;
    private ExpandListener expandListener;
    private float density;

    public ColorRippleView(Context context) {
        super(context);
        init();
    }

    public ColorRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorRippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        paint = new Paint();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        // Feeds expandStep below, where 4 * height * interval / 1000 is truncated as an int before
        // the division by density. For a 1920 px tall screen at density 3 that gives 122 / 3 ≈
        // 40.7 px per frame.
        screenHeight = metrics.heightPixels;
        // step per frame, scaled to the screen height
        expandStep = 4 * screenHeight * drawInterval / 1000 / density;

        paint.setColor(getContext().getResources().getColor(R.color.colorPrimary));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The expanding and shrinking flags are left as they are, so nothing draws again until
     * startExpand or startShrink runs, and that run starts from radius zero.
     */
    public void reset() {
        animating = false;
        radius = 0;
    }

    public void startExpand() {
        animating = true;
        expanding = true;
        shrinking = false;

        invalidate();
    }

    /**
     * Shrinking continues from the current radius, so calling this after an expansion collapses
     * the circle that the expansion left.
     */
    public void startShrink() {
        animating = true;
        expanding = false;
        shrinking = true;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating) return;

        if (expanding) {
            // While expanding stays set, every draw pass grows the radius, including passes
            // triggered from elsewhere.
            radius += expandStep;

            canvas.drawCircle(startX, startY, radius, paint);
            // Once the radius reaches 1.4 times the screen height, the circle is still drawn, but
            // no further frame is posted and the expand listener is not called.
            if (radius < 1.4f * screenHeight) {
                postInvalidateDelayed(drawInterval);
                if (expandListener != null) {
                    expandListener.onExpand(radius);
                }
            }
        }

        if (shrinking) {
            radius -= expandStep;
            if (radius > 0) {
                canvas.drawCircle(startX, startY, radius, paint);
                postInvalidateDelayed(drawInterval);
            } else {
                if (shrinkListener != null) {
                    shrinkListener.onShrink();
                    shrinkListener = null;
                }
            }
        }

    }

    public void setDrawInterval(int drawInterval) {
        this.drawInterval = drawInterval;
    }

    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public void setShrinkListener(ShrinkListener shrinkListener) {
        this.shrinkListener = shrinkListener;
    }

    public void setStartX(int x) {
        this.startX = x;
    }

    public void setStartY(int y) {
        this.startY = y;
    }

    public interface ShrinkListener {
        void onShrink();
    }

    public interface ExpandListener {
        void onExpand(float radius);
    }


}
