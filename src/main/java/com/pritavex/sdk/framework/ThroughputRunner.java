package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;

/**
 * Runs an active QoS test with QosProbe against the test servers of the configuration
 * (PreferenceStore settings "ServerResponseURL", "DownloadURL", "UploadURL") and broadcasts the
 * results on BroadcastKeys.qosResultsAction(), where AutomatedCollector records them.
 */
class ThroughputRunner {
    /**
     * One probe is shared by all tests.
     */
    private static final QosProbe probe = new QosProbe();

    static void runServerResponseTest(NetworkSample sample, int connectionId, int trigger, Bundle extras)
            throws InterruptedException, TUException {
        Context context = SdkGlobals.getAppContext();
        String server = setting(context, ConfigKeys.serverResponseUrlKey);
        // Taken before the test so the broadcast can report what it moved. These are device-wide
        // totals, for all apps; for example, tx at 1,000,000 before and 1,600,000 after reports
        // 600,000.
        Bundle counters = counters();
        long start = System.currentTimeMillis();
        Bundle measures = probe.runServerResponseTest(sample, server);
        broadcast(context, false, start, System.currentTimeMillis(), measures, null, counters,
                connectionId, trigger, extras);
    }

    static void runThroughputTest(NetworkSample sample, int connectionId, int trigger, Bundle extras)
            throws InterruptedException, TUException {
        Context context = SdkGlobals.getAppContext();
        Bundle counters = counters();
        long start = System.currentTimeMillis();
        // The throughput test also runs the server response test first, so its broadcast carries
        // latency as well as throughput.
        Bundle measures = probe.runServerResponseTest(sample, setting(context, ConfigKeys.serverResponseUrlKey));
        // The order is download URL first, then upload URL.
        Bundle transfer = probe.runNetworkTests(context, sample, new String[]{
                setting(context, ConfigKeys.downloadUrlKey), setting(context, ConfigKeys.uploadUrlKey)});
        broadcast(context, true, start, System.currentTimeMillis(), measures, transfer, counters,
                connectionId, trigger, extras);
    }

    private static String setting(Context context, String key) throws TUException {
        String value = PreferenceStore.getStringPreference(context, key, null);
        // A missing or empty server setting throws before any traffic, so nothing is broadcast.
        if (value == null || value.isEmpty()) {
            throw new TUException("No test server configured: " + key);
        }
        return value;
    }

    private static Bundle counters() {
        Bundle b = new Bundle();
        b.putLong("tx", TrafficStats.getTotalTxBytes());
        b.putLong("rx", TrafficStats.getTotalRxBytes());
        b.putLong("txp", TrafficStats.getTotalTxPackets());
        b.putLong("rxp", TrafficStats.getTotalRxPackets());
        return b;
    }

