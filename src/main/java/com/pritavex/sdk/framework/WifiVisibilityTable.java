/*
 * Turns one Wi-Fi scan observation into a ContentValues row for the visibility table, using seven
 * fixed column names.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;

class WifiVisibilityTable {

    static final String wifiTable = DatabaseTables.wifiVisibilityTable;
    static final String tableName = "TNAT_DBTABLE_WifiVisibility";

    // define columns in visibility table
    private static final String timestampColumn = "TIMESTAMP";
    private static final String bssidColumn = "BSSID";
    private static final String ssidColumn = "SSID";
    private static final String rssiColumn = "RSSI";
    private static final String frequencyColumn = "FREQUENCY";
    private static final String locationColumn = "LOCATION";
    private static final String capabilitiesColumn = "CAPABILITIES";

    /**
     * The column constants are private, so this method is the way this class exposes to build a
     * row. timestamp is stored as a long, rssi and frequency as ints, and bssid, ssid, location
     * and capabilities as strings.
     */
    static ContentValues buildValues(long timestamp, String bssid, String ssid, int rssi,
                                     int frequency, String location, String capabilities) {
        ContentValues cv = new ContentValues();
        cv.put(timestampColumn, timestamp);
        cv.put(bssidColumn, bssid);
        cv.put(ssidColumn, ssid);
        cv.put(rssiColumn, rssi);
        cv.put(frequencyColumn, frequency);
        cv.put(locationColumn, location);
        cv.put(capabilitiesColumn, capabilities);
        return cv;
    }

}
