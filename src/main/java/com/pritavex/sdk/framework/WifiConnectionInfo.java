package com.pritavex.sdk.framework;

import android.content.Context;

/** The Wi-Fi link at a moment: network names, signal and the time it was read. */
class WifiConnectionInfo extends MeasurementBase {
    private String ssid = String.valueOf(TUException.getUnavailableValue());
    private String bssid = String.valueOf(TUException.getUnavailableValue());
    private int rssi = TUException.getUnavailableValue();
    private long startTime = TUException.getUnsetValue();
    private long endTime = TUException.getUnsetValue();

    /** With tracked false (Wi-Fi details not readable) only the time and type are kept. */
    WifiConnectionInfo(Context context, long timestamp, boolean tracked, NetworkType2 type) {
        super(timestamp, type);
        if (!tracked) {
            return;
        }
        String readSsid = CellInfoUtils.getSsid(context);
        String readBssid = CellInfoUtils.getBssid(context);
        if (!readSsid.equals(String.valueOf(TUException.getIntError()))) {
            ssid = readSsid;
        }
        if (!readBssid.equals(String.valueOf(TUException.getIntError()))) {
            bssid = readBssid;
        }
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.getConnectionInfo() != null) {
            rssi = wm.getConnectionInfo().getRssi();
        }
        startTime = timestamp;
    }

    String getSsid() { return ssid; }

    String getBssid() { return bssid; }

    int getRssi() { return rssi; }

    long getStartTime() { return startTime; }

    long getEndTime() { return endTime; }
}
