package com.calldorado.android.ui;

import android.content.Context;

/**
 * Pixel sizes for caller images loaded into the overlay and the after-call card: the 62dp row
 * image and the 72dp contact image, at the screen's density.
 */
public class DisplayUtils {

    private static int dpToPx(Context context, int dp) {
        // Rounds up so an image is never smaller than asked. 62dp at density 2.625 is 162.75,
        // giving 163px.
        return (int) Math.ceil(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getImageSize(Context context) {
        return dpToPx(context, 62);
    }

    public static int getContactImageSize(Context context) {
        return dpToPx(context, 72);
    }
}
