package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A filled triangle pointing down across the view's width, the pointer of a tooltip bubble
 * (rotated 180 degrees it points up at the overlay).
 */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    public void setColorCode(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt on every draw so the triangle follows the current size.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        // Apex at the bottom centre: a 40 x 20 view puts it at (20, 20).
        path.lineTo(getWidth() / 2f, getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
