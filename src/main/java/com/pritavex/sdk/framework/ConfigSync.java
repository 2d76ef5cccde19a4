package com.pritavex.sdk.framework;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Joins the downloaded configuration (DSC, kept by UpdateManagerImpl in ConfigStore) to the
 * settings the SDK reads: applyConfig copies every setting of the download into PreferenceStore
 * and the test list into QoSPreferences. An instance holds the test settings in use.
 */
class ConfigSync {
    private static final String TAG = "TNAT_SDK_ConfigSync";
    /** Top-level entry of the download that holds the QoS test list. */
    static final String testListKey = "QoSTests";
    /**
     * This is created on first use by getUpdater and shared by sync, applyConfig, loadConfig and
     * clearConfig.
     */
    private static ConfigurationStore updater;

    boolean connectionChangeEnabled;
    int locationThroughputTestLimit;
    int locationServerResponseTestLimit;
    long passiveTestInterval;
    long responseTestInterval;
    long throughputTestInterval;
    ArrayList<Double[]> locationFilter;

    /**
     * The values are read once. Later preference changes take effect only when refresh builds a
     * new instance. The limits default to 3 and 1 when their keys are unset.
     */
    ConfigSync() {
        Context context = SdkGlobals.getAppContext();
        connectionChangeEnabled = AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled();
        locationThroughputTestLimit = PreferenceStore.getIntPreference(context,
                ConfigKeys.locationThroughputDeltaKey, 3);
        locationServerResponseTestLimit = PreferenceStore.getIntPreference(context,
                ConfigKeys.locationServerResponseDeltaKey, 1);
        passiveTestInterval = AutomationConfiguration.getMinPassiveTestDelta();
        responseTestInterval = AutomationConfiguration.getMinResponseTestDelta();
        throughputTestInterval = AutomationConfiguration.getMinThroughputTestDelta();
        locationFilter = AutomationConfiguration.getLocationFilter();
    }

    /**
     * This is synchronized so that concurrent first calls create a single store.
     */
    private static synchronized ConfigurationStore getUpdater(Context context) {
        if (updater == null) {
            updater = ConfigurationFactory.createConfig(context);
        }
        return updater;
    }

    /** Rereads the settings in use. */
    static void refresh(Context context) {
        // The context argument is not read; the constructor uses SdkGlobals.getAppContext().
        SdkGlobals.setSettings(new ConfigSync());
    }

    static void sync(Context context, boolean force, boolean silent) {
        sync(context, force, silent, false);
    }

    /** Downloads the configuration now; unless silent, the result is broadcast and applied. */
    static void sync(Context context, boolean force, boolean silent, boolean restart) {
        ConfigurationStore store = getUpdater(context);
        if (force) {
            // With force, the store is reset before it is enabled and started.
            store.reset();
        }
        store.setEnabled(!silent);
        if (restart) {
            store.start();
        }
    }

    /** Signature of the configuration in use (changes with every new download). */
    static String getConfigVersion() {
        Context context = SdkGlobals.getAppContext();
        // Returns null while no app context is set.
        return context == null ? null : SdkPrefs.getPreference(context, "LastSuccessfulDSCSignature");
    }

    static void onSyncFinished(boolean configAvailable) {
        QuotaLogger.logDebug(TAG, "Configuration sync finished, new configuration: " + configAvailable);
    }

