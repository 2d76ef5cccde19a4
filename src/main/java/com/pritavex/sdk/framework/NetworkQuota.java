package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Monthly mobile-data budget of the SDK. Usage is counted per calendar month in SdkPrefs; a
 * budget of 0 bytes means no limit.
 */
class NetworkQuota {
    /**
     * The literal is the name of the stored setting, so changing it drops budgets already stored.
     */
    static final String monthlyCellQuotaKey = "TNAT_SDK_SystemConfiguration.getMonthlyCellQuota()";

    static long getMonthlyQuota(Context context) {
        return PreferenceStore.getLongPreference(context, monthlyCellQuotaKey, 0L);
    }

    static boolean isDataLimited(Context context) {
        return getMonthlyQuota(context) > 0L;
    }

    /** Bytes used on mobile data this month; a new month starts the count again. */
    static long getMonthlyUsage(Context context) {
        // Start of the current quota window; a stored start that differs means the period has
        // rolled over.
        long monthStart = new QuotaWindow(NetworkTypeResolver.SMALL_TEST).getStart();
        if (SdkPrefs.getLongPref(context, SdkPrefs.monthlyCellQuotaStartTimeKey) != monthStart) {
            // The new start and the zero count are stored together, so the next read returns the
            // fresh count.
            SdkPrefs.putLongPref(context, SdkPrefs.monthlyCellQuotaStartTimeKey, monthStart);
            SdkPrefs.putLongPref(context, SdkPrefs.currentMonthlyCellUsageKey, 0L);
            return 0L;
        }
        return SdkPrefs.getLongPref(context, SdkPrefs.currentMonthlyCellUsageKey);
    }

    static void addUsage(Context context, long bytes) {
        // Goes through getMonthlyUsage, so a rollover is applied before the bytes are added.
        SdkPrefs.putLongPref(context, SdkPrefs.currentMonthlyCellUsageKey,
                getMonthlyUsage(context) + bytes);
    }

    /** True when the bytes still fit this month's budget; they are then counted as used. */
    static boolean hasQuotaFor(Context context, long bytes) {
        long quota = getMonthlyQuota(context);
        // Example: a budget of 100 MB with 95 MB used refuses 10 MB (105 > 100), and nothing is
        // counted.
        if (quota > 0L && getMonthlyUsage(context) + bytes > quota) {
            return false;
        }
        // A true result has already charged the bytes, so callers must not add them again.
        if (bytes > 0L) {
            addUsage(context, bytes);
        }
        return true;
    }

    /** A test of the given megabytes fits both its own limit (MB, 0 = none) and the budget. */
    static boolean isWithinLimit(Context context, int megabytes, int limitMegabytes) {
        if (limitMegabytes > 0 && megabytes > limitMegabytes) {
            return false;
        }
        // Multiplying as long avoids int overflow: 3000 MB is 3145728000 bytes, beyond the int
        // range.
        return hasQuotaFor(context, megabytes * 1024L * 1024L);
    }

    /** A server response test (packets x size, sent and echoed) fits the budget of the window. */
    static boolean isWithinWindow(Context context, int packets, int packetSize, long start, long end) {
        long now = System.currentTimeMillis();
        // Outside [start, end) there is no budget check and nothing is counted.
        if (now < start || now >= end) {
            return true;
        }
        // Example: 100 packets of 1000 bytes counts 200000 bytes.
        return hasQuotaFor(context, 2L * packets * packetSize);
    }
}
