package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages Preferences that relate to the QOS Tests
 */
class QoSPreferences {
	/**
	 * The logger Tag for this class
	 */
	private static final String TAG = "TNAT_SDK_QoSTEST_Preference";

	/**
	 * The name of the preferences set that this class manages
	 */
	private static final String PREFS_NAME = "com.Tutela.NAT.SDK:QoSTests";

	/**
	 * Prefix of the preference key storing the current quota usage
	 */
	private static final String QUOTA_KEY_PREFIX = "TestSizeCurrentQuota:";
	/**
	 * Prefix of the preference key storing the time when the quota was
	 * started.
	 */
	private static final String START_TIME_KEY_PREFIX = "TestSizeQuotaStartTime:";

	/**
	 * Prefix of the preference key storing the last time the test was run.
	 */
	private static final String LAST_TEST_KEY_PREFIX = "TestSizeLastTestTime:";

	/**
	 * Key of the preference storing the full config.
	 */
	private static final String FULL_CONFIG_KEY_PREFIX = "TestSize_FullConfig:";

	/**
	 * Sets the test full config in Shared Preferences
	 * 
	 * @param context
	 *            - the application context
	 * @param config
	 *            - the full test config as a string
	 * @return - true if the change was applied
	 */
	static boolean setFullConfig(Context context, String config) {
		// The full config is stored under the bare prefix, with nothing appended, so there is only
		// ever one full config shared by all tests. Writing it replaces the previous one.
		return putStringPreference(context, FULL_CONFIG_KEY_PREFIX,
				config);

	}

	/**
	 * Returns the full test config in Shared Preferences
	 * 
	 * @param context
	 *            - the application context
	 * @param defaultValue
	 *            - the value used as default if no preference can be found
	 * @return the FULL CONFIG or the default value if one couldn't be found
	 */
	static String getFullConfig(Context context, String defaultValue) {
		// If no context is given or the read throws, this returns defaultValue, so the caller
		// cannot tell a missing config from a failed read.
		return getStringPreference(context, FULL_CONFIG_KEY_PREFIX,
				defaultValue);
	}

	/**
	 * Sets the test Quota Start Time in Shared Preferences
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param time
	 *            - the TIME
	 * @return - true if the change was applied
	 */
	static boolean setQuotaStartTime(Context context, String key, long time) {
		// Each test gets its own start-time entry, named by the prefix plus the test name. A test
		// name that is null or empty still produces a key, made from the prefix alone or with
		// "null" appended.
		return putLongPreference(context, START_TIME_KEY_PREFIX + key, time);
	}

	/**
	 * Returns the test Quota start time or the default if one can't be found
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param defaultTime
	 *            - the time used as a default
	 * @return the test Quota START TIME or the default
	 */
	static long getQuotaStartTime(Context context, String key, long defaultTime) {
		// While nothing has been stored for this test, this returns defaultTime. DataQuotaManager
		// relies on this when it passes the current time to detect that no period has begun yet.
		return getLongPreference(context, START_TIME_KEY_PREFIX + key,
				defaultTime);
	}

	/**
	 * Sets the last Time that the test was run at
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param time
	 *            - the TIME
	 * @return - true if the change was applied
	 */
	static boolean setLastTestTime(Context context, String key, long time) {
		// The key is built like the start-time key but with its own prefix, so the last-run time
		// and the quota entries for one test never collide.
		return putLongPreference(context, LAST_TEST_KEY_PREFIX + key, time);
	}

	/**
	 * Returns the Last Time that the test was run or the default if one can't
	 * be found
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param defaultTime
	 *            - the time used as a default
	 * @return the Last TIME that the test was run or the default
	 */
	static long getLastTestTime(Context context, String key, long defaultTime) {
		// DataQuotaManager passes 0 as the default here. A test that has never run therefore looks
		// as if it last ran at the epoch, which passes any realistic threshold.
		return getLongPreference(context, LAST_TEST_KEY_PREFIX + key,
				defaultTime);
	}

	/**
	 * Sets the Current Quota used by a Test in Shared Preferences
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param value
	 *            - the quota value
	 * @return - true if the change was applied
	 */
	static boolean setCurrentQuota(Context context, String key, long value) {
		// The value is written exactly as given. Callers keep it from going negative: applyUsage
		// clamps it at zero, and clearUsage writes 0.
		return putLongPreference(context, QUOTA_KEY_PREFIX + key, value);
	}

	/**
	 * Returns the Current Test Quota or the default if one can't be found
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the test
	 * @param defaultValue
	 *            - the value used as a default
	 * @return the Current Test Quota or the default
	 */
	static long getCurrentQuota(Context context, String key, long defaultValue) {
		// Reads the stored quota usage for this test in bytes, or defaultValue if none is stored
		// or the read fails.
		return getLongPreference(context, QUOTA_KEY_PREFIX + key, defaultValue);
	}

