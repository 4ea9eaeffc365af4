/*
 * An image view whose height is always its measured width times a ratio, read from a styled
 * attribute and defaulting to 1.43 when the attribute is not set.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageView extends AppCompatImageView {
    private float ratio = 1.43f;

    public FixedRatioImageView(Context context) {
        super(context);
        readAttributes(null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * With a null AttributeSet, the attribute is absent and the default ratio stays.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (ta.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            ratio = ta.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first so that the width follows the layout. The height spec is then
        // ignored, and the height is truncated to an int: a width of 300 gives a height of 429.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = (int) (measuredWidth * ratio);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
