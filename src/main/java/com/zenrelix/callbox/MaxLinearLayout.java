/*
 * LinearLayout that caps its measured width and height at maxima read from its XML attributes,
 * with both unbounded by default. onMeasure shrinks the size in an incoming spec when it is larger
 * than the cap and keeps the spec's mode.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxLinearLayout extends LinearLayout {
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    public MaxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.MaxLinearLayout);

        // styleable indices: 1 = max width, 0 = max height
        mMaxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
        mMaxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Adjust width as necessary
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: the parent offers AT_MOST 1080 px with a max width of 600 px, so the spec
        // becomes AT_MOST 600. A max of zero or less is ignored, and an UNSPECIFIED spec of size 0
        // is never capped.
        if (mMaxWidth > 0 && mMaxWidth < measuredWidth) {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, measureMode);
        }

        // Adjust height as necessary
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mMaxHeight > 0 && mMaxHeight < measuredHeight) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
