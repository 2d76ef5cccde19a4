/*
 * Holds the text keys under which configuration values are stored and looked up, as string
 * constants in one class with no behavior. Each constant is only a name; the values, their types
 * and their defaults live wherever the keys are used. Most keys are grouped by prefix into
 * automation, location, system and SDK sections, and a few are short bare names. A lookup matches
 * a key only when its text is identical, so changing any string here, including its dots,
 * parentheses or case, leaves values stored under the old text unreachable.
 */
package com.pritavex.sdk.framework;

/**
 * The ConfigKeys is a way for the SDK to collect all the keys that end up in the configuration file in one place. 
 *
 */
class ConfigKeys {
    //Automation Config 
    static final String consentGivenKey = "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven";
    /**
     * These keys pair a frequency key with an enabled key for the same periodic job; the two are
     * separate entries and are set independently.
     */
    static final String periodicThroughputFrequencyKey = "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()";
    static final String periodicThroughputEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()";
    static final String serverResponseTestFrequencyKey = "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()";
    static final String periodicServerResponseEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()";
    static final String dynamicConfigurationEnabledKey = "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()";
    static final String periodicExportTimerFrequencyKey = "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()";
    static final String periodicExportEnabledKey = "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()";
    static final String exportingOnCellularKey = "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()";
    static final String exportingOnWifiKey = "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()";
    /**
     * Cellular and Wi-Fi permissions are separate keys for each test type, so each network type is
     * configured on its own.
     */
    static final String serverResponseOverCellularKey = "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()";
    static final String serverResponseOverWifiKey = "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()";
    static final String throughputOverWifiKey = "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()";
    static final String throughputOverCellularKey = "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()";
    /**
     * The throughput timeouts use the TTQoSSDK prefix, like the SDK configuration keys further
     * down, not the automation prefix of their neighbours; the prefix is part of the key text and
     * must be kept as written.
     */
    static final String throughputDownloadTimeoutKey = "TTQoSSDK.getThroughputTestDownloadTimeOut()";
    static final String throughputUploadTimeoutKey = "TTQoSSDK.getThroughputTestUploadTimeOut()";
    /**
     * These four keys have no prefix and are matched by their bare names.
     */
    static final String serverResponseUrlKey = "ServerResponseURL";
    static final String uploadUrlKey = "UploadURL";
    static final String downloadUrlKey = "DownloadURL";
    static final String qtServersKey = "QTServers";
    static final String dynamicTestStringKey = "TNAT_SDK_SystemConfiguration.getDynamicTestString";
    static final String exportingLogsWithDataKey = "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()";

    /**
     * Filter keys; each getter-style name is only key text and is never called as a method.
     */
    static final String ssidTestFilterKey = "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()";
    static final String mccMncTestFilterKey = "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()";
    static final String mccCountryTestFilterKey = "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()";
    static final String locationFilterKey = "TNAT_SDK_AutomationConfiguration.getLocationFilter()";

    /**
     * Some keys are protected rather than package-private; since the class itself is
     * package-private, both kinds are reachable from this package.
     */
    protected static final String qosOnConnectivityChangeKey = "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()";
    protected static final String qosOnLocationChangeKey = "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()";

    static final String passiveModeEnabledKey = "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()";
    static final String collectingWifiScansKey = "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()";

    /**
     * Minimum deltas for passive, response and throughput tests are three separate keys.
     */
    static final String minPassiveTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()";
    static final String minResponseTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()";
    static final String minThroughputTestDeltaKey = "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()";

    //Location Configuration Keys
    static final String locationUpdateDistanceKey = "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()";
    protected static final String locationUpdateTimeKey = "TNAT_SDK_LocationConfiguration.getLocationUpdateTime()";
    protected static final String locationPassiveUpdateTimeKey = "TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime";
    /**
     * A short bare name among prefixed neighbours; like every key it is matched exactly as
     * written.
     */
    protected static final String locationKey = "l3";
    static final String locationTypeKey = "TNAT_SDK_LocationConfiguration.getLocationType()";
    static final String locationServerResponseDeltaKey = "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()";
    static final String locationThroughputDeltaKey = "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()";

    //SystemConfig
    static final String softFileSizeLimitKey = "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()";
    static final String hardFileSizeLimitKey = "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()";

    //SDK Configuration
    static final String throughputTestSizeKey = "TTQoSSDK.getThroughputTestSize()";
    static final String serverResponsePacketCountKey = "TTQoSSDK.getNumberOfServerResponseTestPackets()";
    static final String serverResponsePacketSizeKey = "TTQoSSDK.getServerResponseTestPacketSize()";
    static final String serverResponseTimeoutKey = "TTQoSSDK.getServerResponseTestTimeOut()";
    static final String serverResponseDelayKey = "TTQoSSDK.getServerResponseTestDelayBetweenPackets()";
}
