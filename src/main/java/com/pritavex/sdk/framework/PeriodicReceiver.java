package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Receives Wi-Fi scan results and queues them for the Wi-Fi visibility table. */
class PeriodicReceiver extends BroadcastReceiver {
    private final long createdAt;

    PeriodicReceiver(long createdAt) {
        // Broadcasts received before this time are ignored.
        this.createdAt = createdAt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The application context is used for WifiManager rather than the receiver's context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wm == null ? null : wm.getScanResults();
            // Missing or empty results, and broadcasts before createdAt, queue nothing.
            if (results == null || results.isEmpty() || System.currentTimeMillis() < createdAt) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("Function", "ScanResultReceiver");
            // Copied into an ArrayList because the Bundle needs one.
            args.putParcelableArrayList("ScanResults", new ArrayList<ScanResult>(results));
            args.putString("Location", FeatureFlags.getLocationString());
            // The timestamp is rounded to seconds.
            args.putLong("TimeStamp", SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis()));
            InsertDataHelper.executeInBackground(new DbInsertRunnable(args));
        } catch (Exception e) {
            // Failures are logged and never thrown out of onReceive.
            QuotaLogger.logError("TNAT_SDK_ScanReceiver", "Could not queue scan results", e);
        }
    }
}
