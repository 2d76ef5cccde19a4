package com.pritavex.sdk.framework;

/**
 * Log levels of the SDK, numbered as android.util.Log numbers them. The field names are the
 * names the callers use for the level number; all of them hold the same number.
 */
enum LogLevel {
    /**
     * 3 to 6 are Log.DEBUG, Log.INFO, Log.WARN and Log.ERROR.
     */
    DEBUG(3), INFO(4), WARNING(5), ERROR(6);

    final int code;
    final int level;
    final int value;
    final int priority;
    final int severity;
    final int altCode;

    LogLevel(int number) {
        code = number;
        level = number;
        value = number;
        priority = number;
        severity = number;
        altCode = number;
    }

    /** Errors (and the higher codes some callers pass) count against the error quota. */
    static boolean isLoggable(int priority) {
        // Log.ASSERT (7) and above count as well.
        return priority >= ERROR.code;
    }

    /** Error lines carry the device location. */
    static boolean requiresLocation(int code) {
        return code >= ERROR.code;
    }

    /** Warnings and errors are written out at once. */
    static boolean requiresFlush(int code) {
        // WARNING (5) and ERROR (6) flush; DEBUG and INFO wait in the buffer.
        return code >= WARNING.code;
    }
}
