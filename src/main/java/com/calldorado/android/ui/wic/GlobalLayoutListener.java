package com.calldorado.android.ui.wic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/**
 * Runs once, at the overlay's first layout: places the window at the stored vertical position
 * (the compact overlay at the right edge) and makes it draggable. A vertical drag moves the
 * window and stores the new position; the compact overlay turns see-through while dragged and its
 * drag and dismiss hints go away. Every touch also goes to the gesture detector (tap, fling).
 */
public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = GlobalLayoutListener.class.getSimpleName();

    private final Context context;
    private final GestureDetector detector;
    private final WindowManager wm;
    private final WindowManager.LayoutParams lp;
    private final RelativeLayout container;
    private final WICLayoutType view;
    private final ViewTreeObserver observer;

    private int startY;
    private float startRawY;
    private boolean dragging;

    public GlobalLayoutListener(Context context, GestureDetector detector, WindowManager wm,
                                WindowManager.LayoutParams lp, RelativeLayout container, WICLayoutType view,
                                WICController controller, ViewTreeObserver observer) {
        this.context = context;
        this.detector = detector;
        this.wm = wm;
        this.lp = lp;
        this.container = container;
        this.view = view;
        this.observer = observer;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onGlobalLayout() {
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        lp.gravity = Gravity.TOP | (view instanceof WICLayoutA ? Gravity.RIGHT : Gravity.LEFT);
        lp.y = CalldoradoApplication.getInstance(context).getClientConfig().getWicPosition();
        updateWindow();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = detector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = lp.y;
                        startRawY = event.getRawY();
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dy = (int) (event.getRawY() - startRawY);
                        if (!dragging && Math.abs(dy) > v.getHeight() / 10 + 1) {
                            dragging = true;
                            onDragStarted();
                        }
                        if (dragging) {
                            lp.y = Math.max(0, startY + dy);
                            updateWindow();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            dragging = false;
                            onDragEnded();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private void onDragStarted() {
        if (view instanceof WICLayoutA) {
            WICLayoutA layoutA = (WICLayoutA) view;
            layoutA.setTransparentOnDrag();
            if (layoutA.getDragContainer() != null) {
                layoutA.getDragContainer().setVisibility(View.GONE);
            }
            if (layoutA.getDismissContainer() != null) {
                layoutA.getDismissContainer().setVisibility(View.GONE);
            }
        }
    }

    private void onDragEnded() {
        if (view instanceof WICLayoutA) {
            ((WICLayoutA) view).revertTransparentcy();
        }
        CalldoradoApplication.getInstance(context).getClientConfig().setWicPosition(lp.y);
        DebugLog.d(TAG, "WIC moved to y=" + lp.y);
    }

    /** Only a window that was added (overlay allowed) can be updated. */
    private void updateWindow() {
        if (container.getParent() != null) {
            try {
                wm.updateViewLayout(container, lp);
            } catch (IllegalArgumentException e) {
                DebugLog.d(TAG, "WIC window not attached");
            }
        }
    }
}
