// Stand-in for the P3 network-insight SDK (com.jalralin.InsightCore, not served by Maven Central):
// keeps its init state, a device GUID and its service switches; it measures nothing.
package com.jalralin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class InsightCore {

    private static SharedPreferences prefs;

    private InsightCore() {
    }

    /** Starts the SDK with the app's licence bytes; an empty licence leaves it off. */
    public static synchronized void init(Context context, byte[] licence) {
        if (licence == null || licence.length == 0) {
            return;
        }
        prefs = context.getSharedPreferences("insightcore", Context.MODE_PRIVATE);
        if (prefs.getString("guid", null) == null) {
            prefs.edit().putString("guid", UUID.randomUUID().toString()).apply();
        }
    }

    public static synchronized boolean isInitialized() {
        return prefs != null;
    }

    public static synchronized String getGUID() {
        return prefs == null ? null : prefs.getString("guid", null);
    }

    private static synchronized boolean get(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }

    private static synchronized void set(String key, boolean on) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, on).apply();
        }
    }

    public static boolean getConnectivityTestEnabled() {
        return get("connectivityTest");
    }

    public static void setConnectivityTestEnabled(boolean on) {
        set("connectivityTest", on);
    }

    public static boolean getCoverageMapperServiceEnabled() {
        return get("coverageMapper");
    }

    public static void setCoverageMapperServiceEnabled(boolean on) {
        set("coverageMapper", on);
    }

    public static boolean getVoiceServiceEnabled() {
        return get("voice");
    }

    public static void setVoiceServiceEnabled(boolean on) {
        set("voice", on);
    }

    public static boolean getAppUsageServiceEnabled() {
        return get("appUsage");
    }

    public static void setAppUsageServiceEnabled(boolean on) {
        set("appUsage", on);
    }

    public static boolean getTrafficAnalyzerEnabled() {
        return get("trafficAnalyzer");
    }

    public static void setTrafficAnalyzerEnabled(boolean on) {
        set("trafficAnalyzer", on);
    }
}
