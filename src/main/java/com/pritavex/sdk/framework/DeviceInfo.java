/*
 * Supplies device facts for reports: build strings, language, uptime, a rotating random device ID,
 * stored advertising and phone identifiers, and a root score. getDeviceId decides on each call
 * whether to reuse the stored ID or create and persist a new one, using DeviceIdStore for the
 * creation time, refresh frequency and stored value, so collect and getDeviceData may rotate the
 * ID as a side effect. Identifier getters and setters go through the nested IdentifierPrefs, which
 * uses one SharedPreferences file named by SdkPrefs; setting the ad ID depends on location filter
 * state and may instead clear all three identifiers.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class DeviceInfo {

    private static final String TAG = "TUDeviceInfo";

    /**
     * Gets the android device id.
     *
     * @param context Application context.
     * @return the device id.
     */
    protected static String getDeviceId(Context context) {
        // Builds whose model contains this text get the same fixed ID and skip storage entirely.
        if (Build.MODEL.contains("Android SDK built")) {
            return "ANDROID_EMULATOR";
        }

        long creationDate = DeviceIdStore.getDeviceCreationDate(context);
        // The frequency is taken as minutes and turned into milliseconds; for example 60 gives
        // 3,600,000 and 1440 gives 86,400,000, one full day.
        long refreshMs = DeviceIdStore.getDeviceIdRefreshFrequency(context) * 60L * 1000L;

        // A frequency of 0 turns rotation off: the stored ID is reused as long as one exists, and
        // a new one is made only when none is stored.
        if (refreshMs == 0) {
            String deviceId = DeviceIdStore.getStoredDeviceId(context);
            return (deviceId != null) ? deviceId : createDeviceId(context);
        }

        // No saved creation date, or an unreadable one, which reads as 0, forces a new ID even if
        // an old ID is still stored.
        if (creationDate == 0)
            return createDeviceId(context);

        // For periods of a day or more, SdkUtilityFunctions.isExpired is asked first with the
        // creation date and the frequency in minutes; if it says no, the millisecond check below
        // still runs.
        if (refreshMs >= 86400000L && SdkUtilityFunctions.isExpired(creationDate, DeviceIdStore.getDeviceIdRefreshFrequency(context)))
            return createDeviceId(context);

        // Example: created at time T with a 60 minute frequency, the ID is kept until T +
        // 3,600,000 ms and replaced on the first call after that.
        if (creationDate + refreshMs < System.currentTimeMillis())
            return createDeviceId(context);

        // An unexpired date with no stored ID still yields a fresh ID rather than null.
        String deviceId = DeviceIdStore.getStoredDeviceId(context);

        return (deviceId != null) ? deviceId : createDeviceId(context);
    }

    /**
     * The creation date is saved as now, then the ID; both save results are ignored, so the new ID
     * is returned even if storing it failed.
     */
    private static String createDeviceId(Context context) {
        String deviceId = DeviceIdStore.generateDeviceId();
        DeviceIdStore.saveDeviceCreationDate(context, System.currentTimeMillis());
        DeviceIdStore.saveDeviceId(context, deviceId);
        return deviceId;
    }

    /**
     * Gets the manufacturer.
     *
     * @return the manufacturer
     */
    protected static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Gets the model.
     *
     * @return the model
     */
    protected static String getModel() {
        return Build.MODEL;
    }

    /**
     * Gets the build display.
     *
     * @return the build display
     */
    protected static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    /**
     * Gets the android version.
     *
     * @return the android version
     */
    protected static String getAndroidVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Gets the language.
     *
     * @return the language
     */
    protected static String getLanguage() {
        return normalizeLanguage(Locale.getDefault());
    }

    /**
     * Locale.getLanguage can return the older codes iw, in and ji for Hebrew, Indonesian and
     * Yiddish; they are mapped to he, id and yi so each language is reported under one code, and
     * any other code passes through unchanged.
     */
    private static String normalizeLanguage(Locale loc) {
        String lang = loc.getLanguage();
        if (lang.equalsIgnoreCase("IW")) {
            return "he";
        } else if (lang.equalsIgnoreCase("IN")) {
            return "id";
        } else if (lang.equalsIgnoreCase("JI")) {
            return "yi";
        } else {
            return lang;
        }
    }

    /**
     * Returns milliseconds since boot, including time spent in sleep
     *
     * @return the long
     */
    protected static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    protected static String getAndroidAdId(Context context) {
        return IdentifierPrefs.getAppAaid(context);
    }

    protected static String getAndroidImei(Context context) {
        return IdentifierPrefs.getAndroidImei(context);
    }

    protected static String getAndroidImsi(Context context) {
        return IdentifierPrefs.getAndroidImsi(context);
    }

    protected static void setAaid(String id, Context context) {
        IdentifierPrefs.setAaid(id, context);
    }

    protected static void setAndroidImei(String imei, Context context) {
        IdentifierPrefs.saveImei(imei, context);
    }

    protected static void setAndroidImsi(String imsi, Context context) {
        IdentifierPrefs.saveImsi(imsi, context);
    }

    protected static void clearAndroidIds(Context context) {
        IdentifierPrefs.removeValue(context, "AppAAID");
        IdentifierPrefs.removeValue(context, "ANDROID_ID_IMEI");
        IdentifierPrefs.removeValue(context, "ANDROID_ID_IMSI");
    }

    protected static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Every read and write uses the same private SharedPreferences file named by
     * SdkPrefs.getPrefsName; reads return null when the key is absent or the read throws, and
     * writes use apply, which saves in the background without reporting success.
     */
    private static class IdentifierPrefs {

        private static String getAppAaid(Context context) {
            String aaid = null;
            try {
                aaid = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).getString("AppAAID", null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Get Android Ad ID failed " + e.getMessage(), e);
            }
            return aaid;
        }

        private static String getAndroidImei(Context context) {
            String imei = null;
            try {
                imei = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).getString("ANDROID_ID_IMEI", null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Get Android IMEI failed " + e.getMessage(), e);
            }
            return imei;
        }

        private static String getAndroidImsi(Context context) {
            String imsi = null;
            try {
                imsi = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).getString("ANDROID_ID_IMSI", null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Get Android IMSI failed " + e.getMessage(), e);
            }
            return imsi;
        }

        private static void setAaid(String id, Context context) {
            // Identifiers are kept only while the device is in the first location filter or the
            // location is not fresh; otherwise the call clears all three stored identifiers
            // instead of saving.
            if (SdkUtilityFunctions.isInFirstLocationFilter(context) || !GoogleLocationService.isLocationFresh()) {
                // A combined value "adId_imei_imsi" is split and stored separately.
                String[] ids = id.split("_");
                int idNumber = 3;
                // Example: "a_b_c" stores a as the ad ID, b as IMEI and c as IMSI, while "a_b" has
                // two parts and is stored whole as the ad ID; String.split drops trailing empty
                // parts, so "a_b_" also has two parts.
                if (ids.length == idNumber) {
                    // The recursive call checks the location condition again; the first part holds
                    // no underscore, so it reaches the plain store branch.
                    setAaid(ids[0], context);
                    saveImei(ids[1], context);
                    saveImsi(ids[2], context);
                } else {
                    try {
                        SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).edit();
                        editor.putString("AppAAID", id);
                        editor.apply();
                    } catch (Exception e) {
                        Logger.log(LogLevel.WARNING.value, TAG, "Set Android Ad ID failed " + e.getMessage(), e);
                    }
                }
            } else {
                clearAndroidIds(context);
            }
        }

        private static void saveImei(String imei, Context context) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).edit();
                editor.putString("ANDROID_ID_IMEI", imei);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Set Android IMEI failed " + e.getMessage(), e);
            }
        }

        private static void saveImsi(String imsi, Context context) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).edit();
                editor.putString("ANDROID_ID_IMSI", imsi);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Set Android IMSI failed " + e.getMessage(), e);
            }
        }

        protected static void removeValue(Context context, String key) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getPrefsName(context), Context.MODE_PRIVATE).edit();
                editor.remove(key);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.value, TAG, "Removing " + key + " failed. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Counts passed checks: a non-release build tag and an su file each add one, and one more is
     * added when both passed or a listed superuser package is installed, the package scan being
     * skipped when both passed because the or short-circuits. 0 checks returns 1, exactly 1
     * returns 0, and 2 or 3 return 2; for example only a superuser app gives 1 check and returns
     * 0, while tag plus su gives 3 and returns 2. Any exception also returns 0.
     */
    protected static int getRootStatus(Context context) {
        try {
            int checks = 0;
            //If Build.TAGS is not release-keys, test passes
            if (isBuildNotRelease()) {
                ++checks;
            }
            //If su is found anywhere, test passes
            if (hasSuBinary()) {
                ++checks;
            }
            //If more than one check passed or a superuser app is installed, add 1 more check.
            if (checks > 1 || hasSuperuserApp(context)) {
                ++checks;
            }
            if (checks == 1) {
                return 0;
            } else if (checks > 1) {
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.value, TAG, "Rooted Device check threw exception", e);
            return 0;
        }
    }

    private static boolean isBuildNotRelease() {
        String buildTag = Build.TAGS;
        // A null Build.TAGS throws here, which getRootStatus catches and turns into 0.
        return !buildTag.toLowerCase().equals("release-keys");
    }

    private static boolean hasSuBinary() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/su", "/system/xbin/mu", "/system/usr/we-need-root/su-backup", "/system/bin/.ext/.su"};
        return _hasSuBinary(paths);
    }

    private static boolean _hasSuBinary(String[] paths) {
        boolean superUserExists = false;
        int length = paths.length;

        for (int i = 0; i < length; ++i) {
            String path = paths[i];

            File superUser = new File(path);
            if (superUser.exists()) {
                superUserExists = true;
                break;
            }
        }
        return superUserExists;
    }

    private static boolean hasSuperuserApp(Context context) {
        String[] installedApps = {"eu.chainfire.supersu", "com.noshufou.android.su", "com.jmz.soft.twrpmanager", "cyanogenmod.platform", "com.cyanogenmod.lockclock", "com.cyanogenmod1.rom", "com.ramdroid.appquarantine", "com.thirdparty.superuser", "com.koushikdutta.superuser", "com.koushikdutta.rommanager", "com.zachspong.temprootremovejb", "com.kingoapp.apk", "com.mgyun.shua.su", "com.bitcubate.android.su", "superuser"};
        List<String> applist = new ArrayList<String>(Arrays.asList(installedApps));
        boolean superUserExists = false;
        try {
            PackageManager pm = context.getPackageManager();
            for (String packageString : applist) {
                if (isPackageInstalled(pm, packageString)) {
                    superUserExists = true;
                    break;
                }
            }
        } catch (Exception e) {
            // A package manager exception ends the scan; since a found package breaks out of the
            // loop first, this path returns false.
            Logger.log(LogLevel.WARNING.value, TAG, "Getting pckgs from PM failed.", e);
        }
        return superUserExists;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the expected false case; any other exception reaches hasSuperuserApp.
     */
    private static boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean installed;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    protected static String getDeviceLabel(Context context) {
        return SdkUtilityFunctions.getInstallerPackage(context);
    }

    /**
     * Refreshes the device id and keeps the stored advertising and phone identifiers only inside
     * the first location filter.
     */
    protected static void collect(Context context) {
        // The returned ID is discarded; the call is made so that an expired or missing ID is
        // replaced and saved now.
        getDeviceId(context);
        if (!SdkUtilityFunctions.isInFirstLocationFilter(context)) {
            clearAndroidIds(context);
        }
    }

    /** The device's build and id as one text; a change of it starts a new data set. */
    protected static String getDeviceData(Context context) {
        // Example: manufacturer M, model X, display D, release R and ID i give
        // "M|X|D|Android_R|i". Since getDeviceId runs here, calling this can create and save a new
        // ID.
        return getManufacturer() + "|" + getModel() + "|" + getBuildDisplay() + "|"
                + getAndroidVersion() + "|" + getDeviceId(context);
    }
}
