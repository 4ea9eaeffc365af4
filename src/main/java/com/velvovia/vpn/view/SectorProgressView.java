/*
 * Draws a pie-style progress indicator. A full circle is drawn in the background color, and over
 * it a wedge of percent * 3.6 degrees in the foreground color, starting at a configurable angle.
 * onSizeChanged sets the drawing area from the size minus padding, and nothing is drawn before
 * that. Both colors are 0, which is fully transparent, until their setters run.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SectorProgressView extends View {

    /**
     * 外圆背景色
     */
    private int bgColor;

    /**
     * 内圆前景色
     */
    private int fgColor;

    /**
     * 画笔
     */
    private Paint bgPaint, fgPaint;

    /**
     * 绘制区域，为整个ProgressBar显示区域
     */
    private RectF arcBounds;

    /**
     * 百分数
     */
    private float percent;

    /**
     * Stored in canvas degrees, where 0 points right and angles grow clockwise.
     */
    private float startAngle;

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        fgPaint = new Paint();
        fgPaint.setColor(fgColor);
        fgPaint.setAntiAlias(true);

    }

    /**
     * 刷新View
     */
    private void refresh() {
        invalidate();
        requestLayout();
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFgColor() {
        return fgColor;
    }

    public float getPercent() {
        return percent;
    }

    public float getStartAngle() {
        return startAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A percent of 25 sweeps 90 degrees, and 100 covers the whole circle.
        if (arcBounds != null) {
            //绘制完整扇形，也就是背景
            canvas.drawArc(arcBounds, 0f, 360, true, bgPaint);
            //绘制前景，即百分比
            canvas.drawArc(arcBounds, startAngle, percent * 3.6f, true, fgPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //计算绘制区域--有Padding时要额外处理
        float widthPadding = getPaddingLeft() + getPaddingRight();
        float heightPadding = getPaddingBottom() + getPaddingTop();

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getPaddingLeft() + (w - widthPadding);
        float bottom = getPaddingTop() + (h - heightPadding);
        // The bounds follow the view's width and height separately, so a non-square view draws an
        // ellipse.
        arcBounds = new RectF(left, top, right, bottom);
    }

    /**
     * 外圆背景色
     *
     * @param bgColor
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        bgPaint.setColor(bgColor);
        refresh();
    }

    /**
     * 内圆前景色
     *
     * @param fgColor
     */
    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
        fgPaint.setColor(fgColor);
        refresh();
    }

    /**
     * 百分比
     *
     * @param percent 百分比
     */
    public void setPercent(float percent) {
        // Redraws without a relayout, since only the sweep changes.
        this.percent = percent;
        invalidate();
    }

    /**
     * 起始角度
     *
     * @param angle 相对正上方的起始角度
     */
    public void setStartAngle(float angle) {
        // Adding 270 turns an angle measured from the top into canvas degrees: 0 gives 270, which
        // is the top, and 90 gives 360, which is the right side.
        this.startAngle = angle + 270;

        invalidate();
        requestLayout();
    }
}
