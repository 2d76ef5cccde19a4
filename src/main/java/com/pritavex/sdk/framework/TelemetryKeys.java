/*
 * Holds the fixed string keys that tag SDK values, grouped by topic. The topics are radio signal
 * measurements, cell and Wi-Fi connection details, export status, connectivity, battery and
 * location events, deployment-key validation, alternate-SDK uninstall messages and database
 * auto-repair. Each key is a private constant or a literal exposed through a static accessor, so
 * callers share a single spelling per key. Most keys carry a "TU: " prefix; the three auto-repair
 * keys do not. The class holds no state beyond these constants.
 */
package com.pritavex.sdk.framework;

class TelemetryKeys {

    /**
     * Each signal-measurement key is returned unchanged by its getter further down.
     */
    private static final String rsrpKey = "TU: RSRP";
    private static final String rsrqKey = "TU: RSRQ";
    private static final String rssnrKey = "TU: RSSNR";
    private static final String cqiKey = "TU: CQI";
    private static final String timingAdvanceKey = "TU: TA";
    private static final String ecioKey = "TU: ECIO";
    private static final String linkSpeedKey = "TU: LINK_SPEED";
    private static final String rssiKey = "TU: RSSI";
    private static final String evdoSnrKey = "TU: EVDO_SNR";
    private static final String asuKey = "TU: ASU";
    private static final String gsmBerKey = "TU: GSM_BER";
    private static final String sigLevelKey = "TU: SIG_LEVEL";
    /**
     * Export-status keys; getDatabaseLimitReachedKey and the getExport* getters return them.
     */
    private static final String databaseLimitReachedKey = "TU: Database_Limit_Reached";
    private static final String softOrHardKey = "TU: SOFTorHARD";
    private static final String exportSuccessKey = "TU: EXPORT_SUCCESS";
    private static final String exportFromStartKey = "TU: EXPORT_FROM_START";
    private static final String exportDbEmptyKey = "TU: EXPORT_DB_EMPTY";
    private static final String exportCompleteKey = "TU: EXPORT_COMPLETE";
    /**
     * Connectivity keys cover the change event, the connection type and the time of the change.
     */
    private static final String connectivityChangeKey = "TU: CONNECTIVITY_CHANGE";
    private static final String connectivityTypeKey = "TU: CONNECTIVITY_TYPE";
    private static final String connectivityTimeKey = "TU: CONNECTIVITY_TIME";
    private static final String batteryChangeKey = "TU: BATTERY_CHANGE";
    private static final String batteryLevelKey = "TU: BATTERY_LEVEL";
    private static final String locationChangeKey = "TU: LOCATION_CHANGE";
    private static final String locationServiceConnectedKey = "TU: LOCATION_SERVICE_CONNECTED";
    private static final String locationChangeExtraKey = "TU: LOCATION_CHANGE_EXTRA1";
    private static final String dkValidationCompleteKey = "TU: DK_VALIDATION_COMPLETE";
    private static final String dkValidationSuccessfulKey = "TU: DK_VALIDATION_SUCCESSFUL";
    private static final String deploymentKeyCallbackKey = "TU: DEPLOYMENT_KEY_CALLBACK_RECEIVED";
    private static final String deploymentKeySuccessKey = "TU: DEPLOYMENT_KEY_SUCCESS";
    private static final String populatorRequestIdKey = "TU: POPULATOR_REQUEST_ID";
    private static final String uninstallRequestKey = "TU: UNINSTALL_ALTERNATE_SDK_REQUEST";
    private static final String uninstallResponseKey = "TU: UNINSTALL_ALTERNATE_SDK_RESPONSE";
    private static final String uninstallKeyKey = "TU: UNINSTALL_ALTERNATE_SDK_KEY";
    private static final String uninstallReferrerKey = "TU: UNINSTALL_ALTERNATE_SDK_REFERRER";
    private static final String uninstallIsDkKey = "TU: UNINSTALL_ALTERNATE_SDK_IS_DK";
    private static final String uninstallPackageKey = "TU: UNINSTALL_ALTERNATE_SDK_PACKAGE";
    /**
     * These three keys lack the "TU: " prefix used everywhere else in the class.
     */
    private static final String autoRepairActionKey = "AUTO_REPAIR_DB_ACTION";
    private static final String autoRepairSuccessExtraKey = "AUTO_REPAIR_DB_SUCCESS_EXTRA";
    private static final String autoRepairTsExtraKey = "AUTO_REPAIR_DB_TS_EXTRA";