    private static void broadcast(Context context, boolean throughput, long start, long end, Bundle measures,
                                  Bundle transfer, Bundle before, int connectionId, int trigger, Bundle extras) {
        Bundle r = new Bundle();
        if (extras != null) {
            // Extras go in first, so any key set below overrides the same key from the extras.
            r.putAll(extras);
        }
        // The status reflects only the server response test, even in a throughput test.
        boolean valid = measures.getBoolean(BroadcastKeys.getValidKey(), false);
        // True only for a throughput test whose transfer bundle came back.
        r.putBoolean(BroadcastKeys.hasThroughputKey(), throughput && transfer != null);
        r.putLong(BroadcastKeys.throughputStartTimeKey(), start);
        r.putLong(BroadcastKeys.throughputEndTimeKey(), end);
        r.putBoolean(BroadcastKeys.throughputStatusKey(), valid);
        // Where TrafficStats is unsupported, both readings are -1 (UNSUPPORTED) and the difference
        // is 0.
        r.putLong(BroadcastKeys.txBytesKey(), TrafficStats.getTotalTxBytes() - before.getLong("tx"));
        r.putLong(BroadcastKeys.rxBytesKey(), TrafficStats.getTotalRxBytes() - before.getLong("rx"));
        r.putLong(BroadcastKeys.txPacketsKey(), TrafficStats.getTotalTxPackets() - before.getLong("txp"));
        r.putLong(BroadcastKeys.rxPacketsKey(), TrafficStats.getTotalRxPackets() - before.getLong("rxp"));
        r.putDouble(BroadcastKeys.pingLatencyKey(), measures.getDouble(BroadcastKeys.getAverageLatencyKey(),
                BroadcastKeys.getDefaultValue()));
        r.putDouble(BroadcastKeys.pingJitterKey(), measures.getDouble(BroadcastKeys.getAverageJitterKey(),
                BroadcastKeys.getDefaultValue()));
        r.putDouble(BroadcastKeys.packetLossKey(), measures.getDouble(BroadcastKeys.getPacketLossKey(),
                BroadcastKeys.getDefaultValue()));
        r.putDouble(BroadcastKeys.packetOutOfOrderKey(), measures.getDouble(BroadcastKeys.getOutOfOrderKey(),
                BroadcastKeys.getDefaultValue()));
        r.putDouble(BroadcastKeys.rttStdKey(), measures.getDouble(BroadcastKeys.getMaxLatencyKey(),
                BroadcastKeys.getDefaultValue()) - measures.getDouble(BroadcastKeys.getMinLatencyKey(), 0.0));
        r.putDouble(BroadcastKeys.statusCodesKey(), measures.getInt(BroadcastKeys.getResponseStatusKey(), 0));
        r.putInt(BroadcastKeys.sMinKey(), measures.getInt(BroadcastKeys.getPacketsSentKey(), 0));
        r.putDouble(BroadcastKeys.dMinKey(), measures.getDouble(BroadcastKeys.getMinLatencyKey(),
                BroadcastKeys.getDefaultValue()));
        r.putDouble(BroadcastKeys.dMeanKey(), measures.getDouble(BroadcastKeys.getAverageLatencyKey(),
                BroadcastKeys.getDefaultValue()));
        // Server-response-only tests leave the transfer keys out rather than filling them with
        // defaults.
        if (transfer != null) {
            r.putDouble(BroadcastKeys.ul200Key(), transfer.getDouble(BroadcastKeys.getUploadThroughputKey(),
                    BroadcastKeys.getDefaultValue()));
            r.putDouble(BroadcastKeys.dlMean200Key(), transfer.getDouble(BroadcastKeys.getDownloadThroughputKey(),
                    BroadcastKeys.getDefaultValue()));
            r.putInt(BroadcastKeys.dlErrorsKey(), transfer.getInt(BroadcastKeys.getDownloadStatusKey(), 0));
            r.putInt(BroadcastKeys.valErrorsKey(), transfer.getInt(BroadcastKeys.getUploadStatusKey(), 0));
        }
        r.putInt(BroadcastKeys.testTriggerKey(), trigger);
        // Every start and end string holds the same window: the whole test's start and end in
        // milliseconds.
        r.putString(BroadcastKeys.packetLossTimesStartKey(), String.valueOf(start));
        r.putString(BroadcastKeys.packetLossTimesEndKey(), String.valueOf(end));
        r.putString(BroadcastKeys.latencyTimesStartKey(), String.valueOf(start));
        r.putString(BroadcastKeys.latencyTimesEndKey(), String.valueOf(end));
        r.putString(BroadcastKeys.throughputTimesStartKey(), String.valueOf(start));
        r.putString(BroadcastKeys.throughputTimesEndKey(), String.valueOf(end));
        // Warning and wait counts are always reported as two zeros.
        r.putIntArray(BroadcastKeys.warningCountsKey(), new int[]{0, 0});
        r.putIntArray(BroadcastKeys.waitCountsKey(), new int[]{0, 0});
        r.putInt(BroadcastKeys.passiveTidKey(), connectionId);
        Intent intent = new Intent(BroadcastKeys.qosResultsAction());
        intent.putExtras(r);
        // Delivered only in-process, through LocalBroadcaster, to receivers registered there.
        LocalBroadcaster.getInstance(context).dispatch(intent);
    }
}
