package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The SDK's settings and state flags. Every value is kept as text, so a setting copied in from a
 * downloaded configuration (ConfigSync) reads back through the typed getters.
 */
class PreferenceStore {
    /**
     * Changing this name loses every stored setting and flag.
     */
    private static final String PREFS_NAME = "TNAT_SDK_PreferenceStore";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void setStringPreference(Context context, String key, String value) {
        // commit writes synchronously and blocks the caller on every setter; a null value removes
        // the key, so getters then return their default.
        prefs(context).edit().putString(key, value).commit();
    }

    static String getStringPreference(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    static void setIntPreference(Context context, String key, int value) {
        // Stored as decimal text, e.g. 42 becomes "42".
        setStringPreference(context, key, String.valueOf(value));
    }

    static int getIntPreference(Context context, String key, int defaultValue) {
        String value = getStringPreference(context, key, null);
        try {
            // Whitespace is trimmed, so " 42 " reads 42; text that is unparsable or out of int
            // range gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static void setLongPreference(Context context, String key, long value) {
        setStringPreference(context, key, String.valueOf(value));
    }

    static long getLongPreference(Context context, String key, long defaultValue) {
        String value = getStringPreference(context, key, null);
        try {
            // Likewise for long: "1.5" or "abc" gives the default.
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static void setBooleanPreference(Context context, String key, boolean value) {
        setStringPreference(context, key, String.valueOf(value));
    }

    static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        String value = getStringPreference(context, key, null);
        // Any stored text other than "true" (in any case) reads false, not the default; "1" and
        // "yes" are false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Stored as a JSON array of strings. */
    static void setStringListPreference(Context context, String key, ArrayList<String> value) {
        // E.g. a list of "a" and "b" is stored as ["a","b"].
        setStringPreference(context, key, new JSONArray(value).toString());
    }

    static ArrayList<String> getStringListPreference(Context context, String key,
                                                     ArrayList<String> defaultValue) {
        String value = getStringPreference(context, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A malformed array gives the default; getString turns numeric elements into text.
            JSONArray array = new JSONArray(value);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Stored as a JSON array of number arrays. */
    static void setDoubleArrayListPreference(Context context, String key, ArrayList<Double[]> value) {
        JSONArray array = new JSONArray();
        for (Double[] group : value) {
            JSONArray inner = new JSONArray();
            for (Double d : group) {
                try {
                    // JSONArray rejects NaN and infinite values, so those are kept as text
                    // instead.
                    inner.put(d.doubleValue());
                } catch (org.json.JSONException e) {
                    inner.put(String.valueOf(d));
                }
            }
            array.put(inner);
        }
        setStringPreference(context, key, array.toString());
    }

    static ArrayList<Double[]> getDoubleArrayListPreference(Context context, String key,
                                                            ArrayList<Double[]> defaultValue) {
        String value = getStringPreference(context, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Any parse failure gives the default.
            return SdkUtilityFunctions.parseLocationFilter(new JSONArray(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static long getLong(Context context, String key) {
        // A missing or unparsable value reads 0, which the callers below treat as "never".
        return getLongPreference(context, key, 0L);
    }

    static void putLong(Context context, String key, long value) {
        setLongPreference(context, key, value);
    }

    // Start, setup, archive and export state

    /** The error quota's kill switch blocks every start until its period rolls over. */
    static boolean isStartBlocked(Context context) {
        return getBooleanPreference(context, "TNAT: KILL_SWITCH", false);
    }

    static void setKillSwitchActivated(Context context, boolean activated) {
        setBooleanPreference(context, "TNAT: KILL_SWITCH", activated);
    }

    static boolean isSetupFailed(Context context) {
        return getBooleanPreference(context, "TNAT: SETUP_FAILED", false);
    }

    static void setSetupFailed(Context context, boolean failed) {
        setBooleanPreference(context, "TNAT: SETUP_FAILED", failed);
    }

    static boolean isArchivePending(Context context) {
        return getBooleanPreference(context, "TNAT: ARCHIVE_PENDING", false);
    }

    static void setArchivePending(Context context, boolean pending) {
        setBooleanPreference(context, "TNAT: ARCHIVE_PENDING", pending);
    }

    static void setArchiveRequested(Context context, boolean requested) {
        setBooleanPreference(context, "TNAT: ARCHIVE_REQUESTED", requested);
    }

    static void setExportRequested(Context context, boolean requested) {
        setBooleanPreference(context, "TNAT: EXPORT_REQUESTED", requested);
    }

    static boolean isClearDbPending(Context context) {
        return getBooleanPreference(context, "TNAT: CLEAR_DB_PENDING", false);
    }

    static void setClearDbPending(Context context, boolean pending) {
        setBooleanPreference(context, "TNAT: CLEAR_DB_PENDING", pending);
    }

    static void setDbCleanupPending(Context context, boolean pending) {
        // An alias: it sets the same flag as setClearDbPending.
        setClearDbPending(context, pending);
    }

    static void setExportPending(Context context, boolean pending) {
        setBooleanPreference(context, "TNAT: EXPORT_PENDING", pending);
    }

    /** Data waits for an export that the next Wi-Fi connection may start. */
    static boolean isWifiExportPending(Context context) {
        // The same key that setExportPending writes.
        return getBooleanPreference(context, "TNAT: EXPORT_PENDING", false);
    }

    static boolean isLastExportFailed(Context context) {
        return getBooleanPreference(context, "TNAT: LAST_EXPORT_FAILED", false);
    }

    static void setLastExportFailed(Context context, boolean failed) {
        setBooleanPreference(context, "TNAT: LAST_EXPORT_FAILED", failed);
    }

    static void setFirstSuccessExportAfterFail(Context context, boolean first) {
        setBooleanPreference(context, "TNAT: FIRST_SUCCESS_AFTER_FAIL", first);
    }

    static boolean isFirstExport(Context context) {
        // 0 means no export time has ever been stored.
        return getLastExportTime(context) == 0L;
    }

    static long getLastExportTime(Context context) {
        return getLong(context, "TNAT: LAST_EXPORT_TIME");
    }

    static void setLastExportTime(Context context, long time) {
        putLong(context, "TNAT: LAST_EXPORT_TIME", time);
    }

    static long getLastExportAttemptTime(Context context) {
        return getLong(context, "TNAT: LAST_EXPORT_ATTEMPT_TIME");
    }

    static void setLastExportAttemptTime(Context context, long time) {
        putLong(context, "TNAT: LAST_EXPORT_ATTEMPT_TIME", time);
    }

    /** The daily expiry check of the deployment key counts from the last key check. */
    static void setLastKeyCheckTime(Context context, long time) {
        putLong(context, "TNAT: LAST_KEY_CHECK_TIME", time);
    }

    static long getLastExpiryCheckTime(Context context) {
        // Reads the key that setLastKeyCheckTime writes.
        return getLong(context, "TNAT: LAST_KEY_CHECK_TIME");
    }

    /** A new SDK version starts with fresh export and error state. */
    static void onVersionChanged(Context context) {
        // One commit removes all four keys, so the error count and its period start always restart
        // together; the kill switch and the stored times are kept.
        prefs(context).edit().remove("TNAT: SETUP_FAILED").remove("TNAT: LAST_EXPORT_FAILED")
                .remove("TNAT: ERROR_COUNT").remove("TNAT: ERROR_PERIOD_START").commit();
    }

    static String getDeviceData(Context context) {
        return getStringPreference(context, "TNAT: DEVICE_DATA", null);
    }

    static void setDeviceData(Context context, String data) {
        setStringPreference(context, "TNAT: DEVICE_DATA", data);
    }

    /** Time (ms) the SDK first stored its state on this device. */
    static long getSdkTimestamp(Context context) {
        long time = getLong(context, "TNAT: SDK_TIMESTAMP");
        // The first call, or a stored 0, stores the current time; later calls return that stored
        // time.
        if (time == 0L) {
            time = System.currentTimeMillis();
            putLong(context, "TNAT: SDK_TIMESTAMP", time);
        }
        return time;
    }

    // Error quota

    static int getErrorCountInPeriod(Context context) {
        return getIntPreference(context, "TNAT: ERROR_COUNT", 0);
    }

    static int setErrorCountInPeriod(Context context, int count) {
        setIntPreference(context, "TNAT: ERROR_COUNT", count);
        // Returns the stored count so callers can use it inline.
        return count;
    }

    static long getErrorPeriodStartTime(Context context) {
        return getLong(context, "TNAT: ERROR_PERIOD_START");
    }

    static void setErrorPeriodStartTime(Context context, long time) {
        putLong(context, "TNAT: ERROR_PERIOD_START", time);
    }

    // Test counters

    static int getLocationThroughputTestCounter(Context context) {
        return getIntPreference(context, "TNAT: LOCATION_TP_COUNTER", 0);
    }

    static void setLocationThroughputTestCounter(Context context, int count) {
        setIntPreference(context, "TNAT: LOCATION_TP_COUNTER", count);
    }

    static int getLocationServerResponseTestCounter(Context context) {
        return getIntPreference(context, "TNAT: LOCATION_SR_COUNTER", 0);
    }

    static void setLocationServerResponseTestCounter(Context context, int count) {
        setIntPreference(context, "TNAT: LOCATION_SR_COUNTER", count);
    }

    static long getPassiveTestCounter(Context context) {
        return getLong(context, "TNAT: PASSIVE_TEST_COUNTER");
    }

    static boolean setPassiveTestCounter(Context context, long value) {
        putLong(context, "TNAT: PASSIVE_TEST_COUNTER", value);
        // Always returns true.
        return true;
    }
}
