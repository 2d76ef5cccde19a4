/*
 * Persists and reads the device ID, its creation time and its refresh frequency through SdkPrefs,
 * storing each value as a string. The savers catch any exception and report it as false, and the
 * readers fall back to null, zero or a second source, so DeviceInfo can decide from plain values
 * whether to reuse or replace the ID.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.security.SecureRandom;

class DeviceIdStore {
    private static final String TAG = "TUDeviceID";

    protected static boolean saveDeviceCreationDate(Context context, long creationDate) {
        boolean result = true;
        try {
            SdkPrefs.putStringDefaultPref(context, "DeviceCreationDate", String.valueOf(creationDate));
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns 0 when the date was never saved or the stored text is not a valid long; DeviceInfo
     * treats 0 as having no creation date.
     */
    static long getDeviceCreationDate(Context context) {
        long creationDate = 0;
        try {
            String date = SdkPrefs.getPreference(context, "DeviceCreationDate");
            if (date != null)
                creationDate = Long.parseLong(date);
        } catch (Exception e) {
        }
        return creationDate;
    }

    protected static boolean saveDeviceIdRefreshFrequency(Context context, long refreshFrequency) {
        boolean result = true;
        try {
            SdkPrefs.putStringDefaultPref(context, "DeviceIDRefreshFreq", String.valueOf(refreshFrequency));
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The updater's sample interval is used first; only if fetching it throws does the stored
     * refresh period in minutes apply. DeviceInfo multiplies the result by 60000 to get
     * milliseconds.
     */
    static long getDeviceIdRefreshFrequency(Context context) {
        long freq;
        try {
            freq = UpdaterProvider.getUpdater(context).getSampleInterval();
        } catch (Exception e) {
            freq = SdkPrefs.getRefreshPeriodMinutes();
        }
        return freq;
    }

    static String generateDeviceId() {
        return CryptoUtils.generateRandomHex(64, new SecureRandom());
    }

    /**
     * Returns null both when no ID was stored and when reading fails; only the failure is logged.
     */
    protected static String getStoredDeviceId(Context context) {
        String deviceId = null;
        try {
            deviceId = SdkPrefs.getPreference(context, "DeviceID");
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.value, TAG, "Could not retrieve device ID from pref: " + e.getMessage(), e);
        }
        return deviceId;
    }

    protected static boolean saveDeviceId(Context context, String deviceId) {
        boolean result = true;
        try {
            SdkPrefs.putStringDefaultPref(context, "DeviceID", deviceId);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
