package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string settings in a private SharedPreferences file as the LogSink implementation. Writes
 * and clears go through apply, so they return before the change reaches disk.
 */
class ConfigStore implements LogSink {

    /**
     * *********
     * Private vars            *
     * **********
     */
    private final SharedPreferences prefs;

    @SuppressWarnings("WeakerAccess")
    static final String prefsName = "TUCPPSharedPreferences";

    protected ConfigStore(Context context) {
        // A null context fails at construction instead of on the first read or write.
        if (context == null) {
            throw new RuntimeException(prefsName + " requires valid context to initialize.");
        } else {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    @Override
    public void putValue(String key, String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    @Override
    public String getValue(String key) {
        // A missing key reads back as an empty string, so callers cannot tell it from a stored
        // empty value.
        return prefs.getString(key, "");
    }

    @Override
    public void clearValues() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();
    }
}
