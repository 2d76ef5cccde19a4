package com.pritavex.sdk.framework;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configured QoS test: an entry of the downloaded test list (QoSPreferences' full config),
 * read by field name, or the server response test built from TestConfigStore. Values are text.
 */
class NetworkSample {
    private final JSONObject fields;

    NetworkSample(JSONObject fields) {
        // Must be non-null, since every getter reads from it.
        this.fields = fields;
    }

    private String get(String name) {
        // A missing field reads as "", never null; callers parse numbers themselves.
        return fields.optString(name, "");
    }

    String getKey() { return get("key"); }

    String getTestKey() { return get("testKey"); }

    String getTestType() { return get("testType"); }

    String getServerId() { return get("serverId"); }

    String getNetworkType() { return get("networkType"); }

    String getDownloadTimeout() { return get("downloadTimeout"); }

    String getUploadTimeout() { return get("uploadTimeout"); }

    String getPacketCount() { return get("packetCount"); }

    String getPacketGap() { return get("packetGap"); }

    String getPacketSize() { return get("packetSize"); }

    String getResponseTimeout() { return get("responseTimeout"); }

    String getPrimaryPort() { return get("primaryPort"); }

    String getSecondaryPort() { return get("secondaryPort"); }

    String getThreshold() { return get("threshold"); }

    String getSsidFilter() { return get("ssidFilter"); }

    String getShortOperatorFilter() { return get("shortOperatorFilter"); }

    String getFullOperatorFilter() { return get("fullOperatorFilter"); }

    /** Boxes [min lat, min lon, max lat, max lon]; empty when the test has none. */
    JSONArray getLocationFilter() {
        // A missing or non-array field gives a fresh empty array, never null.
        JSONArray filter = fields.optJSONArray("locationFilter");
        return filter == null ? new JSONArray() : filter;
    }

    /** Quota of the test in bytes per period; 0 means none. */
    long getLimit() {
        // A missing or non-numeric field gives 0; numeric text such as "5000" is read as 5000.
        return fields.optLong("limit", 0L);
    }
}
