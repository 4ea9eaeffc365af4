/*
 * Shows an image clipped to a rectangle with 8 dp rounded top corners and square bottom corners,
 * with anti-aliasing and bitmap filtering applied to every paint. onLayout rebuilds the clip path
 * from the current size. When only one dimension is exact, onMeasure fixes the other one to a 16:9
 * aspect.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.mellevel.lib.rate.util.RateTracker;

public class FixedCornerImageView extends AppCompatImageView {

    private float[] cornerRadii ;
    private Path clipPath;
    private RectF rect;
    private PaintFlagsDrawFilter drawFilter;

    public FixedCornerImageView(Context context) {
        this(context, null);
    }

    public FixedCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadii = new float[]{10, 10, 10, 10, 0, 0, 0, 0};
        initCorners(context);
    }

    private void initCorners(Context context) {
        float corner = RateTracker.dpToPx(context, 8f);
        // Path.addRoundRect reads x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top two corners are rounded.
        cornerRadii = new float[]{corner, corner, corner, corner, 0, 0, 0, 0};
        clipPath = new Path();
        rect = new RectF();
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // Uses the path built in the last onLayout, so the clip matches the size from the most
        // recent layout.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // With an exact width of 320 px and no padding, the height becomes (int)(320 / 1.7778 +
        // 0.5) = 180, and an exact height of 180 gives a width of 320. If both specs or neither
        // are exact, they pass through unchanged.
        if (modeWidth == MeasureSpec.EXACTLY && modeHeight != MeasureSpec.EXACTLY) {
            float ratio = 1.77777777778f; // 16:9
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSize / ratio + 0.5f) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);

        } else if (modeWidth != MeasureSpec.EXACTLY && modeHeight == MeasureSpec.EXACTLY) {
            float ratio = 1.77777777778f; // 16:9
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSize * ratio + 0.5f) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