    /**
     * Returns a literal equal to autoRepairActionKey rather than the field. Editing the field
     * alone therefore leaves this key unchanged. The same holds for the other auto-repair getters.
     */
    protected static String getAutoRepairActionKey() {
        return "AUTO_REPAIR_DB_ACTION";
    }

    protected static String getAutoRepairSuccessExtraKey() {
        return "AUTO_REPAIR_DB_SUCCESS_EXTRA";
    }

    protected static String getAutoRepairTsExtraKey() {
        return "AUTO_REPAIR_DB_TS_EXTRA";
    }

    /**
     * The uninstall getters also return literals matching the uninstall* fields, so a change must
     * be made in both places.
     */
    protected static String getUninstallRequestKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_REQUEST";
    }

    protected static String getUninstallKeyKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_KEY";
    }

    protected static String getUninstallReferrerKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_REFERRER";
    }

    protected static String getUninstallIsDkKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_IS_DK";
    }

    protected static String getUninstallPackageKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_PACKAGE";
    }

    protected static String getUninstallResponseKey() {
        return "TU: UNINSTALL_ALTERNATE_SDK_RESPONSE";
    }

    /**
     * From here the getters return their private fields, so each field is the single source of its
     * key.
     */
    protected static String getPopulatorRequestIdKey() { return populatorRequestIdKey; }

    protected static String getDkValidationSuccessfulKey() {
        return dkValidationSuccessfulKey;
    }

    protected static String getDkValidationCompleteKey() {
        return dkValidationCompleteKey;
    }

    protected static String getDeploymentKeyCallbackKey() {
        return deploymentKeyCallbackKey;
    }

    protected static String getDeploymentKeySuccessKey() {
        return deploymentKeySuccessKey;
    }

    /**
     * Location keys include a separate extra key, "TU: LOCATION_CHANGE_EXTRA1", alongside the
     * change event key.
     */
    protected static String getLocationChangeKey() {
        return locationChangeKey;
    }

    protected static String getLocationChangeExtraKey() {
        return locationChangeExtraKey;
    }

    protected static String getLocationServiceConnectedKey() {
        return locationServiceConnectedKey;
    }

    /**
     * Battery keys pair the change event with the battery level.
     */
    protected static String getBatteryChangeKey() {
        return batteryChangeKey;
    }

    protected static String getBatteryLevelKey() {
        return batteryLevelKey;
    }

    protected static String getLinkSpeedKey() {
        return linkSpeedKey;
    }

    protected static String getRssiKey() {
        return rssiKey;
    }

    /**
     * The LTE and other radio getters that follow each return their matching constant from the top
     * of the class.
     */
    protected static String getRsrpKey() { return rsrpKey; }

    // define key for lte rsrq telemetry
    protected static String getRsrqKey() { return rsrqKey; }

    // define key for lte rssnr telemetry
    protected static String getRssnrKey() { return rssnrKey; }

    // define key for lte cqi telemetry
    protected static String getCqiKey() { return cqiKey; }

    // define key for Timing Advance
    protected static String getTimingAdvanceKey() { return timingAdvanceKey; }

    // define key for ECIO
    protected static String getEcioKey() { return ecioKey; }

    //define key for evdo signal to noise ratio
    protected static String getEvdoSnrKey() { return evdoSnrKey; }

    //define key for gsm_ber
    protected static String getGsmBerKey() { return gsmBerKey; }

    // define key for asu
    protected static String getAsuKey() { return asuKey; }

    // define key for signal level telemetry
    protected static String getSigLevelKey() { return sigLevelKey; }

    /**
     * Declared here beside their getters rather than with the constants at the top; each getter
     * returns its field unchanged.
     */
    private static final String sigRawKey = "TU: SIG_RAW";
    private static final String currentLocationKey = "TU: CURRENT_LOCATION";
    protected static String getSigRawKey() { return sigRawKey; }
    protected static String getCurrentLocationKey() { return currentLocationKey; }

    // define keys for export
    protected static String getDatabaseLimitReachedKey() { return databaseLimitReachedKey; }

    /**
     * "TU: SOFTorHARD" keeps its mixed case, and string keys are case-sensitive, so lookups must
     * match this exact spelling.
     */
    protected static String getSoftOrHardKey() { return softOrHardKey; }

    /**
     * The export keys share the "TU: EXPORT_" stem; only the suffix tells success, from-start,
     * empty-database and completion apart.
     */
    protected static String getExportSuccessKey() { return exportSuccessKey; }

    protected static String getExportFromStartKey() { return exportFromStartKey; }

    protected static String getExportDbEmptyKey() { return exportDbEmptyKey; }

    protected static String getExportCompleteKey() { return exportCompleteKey; }

    //define key for connectivity event change telemetry
    protected static String getConnectivityChangeKey() {return connectivityChangeKey; }

    //define key for connectivity type
    protected static String getConnectivityTypeKey() {return connectivityTypeKey;}

    //define key for the time that the connectivity change occurred.
    protected static String getConnectivityTimeKey() {return connectivityTimeKey;}

    // keys for connection details
    private static final String authenticationTimeKey = "TU: getAuthenticationTime";
    /**
     * Most connection-detail keys are spelled like getter names, such as "TU: getBSIC", but psc
     * and band use lowercase "TU: psc" and "TU: band". Callers should use the accessors rather
     * than build key strings from a pattern.
     */
    private static final String bsicKey = "TU: getBSIC";
    private static final String pscKey = "TU: psc";
    private static final String bandKey = "TU: band";
    private static final String bssidKey = "TU: getBSSID";
    private static final String dhcpResponseTimeKey = "TU: getDHCPResponseTime";
    private static final String lacKey = "TU: getLAC";
    private static final String cidKey = "TU: getCID";
    private static final String mncKey = "TU: getMNC";
    private static final String mccKey = "TU: getMCC";
    private static final String mobileChannelKey = "TU: getMobileChannel";
    private static final String pciKey = "TU: getPCI";
    private static final String ssidKey = "TU: getSSID";
    private static final String techKey = "TU: getTECH";
    private static final String timezoneKey = "TU: getTZONE";
    private static final String wifiFreqKey = "TU: getWifiFreq";
    private static final String serviceProviderKey = "TU: getServiceProvider";

    // keys of the serving-cell values in a test record
    protected static String earfcnKey() { return "TU: EARFCN"; }
    /**
     * These serving-cell accessors and appConfigKey have no backing field and no get prefix; each
     * returns its literal directly.
     */
    protected static String tacKey() { return "TU: TAC"; }
    protected static String ciKey() { return "TU: CI"; }
    protected static String bandwidthKey() { return "TU: BANDWIDTH"; }
    protected static String cellIdentityKey() { return "TU: CELL_IDENTITY"; }

    // key of the AppConfig in the deployment key check result
    protected static String appConfigKey() { return "TU: APP_CONFIG"; }

    /**
     * Each accessor from here to the end of the class returns one of the connection-detail
     * constants above unchanged.
     */
    protected static String getAuthenticationTimeKey() { return authenticationTimeKey; }
    protected static String getBsicKey() { return bsicKey; }
    protected static String getPscKey() { return pscKey; }
    protected static String getBandKey() { return bandKey; }
    protected static String getBssidKey() { return bssidKey; }
    protected static String getDhcpResponseTimeKey() { return dhcpResponseTimeKey; }
    protected static String getLacKey() { return lacKey; }
    protected static String getCidKey() { return cidKey; }
    protected static String getMncKey() { return mncKey; }
    protected static String getMccKey() { return mccKey; }
    protected static String getMobileChannelKey() { return mobileChannelKey; }
    protected static String getPciKey() { return pciKey; }
    protected static String getSsidKey() { return ssidKey; }
    protected static String getTechKey() { return techKey; }
    protected static String getTimezoneKey() { return timezoneKey; }
    protected static String getWifiFreqKey() { return wifiFreqKey; }
    protected static String getServiceProviderKey() { return serviceProviderKey; }
}
