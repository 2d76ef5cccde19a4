package com.calldorado.android;

import android.util.Log;

/**
 * The SDK's logger. The other logger names of the code (Logger, AppLog, CalldoradoLogger, LogUtil)
 * point here; the short names are the same levels under the names the callers use.
 */
public final class DebugLog {

	private static final String PREFIX = "CDO:";

	private DebugLog() {
	}

	private static void print(int level, String tag, String msg, Throwable t) {
		String fullTag = PREFIX + tag;
		if (t != null) {
			msg = msg + '\n' + Log.getStackTraceString(t);
		}
		Log.println(level, fullTag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		print(Log.VERBOSE, tag, msg, null);
	}

	public static void verbose(String tag, String msg) {
		v(tag, msg);
	}

	public static void trace(String tag, String msg) {
		v(tag, msg);
	}

	public static void logDetail(String tag, String msg) {
		v(tag, msg);
	}

	public static void d(String tag, String msg) {
		print(Log.DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		d(tag, msg);
	}

	/** Marks entry into a method: logs the tag alone. */
	public static void logEntry(String tag) {
		d(tag, "");
	}

	public static void i(String tag, String msg) {
		print(Log.INFO, tag, msg, null);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		i(tag, msg);
	}

	public static void w(String tag, String msg) {
		print(Log.WARN, tag, msg, null);
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void warning(String tag, String msg) {
		w(tag, msg);
	}

	public static void logWarning(String tag, String msg) {
		w(tag, msg);
	}

	public static void e(String tag, String msg) {
		print(Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		print(Log.ERROR, tag, msg, t);
	}

	public static void logError(String tag, String msg) {
		e(tag, msg);
	}

	public static void logError(String tag, String msg, Throwable t) {
		print(Log.ERROR, tag, msg, t);
	}
}