    /**
     * Copies the downloaded settings into the stores the SDK reads, rereads them and, when the
     * configuration changed while collecting, restarts collection with it.
     */
    static void applyConfig(Context context, boolean sameConfig) {
        ConfigurationStore store = getUpdater(context);
        // Sections are applied in this order, and all settings share one PreferenceStore
        // namespace. A key that appears in two sections keeps the value from the later one.
        for (String section : new String[]{"AutomationConfiguration", "LocationConfiguration",
                "SystemConfiguration", "SDKConfiguration", testListKey}) {
            String raw = store.getStringSetting(section);
            // A missing or empty section is skipped, so its values from an earlier apply stay in
            // PreferenceStore.
            if (raw == null || raw.isEmpty()) {
                continue;
            }
            try {
                JSONObject values = new JSONObject(raw);
                if (section.equals(testListKey)) {
                    // A section without a "tests" array stores "[]", which empties the test list.
                    QoSPreferences.setFullConfig(context, values.optJSONArray("tests") == null
                            ? "[]" : values.optJSONArray("tests").toString());
                    continue;
                }
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value is stored as text, and nested objects are stored as their JSON
                    // text. A failure partway through keeps the keys already written.
                    PreferenceStore.setStringPreference(context, key, values.get(key).toString());
                }
            } catch (Exception e) {
                QuotaLogger.logError(TAG, "Could not apply configuration section " + section, e);
            }
        }
        // The sample cache is cleared before the settings and probe are rebuilt, so all three are
        // built from the new values.
        SdkGlobals.setSampleCache(null);
        refresh(context);
        SdkGlobals.setProbe(SdkConfigFactory.create(context));
        // Collection restarts only when the configuration changed and the SDK is running.
        if (!sameConfig && SdkGlobals.isRunning()) {
            AutomatedCollector.startCollection(false);
        }
    }

    /** Drops what was built from the configuration, so it is built again when next needed. */
    static void resetConfig() {
        SdkGlobals.setSampleCache(null);
        SdkGlobals.setSettings(null);
    }

    /**
     * Downloads the configuration (applied when its broadcast arrives) and keeps it refreshed.
     * Returns true when the configuration disables the SDK.
     */
    static boolean requestConfig(Context context, boolean force, boolean broadcast, boolean silent) {
        // Without broadcast the download is silent. The store is always started.
        sync(context, force, !broadcast || silent, true);
        // This reads the enabled state through UpdaterProvider, not through the store kept in this
        // class.
        return !UpdaterProvider.getUpdater(context).isEnabled();
    }

    static ConfigurationStore loadConfig(Context context, boolean force, boolean silent) {
        // Returns the shared store without starting a download.
        return getUpdater(context);
    }

    /** Seconds a downloaded configuration stays valid. */
    static long getConfigLifetime() {
        return UpdateManagerImpl.DEFAULT_PERIOD_SECONDS;
    }

    /** Stops the periodic download. */
    static synchronized void clearConfig() {
        // This only stops a store that already exists; it never creates one.
        if (updater != null) {
            updater.stop();
        }
    }

    /** Groups the tests of the stored list by key; an empty map without a list. */
    static Map<String, List<NetworkSample>> buildSampleCache(String fullConfig, NetworkSample dflt) {
        // Tests with the same key keep their list order. A parse error keeps the tests read before
        // it.
        Map<String, List<NetworkSample>> cache = new HashMap<String, List<NetworkSample>>();
        if (fullConfig == null || fullConfig.isEmpty()) {
            return cache;
        }
        try {
            JSONArray tests = new JSONArray(fullConfig);
            for (int i = 0; i < tests.length(); i++) {
                NetworkSample sample = new NetworkSample(tests.getJSONObject(i));
                List<NetworkSample> list = cache.get(sample.getKey());
                if (list == null) {
                    list = new ArrayList<NetworkSample>();
                    cache.put(sample.getKey(), list);
                }
                list.add(sample);
            }
        } catch (Exception e) {
            QuotaLogger.logError(TAG, "Could not read the test list", e);
        }
        return cache;
    }

    /** The server response test with the stored packet settings. */
    static NetworkSample getDefaultSample() {
        try {
            JSONObject fields = new JSONObject();
            fields.put("key", "ServerResponse");
            fields.put("testKey", "ServerResponse");
            fields.put("testType", String.valueOf(TestConfigStore.getThroughputTestSize().getValue()));
            fields.put("serverId", String.valueOf(TestConfigStore.getThroughputTestSize().getValue()));
            fields.put("networkType", String.valueOf(TestConfigStore.getThroughputTestSize().getValue()));
            fields.put("packetCount", String.valueOf(TestConfigStore.getServerResponseTestPackets()));
            fields.put("packetSize", String.valueOf(TestConfigStore.getServerResponseTestPacketSize()));
            fields.put("responseTimeout", String.valueOf(TestConfigStore.getServerResponseTestTimeOut()));
            fields.put("packetGap", String.valueOf(TestConfigStore.getServerResponseTestDelayBetweenPackets()));
            fields.put("downloadTimeout", String.valueOf(TestConfigStore.getThroughputTestDownloadTimeOut()));
            fields.put("uploadTimeout", String.valueOf(TestConfigStore.getThroughputTestUploadTimeOut()));
            // The ports and threshold are fixed at "0", and every field is stored as text.
            fields.put("primaryPort", "0");
            fields.put("secondaryPort", "0");
            fields.put("threshold", "0");
            return new NetworkSample(fields);
        } catch (Exception e) {
            // Returns null when building fails, so callers must check for null.
            return null;
        }
    }

    /** A comma separated filter as a list; empty for no filter. */
    static ArrayList<String> splitFilter(String filter) {
        ArrayList<String> list = new ArrayList<String>();
        if (filter == null) {
            return list;
        }
        // Parts are trimmed and blanks dropped, so "a, ,b " gives [a, b] and "" gives an empty
        // list.
        for (String part : filter.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }
}
