package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * Intent actions, extra keys and defaults shared by the parts of the SDK, plus the enabled state
 * that SdkControl keeps.
 */
class BroadcastKeys {
    /**
     * Held statically from setContext and stays null until that call.
     */
    private static Context context;
    /**
     * Volatile so a change made by setEnabled on one thread is seen by isEnabled on any other.
     */
    private static volatile boolean enabled = false;

    static void setContext(Context ctx) { context = ctx; }

    static void setEnabled(boolean on) { enabled = on; }

    static boolean isEnabled() { return enabled; }

    /** Value of a probe statistic that was not measured. */
    static int getDefaultValue() { return TUException.getDefaultValue(); }

    /** Value of a probe statistic that could not be measured. */
    static int getInvalidValue() { return TUException.getInvalidValue(); }

    static int getUnsetValue() { return TUException.getUnsetValue(); }

    // Server response test (packets, bytes per packet, timeout in s, gap in ms) and throughput
    // test defaults (timeouts in s)
    static final int DEFAULT_SERVER_RESPONSE_TEST_PACKETS = 20;
    static final int DEFAULT_SERVER_RESPONSE_TEST_PACKET_SIZE = 1;
    static final int DEFAULT_SERVER_RESPONSE_TEST_TIMEOUT = 2;
    /**
     * With these defaults, 20 packets sent 50 ms apart take about 1 s, which fits inside the 2 s
     * timeout.
     */
    static final int DEFAULT_SERVER_RESPONSE_DELAY_BETWEEN_PACKETS = 50;
    static final int DEFAULT_THROUGHPUT_DOWNLOAD_TIMEOUT = 15;
    static final int DEFAULT_THROUGHPUT_UPLOAD_TIMEOUT = 15;
    static final NetworkTypeResolver DEFAULT_THROUGHPUT_TEST_SIZE = NetworkTypeResolver.SMALL_TEST;

    // AutomationConfiguration defaults (test deltas in seconds)
    static final boolean defaultExportingOnCellular = false;
    static final boolean defaultExportingOnWifi = true;
    static final boolean defaultExportingLogsWithData = false;
    static final boolean defaultDynamicConfigurationEnabled = true;
    static final boolean defaultPassiveModeEnabled = false;
    static final boolean defaultQoSTestOnLocationChange = false;
    /**
     * 300 s is five minutes between passive tests. The throughput minimum below is the same, and
     * the response test minimum is one minute.
     */
    static final long defaultMinPassiveTestDelta = 300L;
    static final long defaultMinResponseTestDelta = 60L;
    static final long defaultMinThroughputTestDelta = 300L;
    /**
     * These lists are single shared instances, so anything added to one becomes part of the
     * default for every reader.
     */
    static final ArrayList<String> defaultSSIDTestFilter = new ArrayList<String>();
    static final ArrayList<String> defaultMCCMNCTestFilter = new ArrayList<String>();
    static final ArrayList<String> defaultMCCCountryTestFilter = new ArrayList<String>();
    /** One box covering the whole globe: min latitude, min longitude, max latitude, max longitude. */
    static final ArrayList<Double[]> defaultLocationFilter = new ArrayList<Double[]>();

    static {
        // Latitude spans -90 to 90 and longitude -180 to 180, so every valid position falls inside
        // this box.
        defaultLocationFilter.add(new Double[]{-90.0, -180.0, 90.0, 180.0});
    }

    /** An export is due once this share of the export interval has passed. */
    static double exportThresholdFactor() { return 0.95; }

    // Deployment key result for the host app (the host filters on these literals)
    static String dkCheckResultAction() { return "tutelaSdkDeploymentKeyBroadcast"; }

    /**
     * Extra on the deployment key broadcast. The host app filters on both literals, so neither may
     * change.
     */
    static String dkCheckResultKey() { return "tutelaSdkDeploymentKeyStatusExtra"; }

    static String sdkDisabledKey() { return "TU: SDK_DISABLED"; }

    // Start request handed to another app's instance of the SDK
    static String groupIdKey() { return "TU: GROUP_ID"; }

