package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that paints a filled circle of the given radius in its centre behind its
 * children, for example the business badge behind a caller image.
 */
public class CircleRelativeViewgroup extends RelativeLayout {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDrawableRadius = 0;

    public CircleRelativeViewgroup(Context context) {
        super(context);
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setmDrawableRadius(int radius) {
        mDrawableRadius = radius;
        invalidate();
    }

    /** The same circle with its radius in dp. */
    public void setCircleRadius(int radiusDp) {
        setmDrawableRadius((int) Math.ceil(radiusDp * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius = mDrawableRadius > 0 ? mDrawableRadius : Math.min(getWidth(), getHeight()) / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
    }
}