	/**
	 * Puts a Long value into Shared Preferences using the supplied key and
	 * value
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the value
	 * @param preferenceValue
	 *            - the value
	 * @return - true if the change was applied
	 */
	private static boolean putLongPreference(Context context, String key,
			long preferenceValue) {
		// With no context there is nothing to write to, so this reports failure instead of
		// throwing.
		if (context == null) {
			return false;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					getPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, preferenceValue);
			// apply() updates the in-memory preferences straight away and writes to disk later. A
			// true result therefore means the change was queued, not that it has reached storage.
			editor.apply();
			return true;
		} catch (Exception e) {
			// Any exception, including one from getSharedPreferences, is logged as a warning and
			// turned into false. Callers never see the exception.
			String message = "Error setting the " + key + " Preference with: "
					+ preferenceValue;
			QuotaLogger.logAtLevel(LogLevel.WARNING.value, TAG, message, e);
		}
		return false;
	}

	/**
	 * Returns the current value of the Long preference stored in Shared
	 * preferences matching the supplied key or the default if one could not be
	 * found
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the value
	 * @param defaultValue
	 *            - the value used as a default
	 * @return the current value of the Long preference stored in Shared
	 *         preferences matching the supplied key or the default
	 */
	private static long getLongPreference(Context context, String key,
			long defaultValue) {
		// With a null context or a failed read, every path ends at defaultValue, so this method
		// never throws.
		if (context == null) {
			return defaultValue;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					getPrefsName(), Context.MODE_PRIVATE);
			// If the key holds a value of another type, getLong throws ClassCastException. The
			// catch below then returns the default.
			return preferences.getLong(key, defaultValue);
		} catch (Exception e) {
			String message = "Error getting the " + key + " preference";
			// Unlike putLongPreference, which logs at warning level, a failed read is logged as an
			// error.
			QuotaLogger.logError(TAG, message, e);
		}
		return defaultValue;
	}

	/**
	 * Puts a String value into Shared Preferences using the supplied key and
	 * value
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the value
	 * @param preferenceValue
	 *            - the value
	 * @return - true if the change was applied
	 */
	private static boolean putStringPreference(Context context, String key,
			String preferenceValue) {
		// This mirrors putLongPreference for strings: false with no context, false after any
		// exception.
		if (context == null) {
			return false;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					getPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, preferenceValue);
			editor.apply();
			return true;
		} catch (Exception e) {
			// The logged message includes the whole value, so a failed write of the full config
			// puts the entire config text in the log.
			String message = "Error setting the " + key + " Preference with: "
					+ preferenceValue;
			QuotaLogger.logError(TAG, message, e);
		}
		return false;
	}

	/**
	 * Returns the current value of the String preference stored in Shared
	 * preferences matching the supplied key or the default if one could not be
	 * found
	 * 
	 * @param context
	 *            - the application context
	 * @param key
	 *            - the name of the value
	 * @param defaultValue
	 *            - the value used as a default
	 * @return the current value of the String preference stored in Shared
	 *         preferences matching the supplied key or the default
	 */
	private static String getStringPreference(Context context, String key,
			String defaultValue) {
		// This mirrors getLongPreference. A null context or a failed read both end with
		// defaultValue.
		if (context == null) {
			return defaultValue;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					getPrefsName(), Context.MODE_PRIVATE);
			return preferences.getString(key, defaultValue);
		} catch (Exception e) {
			String message = "Error getting the " + key + " preference. "
					+ defaultValue
					+ " will be used as the supplied default instead.";
			QuotaLogger.logError(TAG, message, e);
		}
		return defaultValue;
	}

	/**
	 * Clears the QoS Test Shared Preferences
	 * 
	 * @param context
	 *            - the application context
	 * @return - true if the change was applied
	 */
	static boolean clearAll(Context context) {
		// Without a context nothing is cleared and false is returned.
		if (context == null) {
			return false;
		}
		try {

			SharedPreferences preferences = context.getSharedPreferences(
					getPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// clear() removes every entry in this preferences file: all tests' quota, start-time
			// and last-run entries plus the full config.
			editor.clear();
			editor.apply();
			return true;
		} catch (Exception e) {

			// Any exception is logged and false is returned. Nothing is partly cleared, because
			// the editor is only committed by apply().
			QuotaLogger.logError(TAG, "Error clearing the QOS Test Preferences",
					e);
		}

		return false;
	}

	/**
	 * Returns the preferences name
	 * 
	 * @return the preferences name
	 */
	private static String getPrefsName() {
		// Every read, write and clear goes through this name, so all QoS test entries live in one
		// preferences file.
		return PREFS_NAME;
	}
}
