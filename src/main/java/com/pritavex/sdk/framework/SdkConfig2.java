/*
 * Read-only view of SDK settings: key and secret, host and URL values, timeouts and retries,
 * flags, sampling interval, record and log limits. It also exposes two point lists whose getters
 * may throw JSONException.
 */
package com.pritavex.sdk.framework;

import java.util.ArrayList;

import org.json.JSONException;

interface SdkConfig2 {
    String getApiKey();

    String getSecret();

    String getHost();

    String getUserAgent();

    long getConnectTimeout();

    int getRetryCount();

    String getBaseUrl();

    String getRegion();

    boolean isEnabled();

    boolean isDebug();

    boolean isSecure();

    long getSampleInterval();

    boolean isCollectionAllowed();

    ArrayList<Double[]> getPrimaryPoints() throws JSONException;

    ArrayList<Double[]> getSecondaryPoints() throws JSONException;

    int getMaxRecords();
    
    int getLogLevel();
}
