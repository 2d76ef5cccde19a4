package com.calldorado.android.ui.wic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/**
 * Gestures on the overlay: a sideways fling dismisses it through the callback; a tap folds the
 * compact overlay (WICLayoutA) to its minimised bubble or opens it again.
 */
public class WICGestureListener implements GestureDetector.OnGestureListener {

    private static final String TAG = WICGestureListener.class.getSimpleName();

    private final WICLayoutType view;
    private final GestureCallback callback;
    private final int minFlingVelocity;
    private boolean minimized;

    public interface GestureCallback {
        void onGestureFling();
    }

    public WICGestureListener(Context context, WICLayoutType view, GestureCallback callback) {
        this.view = view;
        this.callback = callback;
        // Four times the platform's minimum fling velocity, so only a firm swipe dismisses the
        // overlay.
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 4;
        // Starts from the stored minimised state; each tap then flips this copy.
        this.minimized = CalldoradoApplication.getInstance(context).getClientConfig().isWicMinimized();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture. False on the down event would stop the later events,
        // so taps and flings would never be reported.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Other layouts ignore taps and leave the event unhandled.
        if (view instanceof WICLayoutA) {
            minimized = !minimized;
            ((WICLayoutA) view).minimizeOrExpand(minimized);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a mainly horizontal fling dismisses; vertical moves are drags.
        if (Math.abs(velocityX) > minFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY)) {
            DebugLog.d(TAG, "fling " + velocityX);
            callback.onGestureFling();
            return true;
        }
        return false;
    }
}
