package com.zenrelix.callbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Small helpers shared by the screens and services.
 */
public class Util {

    /** Whether Wi-Fi is switched on and the active network is a connected Wi-Fi one. */
    public static boolean checkWifiOnAndConnected() {
        // The application instance is used, so callers need no context.
        Context context = CallRecorderApp.getInstance();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Wi-Fi switched on while mobile data is the active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static float dipToPixels(float dipValue, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /** A time in milliseconds as "mm:ss", or "hh:mm:ss" from one hour on. */
    public static String getDurationString(int millis) {
        // Milliseconds are truncated to whole seconds: 1999 gives "00:01".
        return getDurationStringFromSecond(millis / 1000);
    }

    /** A time in seconds as "mm:ss", or "hh:mm:ss" from one hour on: 125 gives "02:05". */
    public static String getDurationStringFromSecond(int seconds) {
        int hours = seconds / 3600;
        // Minutes are taken within the hour, so they stay in 0..59 once hours are shown.
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /** A byte count as text: SI units (kB = 1000) when si, else binary (KiB = 1024). */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the power of the unit that fits, and exp - 1 picks the prefix. For example, 1536
        // bytes in binary gives exp 1, "1.5 KiB". A long never goes past exa.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
