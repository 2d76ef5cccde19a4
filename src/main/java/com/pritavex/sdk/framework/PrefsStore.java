package com.pritavex.sdk.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;

import java.io.RandomAccessFile;

/** Device resources the SDK records with its tests and checks before it runs. */
class PrefsStore {
    private static final String TAG = "TNAT_SDK_Resources";

    /** The SDK runs only while the storage has room for a full database. */
    static boolean isWithinLimits(boolean onStart, long timeMillis) {
        // Without an application context the free space cannot be read, so the SDK is held back.
        Context context = SdkGlobals.getAppContext();
        if (context == null) {
            return false;
        }
        // Counts only bytes available to the app on the volume of its files directory, as StatFs
        // reports them.
        long free = getDiskInfo(context).getLong("DISK_FREE");
        // Free space exactly equal to the limit still passes.
        boolean within = free >= SdkConfig.getHardFileSizeLimit();
        if (!within) {
            // onStart only picks the wording of this log line; the result does not depend on it.
            QuotaLogger.logInfo(TAG, "Not enough storage " + (onStart ? "to start" : "to go on") + ": " + free);
        }
        return within;
    }

    /** Share (%) of CPU time in use over 360 ms, from /proc/stat; the default value if unreadable. */
    static double getCpuUsage() {
        try {
            long[] first = readCpuTimes();
            Thread.sleep(360L);
            long[] second = readCpuTimes();
            // Field 4 of the first "cpu" line is idle time; for example, idle rising by 300 of 400
            // total ticks gives 25%.
            long idle = second[0] - first[0];
            long total = second[1] - first[1];
            // With no ticks between the two reads the share is undefined, so the sentinel is
            // returned instead of dividing by zero.
            return total <= 0L ? TUException.getDefaultValue() : 100.0 * (total - idle) / total;
        } catch (Exception e) {
            return TUException.getDefaultValue();
        }
    }

    private static long[] readCpuTimes() throws Exception {
        RandomAccessFile file = new RandomAccessFile("/proc/stat", "r");
        try {
            String[] parts = file.readLine().trim().split("\\s+");
            long total = 0L;
            // Index 0 is the "cpu" label, so counting starts at 1.
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            return new long[]{Long.parseLong(parts[4]), total};
        } finally {
            file.close();
        }
    }

    static Bundle getMemoryInfo(Context context) {
        Bundle bundle = new Bundle();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, both values stay 0.
        if (am != null) {
            am.getMemoryInfo(info);
        }
        bundle.putLong("MEMORY_TOTAL", info.totalMem);
        bundle.putLong("MEMORY_FREE", info.availMem);
        return bundle;
    }

    static Bundle getDiskInfo(Context context) {
        Bundle bundle = new Bundle();
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        bundle.putLong("DISK_TOTAL", stat.getTotalBytes());
        bundle.putLong("DISK_FREE", stat.getAvailableBytes());
        return bundle;
    }
}
