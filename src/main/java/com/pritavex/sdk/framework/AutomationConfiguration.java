package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * Every setting lives in PreferenceStore under a fixed key string. Each getter supplies its own
 * default, which applies until the matching setter has written a value. Renaming a key orphans the
 * values already stored under the old key, so both the setter and the getter of a pair must use
 * exactly the same string.
 */
class AutomationConfiguration {

	/**
	 * Used to set if the SDK will perform throughput tests at any point during
	 * data collection.
	 * 
	 * @param enabled
	 *            the boolean value for whether throughput tests will be
	 *            performed.
	 */
	static void setPeriodicThroughputTestEnabled(boolean enabled) {
		// The key is spelled as the getter's signature. isPeriodicThroughputTestEnabled reads the
		// same string, so the two must change together.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()",
						enabled);
	}

	/**
	 * Checks if throughput tests will be performed as part of the data
	 * collection. Enabled by default.
	 * 
	 * @return the boolean value for whether throughput tests will be performed.
	 */
	static boolean isPeriodicThroughputTestEnabled() {
		// The default is true, so throughput tests run on a fresh install until this is switched
		// off.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()",
						true);
	}

	/**
	 * Sets how often in seconds throughput tests should be performed if
	 * throughput autorun is enabled.
	 * 
	 * @param frequency
	 *            the frequency in seconds for how often throughput tests should
	 *            be performed.
	 */
	static void setPeriodicThroughputFrequency(int frequency) {
		// The value is stored as given. Nothing here checks that it is positive or within a range.
		PreferenceStore
				.setIntPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()",
						frequency);
	}

	/**
	 * Retrieves how often in seconds throughput tests will be performed if
	 * throughput autorun is enabled.
	 * 
	 * @return the frequency in seconds for how often throughput tests will be
	 *         performed.
	 */
	static int getPeriodicThroughputFrequency() {
		// The default is 300 seconds, which is five minutes. This differs from
		// getDefaultThroughputFrequency, which returns 30, so callers must pick one source
		// deliberately.
		return PreferenceStore
				.getIntPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()",
						300);
	}

	/**
	 * Used to set if the SDK will perform server response tests at any point
	 * during data collection.
	 * 
	 * @param enabled
	 *            the boolean value for whether server response tests will be
	 *            performed.
	 */
	static void setPeriodicServerResponseTestEnabled(boolean enabled) {
		// This shares its key string with isPeriodicServerResponseTestEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()",
						enabled);
	}

	/**
	 * Checks if server response tests will be performed as part of the data
	 * collection. Enabled by default.
	 * 
	 * @return the boolean value for whether server response tests will be
	 *         performed.
	 */
	static boolean isPeriodicServerResponseTestEnabled() {
		// The default is true, so server response tests are on until this is disabled.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()",
						true);
	}

	/**
	 * Sets how often in seconds server response tests should be performed if
	 * server response test autorun is enabled.
	 * 
	 * @param frequency
	 *            the frequency in seconds for how often server response tests
	 *            should be performed.
	 */
	static void setServerResponseTestFrequency(int frequency) {
		// The value is stored unchecked, in seconds.
		PreferenceStore
				.setIntPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()",
						frequency);
	}

	/**
	 * Retrieves how often in seconds server response tests will be performed if
	 * server response test autorun is enabled.
	 * 
	 * @return the frequency in seconds for how often server response tests will
	 *         be performed.
	 */
	static int getServerResponseTestFrequency() {
		// The default is 60 seconds. This differs from getDefaultServerResponseFrequency, which
		// returns 2 * 60 = 120.
		return PreferenceStore
				.getIntPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()",
						60);
	}

	/**
	 * 
	 * @param enabled
	 *            enables or disables periodic exporting.
	 */
	static void setPeriodicExportEnabled(boolean enabled) {
		// This shares its key string with isPeriodicExportEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()",
						enabled);
	}

	/**
	 * 
	 * @return a boolean value for whether periodic exporting is enabled as a
	 *         flag. Will be enabled by default.
	 */
	static boolean isPeriodicExportEnabled() {
		// The default is true, so periodic export is active from the first run.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()",
						true);
	}

	/**
	 * Sets the time interval how often in minutes data exporting should be
	 * performed if autorun is enabled.
	 * 
	 * @param frequency
	 *            the frequency in minutes the SDK should wait between data
	 *            export
	 */
	static void setPeriodicExportTimerFrequency(int frequency) {
		// This interval is in minutes, unlike the test frequencies, which are in seconds.
		PreferenceStore
				.setIntPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()",
						frequency);
	}

	/**
	 * Returns the time interval how often in minutes data export should be
	 * performed if periodic exporting is enabled.
	 * 
	 * @return the frequency in minutes for how often SDK should export
	 *         collected data
	 */
	static int getPeriodicExportTimerFrequency() {
		// The default is 1440 minutes, which is 24 * 60, so one export per day.
		return PreferenceStore.getIntPreference(
				SdkGlobals.getAppContext(),
				"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()",
				1440);
	}

	/**
	 * Set whether the SDK should export on Cellular data.
	 * 
	 * @param enabled
	 *            boolean value dictating whether exports may run on Cellular.
	 */
	static void setExportingOnCellular(boolean enabled) {
		// This shares its key string with isExportingOnCellular.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingOnCellular()",
						enabled);
	}

	/**
	 * Return whether the SDK will export on Cellular data.
	 * 
	 * @return boolean value that informs whether exports may run on Cellular.
	 */
	static boolean isExportingOnCellular() {
		// The default comes from BroadcastKeys rather than a literal here.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingOnCellular()",
						BroadcastKeys.defaultExportingOnCellular);
	}

	/**
	 * Set whether the SDK should export on Wifi data.
	 * 
	 * @param enabled
	 *            boolean value dictating whether exports may run on Wifi.
	 */
	static void setExportingOnWifi(Boolean enabled) {
		// The parameter is a boxed Boolean. A null argument is unboxed when it is passed to
		// setBooleanPreference.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingOnWifi()",
						enabled);
	}

	/**
	 * Return whether the SDK will export on wifi data.
	 * 
	 * @return boolean value that informs whether exports may run on Wifi.
	 */
	static boolean isExportingOnWifi() {
		// The default comes from BroadcastKeys.defaultExportingOnWifi.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingOnWifi()",
						BroadcastKeys.defaultExportingOnWifi);
	}

	/**
	 * Set whether periodic telemetry and quota logs should always be exported.
	 * 
	 * @param enabled
	 *            boolean value that dictates whether periodic telemetry and
	 *            quota logs should be exported, regardless if there if
	 *            throughput and response test data exists.
	 */
	static void setExportingLogsWithData(Boolean enabled) {
		// The parameter is a boxed Boolean, so passing null is unboxed on the way to the store.
		PreferenceStore
				.setBooleanPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()",
						enabled);
	}

	/**
	 * Return whether periodic telemetry and quota information will be exported
	 * even if they was no test data collected.
	 * 
	 * @return boolean value that dictates whether periodic telemetry and quota
	 *         logs should be exported, regardless if there if throughput and
	 *         response test data exists.
	 */
	static boolean isExportingLogsWithData() {
		// The default comes from BroadcastKeys.defaultExportingLogsWithData.
		return PreferenceStore
				.getBooleanPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()",
						BroadcastKeys.defaultExportingLogsWithData);
	}

	/**
	 * Used to retrieve information on whether the collection consent has ever
	 * been given as a preference.
	 * 
	 * @return the stored consent state, UNKNOWN if none was stored.
	 */
	static CollectionConsent getCollectionConsentGiven() {
		// Consent is stored as the enum ordinal. The fallback is UNKNOWN's ordinal, 0, when
		// nothing has been stored yet.
		int ordinal = PreferenceStore.getIntPreference(SdkGlobals
				.getAppContext(),
				"TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven",
				CollectionConsent.UNKNOWN.ordinal());
		// The stored ordinal is used directly as an index. Reordering or removing
		// CollectionConsent constants changes the meaning of values already on disk, and an
		// out-of-range number throws ArrayIndexOutOfBoundsException.
		return CollectionConsent.values()[ordinal];
	}

	/**
	 * Sets whether the collection consent has been given as a preference.
	 * 
	 * @param context
	 *            Application context used to access the preference store.
	 * @param enabled
	 *            true if consent has been given.
	 */
	static CollectionConsent setCollectionConsentGiven(Context context,
			boolean enabled) {
		// Only YES or NO is ever written here. UNKNOWN exists solely as the read default.
		CollectionConsent result;
		if (enabled) {
			result = CollectionConsent.YES;
		} else {
			result = CollectionConsent.NO;
		}
		// This uses the caller's context rather than SdkGlobals.getAppContext(), so it works even
		// before the global context is available.
		PreferenceStore.setIntPreference(context,
				"TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven",
				result.ordinal());
		// The force-report flag is kept equal to the consent value on every call.
		ReportSettings.setForceReport(enabled);
		// The result is returned so the caller can act on the new state without reading it back.
		return result;
	}

	/**
	 * Used to set if the SDK will perform wifi scans.
	 * 
	 * @param enabled
	 *            the boolean value for whether wifi scans will be performed.
	 */
	static void setCollectingWifiScans(boolean enabled) {
		// This shares its key string with isCollectingWifiScans.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()",
						enabled);
	}

	/**
	 * Returns whether the SDK will run wifi scans.
	 * 
	 * @return true if the SDK will run wifi scans.
	 */
	static boolean isCollectingWifiScans() {
		// The default is false, so wifi scanning is off unless it is explicitly enabled.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()",
						false);
	}

	/**
	 * Sets whether the SDK will get dynamic configuration data. Enabling it
	 * triggers a configuration sync.
	 * 
	 * @param enabled
	 *            true if the SDK will get dynamic configuration data.
	 */
	static void setDynamicConfigurationEnabled(boolean enabled) {
		// Setting the current value again is a no-op. This means a repeated enable never triggers
		// a second sync.
		if (isDynamicConfigurationEnabled() == enabled) {
			return;
		}

		if (enabled) {
			// The sync starts before the flag is stored. While it runs,
			// isDynamicConfigurationEnabled still reports false.
			ConfigSync.sync(SdkGlobals.getAppContext(), true,
					false, false);
		}
		// Disabling only stores the flag. No sync is run and nothing is undone.
		storeDynamicConfiguration(enabled);
	}

	/**
	 * Stores the dynamic configuration enabled flag.
	 * 
	 * @param enabled
	 *            true if dynamic configuration is enabled.
	 */
	private static void storeDynamicConfiguration(boolean enabled) {
		// This is kept private so the flag changes only through setDynamicConfigurationEnabled and
		// its sync rule.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
						enabled);
	}

	/**
	 * Returns true if the SDK gets dynamic configuration data.
	 * 
	 * @return true if the SDK will get dynamic configuration data.
	 */
	static boolean isDynamicConfigurationEnabled() {
		// The default comes from BroadcastKeys.defaultDynamicConfigurationEnabled.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()",
						BroadcastKeys.defaultDynamicConfigurationEnabled);
	}

	/**
	 * Used to set if the SDK will collect passive data.
	 * 
	 * @param enabled
	 *            the boolean value for whether passive collection will be
	 *            performed.
	 */
	static void setPassiveModeEnabled(boolean enabled) {
		// This shares its key string with isPassiveModeEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
						enabled);
	}

	/**
	 * Checks if the SDK will collect passive data.
	 * 
	 * @return the boolean value for whether passive data will be collected.
	 */
	static boolean isPassiveModeEnabled() {
		// The default comes from BroadcastKeys.defaultPassiveModeEnabled.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()",
						BroadcastKeys.defaultPassiveModeEnabled);
	}

	/**
	 * Used to set if the SDK will run a QoS test when there is a change of
	 * location
	 * 
	 * @param enabled
	 *            the boolean value for whether a QoS test will be performed on
	 *            a location change
	 */
	static void setQoSTestOnLocationChange(boolean enabled) {
		// This shares its key string with isQoSTestOnLocationChange.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
						enabled);
	}

	/**
	 * Checks if the SDK will run a QoS test when there is a change of location
	 * 
	 * @return the boolean value for whether a QoS test will be performed on a
	 *         location change
	 */
	static boolean isQoSTestOnLocationChange() {
		// The default comes from BroadcastKeys.defaultQoSTestOnLocationChange.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()",
						BroadcastKeys.defaultQoSTestOnLocationChange);
	}

	/**
	 * Used to set if the SDK will run a QoS test when there is a change of
	 * connectivity
	 * 
	 * @param enabled
	 *            the boolean value for whether a QoS test will be performed on
	 *            a connectivity change
	 */
	static void setQoSTestOnConnectivityChangeEnabled(boolean enabled) {
		// This shares its key string with isQoSTestOnConnectivityChangeEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
						enabled);
	}

	/**
	 * Checks if the SDK will run a QoS test when there is change of
	 * connectivity
	 * 
	 * @return the boolean value for whether a QoS test will be performed on a
	 *         connectivity change
	 */
	static boolean isQoSTestOnConnectivityChangeEnabled() {
		// The default is true, so a connectivity change triggers a QoS test until this is
		// disabled.
		return PreferenceStore
				.getBooleanPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()",
						true);
	}

	/**
	 * Used to set if the SDK will perform server response tests over cellular
	 * connections
	 * 
	 * @param enabled
	 *            the boolean value for whether server response tests will be
	 *            performed
	 */
	static void setServerResponseTestOverCellularEnabled(boolean enabled) {
		// This shares its key string with isServerResponseTestOverCellularEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
						enabled);
	}

	/**
	 * Checks if server response tests will be performed over cellular
	 * connections.
	 * 
	 * @return the boolean value for whether server response tests will be
	 *         performed over cellular connections
	 */
	static boolean isServerResponseTestOverCellularEnabled() {
		// The default is true for cellular, whereas the wifi counterpart defaults to false.
		return PreferenceStore
				.getBooleanPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()",
						true);
	}

	/**
	 * Used to set if the SDK will perform throughput tests over cellular
	 * connections
	 * 
	 * @param enabled
	 *            the boolean value for whether throughput tests will be
	 *            performed
	 */
	static void setThroughputOverCellularEnabled(boolean enabled) {
		// This shares its key string with isThroughputOverCellularEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
						enabled);
	}

	/**
	 * Checks if throughput tests will be performed over cellular connections.
	 * 
	 * @return the boolean value for whether throughput tests will be performed
	 *         over cellular connections
	 */
	static boolean isThroughputOverCellularEnabled() {
		// The default is false, so no throughput tests run on cellular unless this is enabled.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()",
						false);
	}

	/**
	 * Used to set if the SDK will perform throughput tests over wifi
	 * connections
	 * 
	 * @param enabled
	 *            the boolean value for whether throughput tests will be
	 *            performed
	 */
	static void setThroughputOverWifiEnabled(boolean enabled) {
		// This shares its key string with isThroughputOverWifiEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
						enabled);
	}

	/**
	 * Checks if throughput tests will be performed over wifi connections.
	 * 
	 * @return the boolean value for whether throughput tests will be performed
	 *         over wifi connections
	 */
	static boolean isThroughputOverWifiEnabled() {
		// The default is false.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()",
						false);
	}

	/**
	 * Used to set if the SDK will perform server response tests over wifi
	 * connections
	 * 
	 * @param enabled
	 *            the boolean value for whether server response tests will be
	 *            performed
	 */
	static void setServerResponseTestOverWifiEnabled(boolean enabled) {
		// This shares its key string with isServerResponseTestOverWifiEnabled.
		PreferenceStore
				.setBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
						enabled);
	}

	/**
	 * Checks if server response tests will be performed over wifi connections.
	 * 
	 * @return the boolean value for whether server response tests will be
	 *         performed over wifi connections
	 */
	static boolean isServerResponseTestOverWifiEnabled() {
		// The default is false, the opposite of the cellular server response default.
		return PreferenceStore
				.getBooleanPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()",
						false);
	}

	/**
	 * Used to set the minimum duration between passive tests.
	 * 
	 * @param delta
	 *            minimum duration between passive tests.
	 */
	static void setMinPassiveTestDelta(long delta) {
		// The value is stored as a long. The unit is whatever the callers use, because nothing
		// here converts it.
		PreferenceStore
				.setLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
						delta);
	}

	/**
	 * Checks the minimum duration between passive tests.
	 * 
	 * @return minimum duration between passive tests.
	 */
	static long getMinPassiveTestDelta() {
		// The default comes from BroadcastKeys.defaultMinPassiveTestDelta.
		return PreferenceStore
				.getLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()",
						BroadcastKeys.defaultMinPassiveTestDelta);
	}

	/**
	 * Used to set the minimum duration between server response tests.
	 * 
	 * @param delta
	 *            minimum duration between server response tests.
	 */
	static void setMinResponseTestDelta(long delta) {
		// The value is stored as a long without any conversion.
		PreferenceStore
				.setLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
						delta);
	}

	/**
	 * Checks the minimum duration between server response tests.
	 * 
	 * @return minimum duration between server response tests.
	 */
	static long getMinResponseTestDelta() {
		// The default comes from BroadcastKeys.defaultMinResponseTestDelta.
		return PreferenceStore
				.getLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()",
						BroadcastKeys.defaultMinResponseTestDelta);
	}

	/**
	 * Used to set the minimum duration between throughput tests.
	 * 
	 * @param delta
	 *            minimum duration between throughput tests.
	 */
	static void setMinThroughputTestDelta(long delta) {
		// The value is stored as a long without any conversion.
		PreferenceStore
				.setLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()",
						delta);
	}

	/**
	 * Checks the minimum duration between throughput tests.
	 * 
	 * @return minimum duration between throughput tests.
	 */
	static long getMinThroughputTestDelta() {
		// The default comes from BroadcastKeys.defaultMinThroughputTestDelta.
		return PreferenceStore
				.getLongPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()",
						BroadcastKeys.defaultMinThroughputTestDelta);
	}

	/**
	 * The SSIDs that should be used to filter test collection.
	 * 
	 * @param ssids
	 *            SSIDs that should be used to filter test results.
	 */
	static void setSSIDTestFilter(ArrayList<String> ssids) {
		// The whole list is replaced under a single key. It is not merged with the list already
		// stored.
		PreferenceStore
				.setStringListPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()",
						ssids);
	}

	/**
	 * The SSIDs that should be used to filter test collection.
	 * 
	 * @return 
	 * The SSIDs that should be used to filter test results.
	 */
	static ArrayList<String> getSSIDTestFilter() {
		// The default list comes from BroadcastKeys.defaultSSIDTestFilter.
		return PreferenceStore
				.getStringListPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()",
						BroadcastKeys.defaultSSIDTestFilter);
	}
	
	/**
	 * The MCCMNC names that should be used to filter test collection.
	 * 
	 * @param mccmnc
	 *            MCCMNC names that should be used to filter test results.
	 */
	static void setMCCMNCTestFilter(ArrayList<String> mccmnc) {
		// The whole list is replaced under a single key.
		PreferenceStore
				.setStringListPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()",
						mccmnc);
	}
	
	/**
	 * Retrieves the MCCMNC names that should be used to filter test collection.
	 * 
	 * @return the MCCMNC names that should be used to filter test results.
	 */
	static ArrayList<String> getMCCMNCTestFilter() {
		// The default comes from BroadcastKeys.defaultMCCMNCTestFilter.
		return PreferenceStore
				.getStringListPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()",
						BroadcastKeys.defaultMCCMNCTestFilter);
	}
	
	/**
	 * The MCC codes that should be used to filter test collection.
	 * 
	 * @param mcc
	 *            MCC codes that should be used to filter test results.
	 */
	static void setMCCCountryTestFilter(ArrayList<String> mcc) {
		// The whole list is replaced under a single key.
		PreferenceStore
				.setStringListPreference(SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()",
						mcc);
	}
	
	/**
	 * Retrieves the MCC codes that should be used to filter test collection.
	 * 
	 * @return the MCC codes that should be used to filter test results.
	 */
	static ArrayList<String> getMCCCountryTestFilter() {
		// The default comes from BroadcastKeys.defaultMCCCountryTestFilter.
		return PreferenceStore
				.getStringListPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()",
						BroadcastKeys.defaultMCCCountryTestFilter);
	}
	
	/**
	 * The locations that should be used to filter test collection.
	 * 
	 * @param location
	 *            locations that should be used to filter.
	 */
	static void setLocationFilter(ArrayList<Double[]> location) {
		// Each Double[] entry is stored through setDoubleArrayListPreference under a single key.
		PreferenceStore
				.setDoubleArrayListPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getLocationFilter()",
						location);
	}
	
	/**
	 * Retrieves the locations that should be used to filter test collection.
	 * 
	 * @return the locations that should be used to filter.
	 */
	static ArrayList<Double[]> getLocationFilter() {
		// The default comes from BroadcastKeys.defaultLocationFilter.
		return PreferenceStore
				.getDoubleArrayListPreference(
						SdkGlobals.getAppContext(),
						"TNAT_SDK_AutomationConfiguration.getLocationFilter()",
						BroadcastKeys.defaultLocationFilter);

	}

	/**
	 * Returns the default offset for the automated timers.
	 * 
	 * @return default value for the server response test and throughput test
	 *         timer offset.
	 */
	static int getDefaultTimerOffset() {
		// An offset of 0 means the timers start without any added delay.
		return 0;
	}

	/**
	 * Returns the default server response test frequency.
	 * 
	 * @return default value for the server response test frequency.
	 */
	static int getDefaultServerResponseFrequency() {
		// 2 * 60 = 120 seconds. This is not the default that getServerResponseTestFrequency falls
		// back to, which is 60.
		return 2 * 60;
	}

	/**
	 * Returns the default throughput test frequency.
	 * 
	 * @return default value for the throughput test frequency.
	 */
	static int getDefaultThroughputFrequency() {
		// This is not the fallback that getPeriodicThroughputFrequency uses, which is 300.
		return 30;
	}

	/**
	 * The order is persisted through ordinal(). Add new constants only at the end.
	 */
	static enum CollectionConsent {
		UNKNOWN, NO, YES
	}
}
