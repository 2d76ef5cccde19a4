package com.pritavex.sdk.framework;

/**
 * Checked exception of the SDK. Its statics hold the sentinel values that mark a measurement that
 * is missing, unset or failed; every sentinel has one value, so values stored by one part compare
 * equal in another.
 */
class TUException extends Exception {
    /**
     * Every getter returns this one value, Integer.MAX_VALUE. Changing it changes every sentinel
     * at once, and values stored with the old one would no longer compare equal.
     */
    private static final int SENTINEL = Integer.MAX_VALUE;

    TUException(String message) {
        super(message);
    }

    static int getDefaultValue() { return SENTINEL; }

    static int getUnsetValue() { return SENTINEL; }

    static int unsetValue() { return SENTINEL; }

    static int unsetResultValue() { return SENTINEL; }

    static int getUnavailableValue() { return SENTINEL; }

    static int getErrorValue() { return SENTINEL; }

    static int getIntError() { return SENTINEL; }

    static int getLongError() { return SENTINEL; }

    static int getInvalidValue() { return SENTINEL; }

    static int getSentinelValue() { return SENTINEL; }

    static int getFallbackText() { return SENTINEL; }

    /** Code of a value that could not be read (differs from Integer.MIN_VALUE). */
    static int getErrorCode() { return SENTINEL; }
}
