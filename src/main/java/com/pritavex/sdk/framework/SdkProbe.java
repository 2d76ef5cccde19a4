package com.pritavex.sdk.framework;

/**
 * The running settings of data collection, read once from the stored configuration by
 * SdkConfigFactory (intervals of the tests in seconds, of exports in minutes).
 */
class SdkProbe {
    boolean passiveMode;
    boolean verboseLogging;
    boolean dscEnabled;
    boolean wifiScanEnabled;
    boolean exportEnabled;
    boolean throughputTimerEnabled;
    boolean serverResponseTimerEnabled;
    boolean wifiThroughputEnabled;
    boolean wifiServerResponseEnabled;
    boolean mobileThroughputEnabled;
    boolean mobileServerResponseEnabled;
    boolean mobileTestOnConnectionChange;
    boolean mobileTestOnLocationChange;
    boolean wifiExportAllowed;
    boolean mobileExportAllowed;
    int exportIntervalMinutes;
    /**
     * Set no higher than 60 or exportIntervalMinutes.
     */
    int exportRetryMinutes;
    int throughputInterval;
    int serverResponseInterval;
    int locationInterval;

    /** Location comes from the fused location provider of Google Play services. */
    boolean usesGoogleServices() {
        // Always true in this class.
        return true;
    }
}
