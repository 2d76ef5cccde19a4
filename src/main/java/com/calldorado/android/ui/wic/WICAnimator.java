package com.calldorado.android.ui.wic;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The overlay's animations: contact views fade in after a resize, the last one animated slides in
 * again when a search result arrives, and the overlay fades out before it is hidden.
 */
public class WICAnimator {

    private static final long DURATION = 300;
    /**
     * Weak so this static field does not keep a removed view, and its context, alive.
     */
    private static WeakReference<View> lastView = new WeakReference<>(null);

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    /** Fades the view in from transparent. */
    public static void animate(View view) {
        if (view == null) {
            return;
        }
        lastView = new WeakReference<>(view);
        // Stops a running fade or slide on this view, so the end action of a pending fade-out does
        // not fire.
        view.animate().cancel();
        // Goes to full opacity from whatever alpha the view has at this point.
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /** Slides the last animated view in from the right edge. */
    public static void animateIn() {
        View view = lastView.get();
        if (view == null) {
            return;
        }
        // Starts one view-width to the right; before layout the width is 0 and the view only
        // fades.
        view.setTranslationX(view.getWidth());
        view.animate().translationX(0f).alpha(1f).setDuration(DURATION).start();
    }

    /** Fades the view out, then tells the listener. */
    public static void animateOut(View view, final AnimationEndListener listener) {
        // The view must not be null here, unlike in animate.
        view.animate().cancel();
        // The end action runs only if the fade finishes; a later animate() on the same view
        // cancels it, and the listener is then never told.
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        }).start();
    }
}
