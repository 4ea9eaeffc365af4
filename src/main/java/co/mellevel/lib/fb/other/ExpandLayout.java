package co.mellevel.lib.fb.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that measures to zero height while collapsed; toggleExpand and setExpanded show or
 * hide its content.
 */
public class ExpandLayout extends FrameLayout {
    private boolean expanded;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggleExpand() {
        expanded = !expanded;
        requestLayout();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
