package com.pritavex.sdk.framework;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Settings of the configuration service itself. The address of the configuration server is the
 * SdkPrefs setting "DSCBaseUrl"; the location filters and the others come from the
 * "SDKConfiguration" entry of the last downloaded configuration.
 */
class UpdaterProvider {
    static final String baseUrlPref = "DSCBaseUrl";

    /**
     * Each call reads the stored configuration again. Settings made before a new download keep the
     * old values.
     */
    static SdkConfig2 getUpdater(Context context) {
        return new StoredSettings(context);
    }

    private static final class StoredSettings implements SdkConfig2 {
        private final Context context;
        private final JSONObject values;

        StoredSettings(Context context) {
            this.context = context;
            JSONObject parsed;
            try {
                parsed = new JSONObject(new ConfigStore(context).getValue("SDKConfiguration"));
            } catch (Exception e) {
                // A missing or unparsable entry leaves an empty object, so every getter returns
                // its default.
                parsed = new JSONObject();
            }
            values = parsed;
        }

        @Override public String getApiKey() { return values.optString("apiKey", ""); }

        @Override public String getSecret() { return values.optString("secret", ""); }

        @Override public String getHost() { return values.optString("host", ""); }

        @Override public String getUserAgent() { return values.optString("userAgent", "TNAT-SDK"); }

        /**
         * Defaults to SdkConfig's timeout in seconds.
         */
        @Override public long getConnectTimeout() { return values.optLong("connectTimeout", SdkConfig.getTimeoutSeconds()); }

        @Override public int getRetryCount() { return values.optInt("retryCount", 3); }

        @Override public String getBaseUrl() {
            String url = SdkPrefs.getPreference(context, baseUrlPref);
            // A missing preference gives "" and never null.
            return url == null ? "" : url;
        }

        @Override public String getRegion() { return values.optString("region", ""); }

        @Override public boolean isEnabled() { return values.optBoolean("enabled", true); }

        @Override public boolean isDebug() { return values.optBoolean("debug", false); }

        @Override public boolean isSecure() { return values.optBoolean("secure", true); }

        /** Minutes between refreshes of the device id. */
        @Override public long getSampleInterval() { return values.optLong("refreshPeriod", SdkPrefs.getRefreshPeriodMinutes()); }

        @Override public boolean isCollectionAllowed() { return values.optBoolean("collectionAllowed", true); }

        /** Where device identifiers may be recorded; nowhere unless configured. */
        @Override public ArrayList<Double[]> getPrimaryPoints() throws JSONException {
            JSONArray points = values.optJSONArray("firstLocationFilter");
            // A missing filter parses as an empty list, which means nowhere.
            return SdkUtilityFunctions.parseLocationFilter(points == null ? new JSONArray() : points);
        }

        /** Where the SDK may run; everywhere unless configured. */
        @Override public ArrayList<Double[]> getSecondaryPoints() throws JSONException {
            JSONArray points = values.optJSONArray("secondLocationFilter");
            // A missing filter returns the shared default list object itself, so callers must not
            // change it.
            return points == null ? BroadcastKeys.defaultLocationFilter
                    : SdkUtilityFunctions.parseLocationFilter(points);
        }

        /**
         * 0 when not configured.
         */
        @Override public int getMaxRecords() { return values.optInt("maxRecords", 0); }

        /**
         * Defaults to the WARNING level.
         */
        @Override public int getLogLevel() { return values.optInt("logLevel", LogLevel.WARNING.code); }
    }
}
