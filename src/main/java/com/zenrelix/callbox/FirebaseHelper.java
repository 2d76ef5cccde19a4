/*
 * Returns fixed text, background and button colors as packed ints from Color.parseColor; no stored
 * or remote value is read.
 */
package com.zenrelix.callbox;

import android.graphics.Color;

public class FirebaseHelper {


    public static int getTitleColor() {
        String titleColor = "#111111";
        return Color.parseColor(titleColor);
    }

    public static int getSubtitleColor() {
        String subtitleColor = "#333333";
        return Color.parseColor(subtitleColor);
    }

    public static int getBackgroundColor() {
        // Eight-digit strings are parsed with the alpha byte first, so this background and the
        // button color carry their own transparency.
        String backgroundColor = "#2247c4f3";
        return Color.parseColor(backgroundColor);
    }

    public static int getCtaButtonColor() {
        String ctaButtonColor = "#ffe45b5e";
        return Color.parseColor(ctaButtonColor);
    }

    public static int getCtaTextColor() {
        String ctaTextColor = "#ffffff";
        return Color.parseColor(ctaTextColor);
    }
}