    static String serviceMethodKey() { return "TU: SERVICE_METHOD"; }

    static String flagIntentSenderKey() { return "TU: FLAG_INTENT_SENDER"; }

    static String archiveCompleteAction() { return "TU: ARCHIVE_COMPLETE"; }

    static String getLocationAction() { return "TU: LOCATION_FILTER_UPDATE"; }

    static String getLocationDisabledKey() { return "TU: LOCATION_DISABLED"; }

    // QoS record broadcast after an insert. The writer (InsertDataHelper) and the reader
    // (DbInsertRunnable) name the same four extras differently.
    static String getQosDataAction() { return "TU: QOS_DATA"; }

    static String getFirstTimestampKey() { return "TU: QOS_TIMEOUT"; }

    /**
     * Reader-side name of the same extra. It must keep returning the writer's key, or the reader
     * finds no value.
     */
    static String getTimeoutKey() { return getFirstTimestampKey(); }

    static String getSecondTimestampKey() { return "TU: QOS_INTERVAL"; }

    /**
     * Same pairing as above: the interval is the writer's second timestamp.
     */
    static String getIntervalKey() { return getSecondTimestampKey(); }

    /**
     * The second flag carries the enabled state, and the first flag, below, carries the running
     * state.
     */
    static String getSecondFlagKey() { return "TU: QOS_ENABLED"; }

    /**
     * These aliases only delegate, so a changed literal reaches writer and reader together.
     */
    static String getEnabledKey() { return getSecondFlagKey(); }

    static String getFirstFlagKey() { return "TU: QOS_RUNNING"; }

    static String getRunningKey() { return getFirstFlagKey(); }

    // QoS test results
    static String qosResultsAction() { return "TU: QOS_RESULTS"; }
    /**
     * Each literal names one extra on the QoS results intent. A receiver built against other text
     * gets no value.
     */
    static String hasThroughputKey() { return "TU: QOS_HAS_THROUGHPUT"; }
    static String throughputStartTimeKey() { return "TU: QOS_THROUGHPUT_START_TIME"; }
    static String throughputEndTimeKey() { return "TU: QOS_THROUGHPUT_END_TIME"; }
    static String throughputStatusKey() { return "TU: QOS_THROUGHPUT_STATUS"; }
    static String txBytesKey() { return "TU: QOS_TX_BYTES"; }
    static String rxBytesKey() { return "TU: QOS_RX_BYTES"; }
    static String txPacketsKey() { return "TU: QOS_TX_PACKETS"; }
    static String rxPacketsKey() { return "TU: QOS_RX_PACKETS"; }
    static String pingLatencyKey() { return "TU: QOS_PING_LATENCY"; }
    static String pingJitterKey() { return "TU: QOS_PING_JITTER"; }
    static String packetLossKey() { return "TU: QOS_PACKET_LOSS"; }
    static String packetOutOfOrderKey() { return "TU: QOS_PACKET_OUT_OF_ORDER"; }
    static String rttStdKey() { return "TU: QOS_RTT_STD"; }
    static String statusCodesKey() { return "TU: QOS_STATUS_CODES"; }
    static String sMinKey() { return "TU: QOS_S_MIN"; }
    static String dMinKey() { return "TU: QOS_D_MIN"; }
    static String dMeanKey() { return "TU: QOS_D_MEAN"; }
    static String ul200Key() { return "TU: QOS_UL_200"; }
    static String ul6000Key() { return "TU: QOS_UL_6000"; }
    static String ulOrderKey() { return "TU: QOS_UL_ORDER"; }
    static String valErrorsKey() { return "TU: QOS_VAL_ERRORS"; }
    static String dlErrorsKey() { return "TU: QOS_DL_ERRORS"; }
    static String dlMean200Key() { return "TU: QOS_DL_MEAN_200"; }
    static String dlStd200Key() { return "TU: QOS_DL_STD_200"; }
    static String dl200StartKey() { return "TU: QOS_DL_200_START"; }
    static String dl200EndKey() { return "TU: QOS_DL_200_END"; }
    static String testTriggerKey() { return "TU: QOS_TEST_TRIGGER"; }
    static String packetLossTimesStartKey() { return "TU: QOS_PACKET_LOSS_TIMES_START"; }
    static String packetLossTimesEndKey() { return "TU: QOS_PACKET_LOSS_TIMES_END"; }
    static String latencyTimesStartKey() { return "TU: QOS_LATENCY_TIMES_START"; }
    static String latencyTimesEndKey() { return "TU: QOS_LATENCY_TIMES_END"; }
    static String throughputTimesStartKey() { return "TU: QOS_THROUGHPUT_TIMES_START"; }
    static String throughputTimesEndKey() { return "TU: QOS_THROUGHPUT_TIMES_END"; }
    static String techCodeKey() { return "TU: QOS_TECH_CODE"; }
    static String pscKey() { return "TU: QOS_PSC"; }
    static String asuKey() { return "TU: QOS_ASU"; }
    static String warningCountsKey() { return "TU: QOS_WARNING_COUNTS"; }
    static String txPowerKey() { return "TU: QOS_TX_POWER"; }
    static String avgUlTbSizeKey() { return "TU: QOS_AVG_UL_TB_SIZE"; }
    static String waitCountsKey() { return "TU: QOS_WAIT_COUNTS"; }
    static String passiveTidKey() { return "TU: QOS_PASSIVE_TID"; }

