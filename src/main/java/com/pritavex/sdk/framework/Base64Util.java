package com.pritavex.sdk.framework;

import android.util.Base64;

/** Base64 text of the configuration service's headers. */
class Base64Util {
    /**
     * Malformed text throws IllegalArgumentException. DEFAULT accepts line breaks in the input.
     */
    static byte[] toBytes(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
