package com.pritavex.sdk.framework;

import android.content.Context;

/** Builds the collection settings from AutomationConfiguration's stored values. */
class SdkConfigFactory {
    static final String locationIntervalKey = ConfigKeys.locationThroughputDeltaKey;

    static SdkProbe create(Context context) {
        // Values are copied once; later changes to the configuration need a new create call.
        SdkProbe probe = new SdkProbe();
        probe.passiveMode = AutomationConfiguration.isPassiveModeEnabled();
        probe.verboseLogging = AutomationConfiguration.isExportingLogsWithData();
        probe.dscEnabled = AutomationConfiguration.isDynamicConfigurationEnabled();
        probe.wifiScanEnabled = AutomationConfiguration.isCollectingWifiScans();
        probe.exportEnabled = AutomationConfiguration.isPeriodicExportEnabled();
        probe.throughputTimerEnabled = AutomationConfiguration.isPeriodicThroughputTestEnabled();
        probe.serverResponseTimerEnabled = AutomationConfiguration.isPeriodicServerResponseTestEnabled();
        probe.wifiThroughputEnabled = AutomationConfiguration.isThroughputOverWifiEnabled();
        probe.wifiServerResponseEnabled = AutomationConfiguration.isServerResponseTestOverWifiEnabled();
        probe.mobileThroughputEnabled = AutomationConfiguration.isThroughputOverCellularEnabled();
        probe.mobileServerResponseEnabled = AutomationConfiguration.isServerResponseTestOverCellularEnabled();
        probe.mobileTestOnConnectionChange = AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled();
        probe.mobileTestOnLocationChange = AutomationConfiguration.isQoSTestOnLocationChange();
        probe.wifiExportAllowed = AutomationConfiguration.isExportingOnWifi();
        probe.mobileExportAllowed = AutomationConfiguration.isExportingOnCellular();
        probe.exportIntervalMinutes = AutomationConfiguration.getPeriodicExportTimerFrequency();
        // Retries come at most hourly: a 240-minute export interval retries every 60 minutes, a
        // 30-minute one every 30.
        probe.exportRetryMinutes = Math.min(60, probe.exportIntervalMinutes);
        probe.throughputInterval = AutomationConfiguration.getPeriodicThroughputFrequency();
        probe.serverResponseInterval = AutomationConfiguration.getServerResponseTestFrequency();
        // Unlike the other values, this one comes from PreferenceStore, with 300 used when nothing
        // is stored.
        probe.locationInterval = PreferenceStore.getIntPreference(context, locationIntervalKey, 300);
        return probe;
    }
}