    // Server response and transfer test results
    static String getInterruptedKey() { return "TU: PROBE_INTERRUPTED"; }
    /**
     * The "TU: PROBE_" prefix keeps every key here distinct from the QoS keys above.
     */
    static String getValidKey() { return "TU: PROBE_VALID"; }
    static String getAverageJitterKey() { return "TU: PROBE_AVERAGE_JITTER"; }
    static String getMaxJitterKey() { return "TU: PROBE_MAX_JITTER"; }
    static String getMinJitterKey() { return "TU: PROBE_MIN_JITTER"; }
    static String getAverageLatencyKey() { return "TU: PROBE_AVERAGE_LATENCY"; }
    static String getMaxLatencyKey() { return "TU: PROBE_MAX_LATENCY"; }
    static String getMinLatencyKey() { return "TU: PROBE_MIN_LATENCY"; }
    static String getPacketsSentKey() { return "TU: PROBE_PACKETS_SENT"; }
    static String getPacketsLostKey() { return "TU: PROBE_PACKETS_LOST"; }
    static String getPacketLossKey() { return "TU: PROBE_PACKET_LOSS"; }
    static String getOutOfOrderKey() { return "TU: PROBE_OUT_OF_ORDER"; }
    static String getDiscardedPacketsKey() { return "TU: PROBE_DISCARDED_PACKETS"; }
    static String getDiscardedPercentageKey() { return "TU: PROBE_DISCARDED_PERCENTAGE"; }
    static String getPacketSizeKey() { return "TU: PROBE_PACKET_SIZE"; }
    static String getPacketGapKey() { return "TU: PROBE_PACKET_GAP"; }
    static String getServerNameKey() { return "TU: PROBE_SERVER_NAME"; }
    static String getServerIpKey() { return "TU: PROBE_SERVER_IP"; }
    static String getDownloadServerKey() { return "TU: PROBE_DOWNLOAD_SERVER"; }
    static String getDownloadIpKey() { return "TU: PROBE_DOWNLOAD_IP"; }
    static String getDownloadThroughputKey() { return "TU: PROBE_DOWNLOAD_THROUGHPUT"; }
    static String getDownloadStatusKey() { return "TU: PROBE_DOWNLOAD_STATUS"; }
    static String getUploadServerKey() { return "TU: PROBE_UPLOAD_SERVER"; }
    static String getUploadIpKey() { return "TU: PROBE_UPLOAD_IP"; }
    static String getUploadThroughputKey() { return "TU: PROBE_UPLOAD_THROUGHPUT"; }
    static String getUploadStatusKey() { return "TU: PROBE_UPLOAD_STATUS"; }
    static String getResponseStatusKey() { return "TU: PROBE_RESPONSE_STATUS"; }
}
