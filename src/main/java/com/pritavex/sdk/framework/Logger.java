package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Static logging front of the SDK. Messages go to the registered callback (QuotaLogger, which
 * counts errors and writes them to the log file) or, before one is set, to logcat. Keeps the log
 * writers by their log name.
 */
class Logger {
    /**
     * Volatile, so a callback set on one thread is seen by the logging threads.
     */
    private static volatile LogCallback callback;
    private static final Map<String, LoggerBase> writers = new HashMap<String, LoggerBase>();

    interface LogCallback {
        void logAtLevel(int priority, String tag, String message, Exception e);
    }

    static void setCallback(LogCallback logCallback) {
        callback = logCallback;
    }

    static void log(int priority, String tag, String message, Throwable throwable) {
        // Read once, so a concurrent setCallback cannot change the target between the null check
        // and the call.
        LogCallback target = callback;
        if (target != null) {
            // The callback takes an Exception, so any other Throwable is wrapped; null stays null.
            Exception e = throwable == null || throwable instanceof Exception
                    ? (Exception) throwable : new Exception(throwable);
            target.logAtLevel(priority, tag, message, e);
        } else {
            // Clamps to Log.VERBOSE..Log.ASSERT (2..7), which Log.println accepts; e.g. 9 is
            // written at 7.
            Log.println(Math.max(Log.VERBOSE, Math.min(priority, Log.ASSERT)), tag,
                    throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        }
    }

    static void logException(int priority, String tag, String message, Exception e) {
        log(priority, tag, message, e);
    }

    /** Creates the file writer of a log set and keeps it under the set's log name. */
    static LoggerBase createWriter(LogFileSet files) {
        LoggerBase writer = new FileLogger(files);
        // Writers are guarded by the map's own lock, and a second writer for the same log name
        // replaces the first.
        synchronized (writers) {
            writers.put(files.getSdkReportingName(), writer);
        }
        return writer;
    }

    static LoggerBase getWriter(String name) {
        synchronized (writers) {
            return writers.get(name);
        }
    }

    /** Clears every writer's log files, keeping zips that still wait for upload. */
    static void clearLogs() {
        synchronized (writers) {
            for (LoggerBase writer : writers.values()) {
                writer.reset(false, true);
            }
        }
    }

    /** Clears the log files of writers made before the SDK was (re)started, zips included. */
    static void clearLogsLegacy() {
        synchronized (writers) {
            for (LoggerBase writer : writers.values()) {
                writer.reset(false, false);
            }
        }
    }

    /** True when the main SDK log holds lines or zips not yet uploaded. */
    static boolean hasPendingLogs(Context context) {
        LoggerBase writer = getWriter(SdkGlobals.LOG_TAG);
        // False when no writer is kept under SdkGlobals.LOG_TAG or the writer is not a FileLogger.
        return writer instanceof FileLogger && ((FileLogger) writer).hasZipFiles();
    }
}
