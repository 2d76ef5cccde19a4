package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

/**
 * A log writer. The level helpers that QuotaLogger calls all end in the one line writer that a
 * subclass (FileLogger) implements.
 */
abstract class LoggerBase {

    /** Clears the log files; see FileLogger.reset. */
    protected abstract void reset(boolean checkDevice, boolean exportZips);

    protected abstract void exportIfNeeded();

    protected abstract void uploadPending();

    protected abstract void exportLogs();

    /**
     * The helpers below never pass null exceptionDetails; they pass "" instead.
     */
    protected abstract void log(int code, String className, String message, String exceptionDetails);

    /** Errors allowed per quota period; the stored setting, or TUException's error code if unset. */
    int getRetryLimit(Context context) {
        // An unset or non-numeric setting falls back to TUException's error code.
        return PreferenceStore.getIntPreference(context, "TNAT: ERROR_RETRY_LIMIT",
                TUException.getErrorCode());
    }

    void log(int code, String className, String message, Throwable throwable) {
        // A null throwable gives empty details, so the subclass always receives a string.
        log(code, className, message, throwable == null ? "" : Log.getStackTraceString(throwable));
    }

    void log(String className, String message, Throwable throwable) {
        // Without an explicit level this logs as ERROR (6).
        log(LogLevel.ERROR.code, className, message, throwable);
    }

    void debug(String className, String message, String stackTrace) {
        // A null stack trace becomes "".
        log(LogLevel.DEBUG.code, className, message, stackTrace == null ? "" : stackTrace);
    }

    void debug(String className, String message) {
        log(LogLevel.DEBUG.code, className, message, "");
    }

    void info(String className, String message) {
        log(LogLevel.INFO.code, className, message, "");
    }

    void warning(String className, String message) {
        log(LogLevel.WARNING.code, className, message, "");
    }
}
