package com.zenrelix.callbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Line graph of the calls per day of one week (oldest day on the left); a tap on a day hands
 * that day's point to the hosting activity's PointClickInterface.
 */
public class Graphview extends View {

    public interface PointClickInterface {
        void pointClicked(SummarizedCallGraphData point);
    }

    private final ArrayList<SummarizedCallGraphData> points = new ArrayList<SummarizedCallGraphData>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

    public Graphview(Context context) {
        this(context, null);
    }

    public Graphview(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
        dotPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The days as CallDataManager.getCalls gives them: newest first. */
    public void setData(ArrayList<SummarizedCallGraphData> list) {
        points.clear();
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                points.add(list.get(i));
            }
        }
        invalidate();
    }

    private float xOf(int i) {
        float step = getWidth() / (float) Math.max(points.size(), 1);
        return step * i + step / 2;
    }

    private float yOf(int callNum, int max) {
        float top = 2 * textPaint.getTextSize();
        float bottom = getHeight() - 2 * textPaint.getTextSize();
        return bottom - (bottom - top) * callNum / (float) Math.max(max, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = 0;
        for (SummarizedCallGraphData p : points) {
            max = Math.max(max, p.callNum);
        }
        float radius = 4 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < points.size(); i++) {
            SummarizedCallGraphData p = points.get(i);
            float x = xOf(i);
            float y = yOf(p.callNum, max);
            if (i > 0) {
                canvas.drawLine(xOf(i - 1), yOf(points.get(i - 1).callNum, max), x, y, linePaint);
            }
            canvas.drawCircle(x, y, p.isToday ? radius * 1.5f : radius, dotPaint);
            canvas.drawText(String.valueOf(p.callNum), x, y - radius * 1.5f, textPaint);
            if (p.date != null) {
                canvas.drawText(dayFormat.format(p.date), x, getHeight() - textPaint.getTextSize() / 2, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int i = (int) (event.getX() / (getWidth() / (float) points.size()));
            i = Math.max(0, Math.min(points.size() - 1, i));
            PointClickInterface listener = findListener();
            if (listener != null) {
                listener.pointClicked(points.get(i));
            }
        }
        return true;
    }

    private PointClickInterface findListener() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof PointClickInterface) {
                return (PointClickInterface) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
