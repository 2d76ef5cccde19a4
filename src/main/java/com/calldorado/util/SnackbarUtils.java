package com.calldorado.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.ViewGroup;

/**
 * Short messages at the bottom of a container (for the host's after-call view).
 */
public final class SnackbarUtils {

    private SnackbarUtils() {
    }

    public static void showSnackbar(Context context, ViewGroup container, String message) {
        // Snackbar walks up from the container to a CoordinatorLayout or the window content view.
        // The container must be attached.
        Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show();
    }
}
