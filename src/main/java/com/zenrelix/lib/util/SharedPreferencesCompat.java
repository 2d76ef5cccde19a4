package com.zenrelix.lib.util;

import android.content.SharedPreferences;

/**
 * Saves an editor's changes in the background (apply).
 */
public class SharedPreferencesCompat {
    public static void apply(SharedPreferences.Editor editor) {
        // apply returns at once and writes to disk later. Readers see the new values right away.
        editor.apply();
    }
}
