package com.calldorado.android.ui.wic.dancing_dots;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * "Waiting" dots behind a name: shows ".", "..", "..." in turn, one step per period, while the view
 * is attached and visible.
 */
public class DotsTextView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int period = 1000;
    private int dots = 0;
    private boolean running = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Cycles 1, 2, 3, 1 and so on; from the initial 0 the first step shows one dot.
            dots = dots % 3 + 1;
            setText("...".substring(0, dots));
            // Three steps per period: the default 1000 ms gives a step every 333 ms.
            handler.postDelayed(this, period / 3);
        }
    };

    public DotsTextView(Context context) {
        super(context);
        setText("...");
    }

    /** Time in ms for one full cycle of the three dots. */
    public void setPeriod(int period) {
        // At least 3, so period / 3 is never 0, which would repost the step without delay.
        this.period = Math.max(period, 3);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Not attached yet: onAttachedToWindow starts the dots later.
            if (isAttachedToWindow()) {
                start();
            }
        } else {
            stop();
        }
    }

    private void start() {
        // Guards against a second posted step, which would double the speed.
        if (!running) {
            running = true;
            handler.post(step);
        }
    }

    private void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
