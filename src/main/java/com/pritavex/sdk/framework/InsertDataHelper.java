/*
 * Turns measurements gathered elsewhere in the SDK into database rows for the device, connection,
 * QoS and Wi-Fi visibility tables, and decides which network test, if any, to queue. Device,
 * connection, QoS-row and Wi-Fi inserts call DatabaseHelper.insertRow on the calling thread and
 * report back through a boolean or a Bundle holding "Success" and "MESSAGE". insertConnectionData,
 * and insertQoS in passive mode, instead pack their values under short keys into a Bundle and hand
 * it to a DbInsertRunnable on the SDK's database executor. Each insert kind has its own static
 * lock, so inserts of one kind are serialized without blocking the others. startQoSTest picks a
 * random throughput sample, the default server-response sample, or a passive record. The two
 * nested runnables later run the chosen test, and both first pass through startTestIfDue, which
 * shares the static testInProgress flag.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class InsertDataHelper {

    private static final String TAG = "InsertDataHelper";
    /**
     * Serializes insertConnection calls so that only one connection row is built and written at a
     * time.
     */
    private static final Object connectionLock = new Object();

    /**
     * Held for the whole of insertQoS, so the direct path takes this lock first and qosRowLock
     * second, inside insertQoSRow.
     */
    private static final Object qosDataLock = new Object();

    /**
     * Guards insertQoSRow, including the update of the stored tx/rx totals that insertQoS compares
     * new values against.
     */
    private static final Object qosRowLock = new Object();
    /**
     * Guards insertWifiData. startQoSLock guards the test-selection logic in startQoSTest.
     */
    private static final Object wifiLock = new Object();
    private static final Object startQoSLock = new Object();

    /**
     * Set when startTestIfDue launches a key validation, so that later calls made while the
     * validity time is still past do not launch another one. It is cleared once the validity time
     * lies in the future again, or through setTestInProgress.
     */
    private static boolean testInProgress;

    /**
     * Lets code outside this class set or clear the flag directly. Clearing it lets the next
     * overdue startTestIfDue call launch a new validation.
     */
    protected static void setTestInProgress(boolean inProgress) {
        InsertDataHelper.testInProgress = inProgress;
    }

    private static long getMemoryTotal(final Context context) {
        // Bundle.getLong returns 0 when the key is absent, so a missing entry reads as a total of
        // 0 rather than throwing.
        return PrefsStore.getMemoryInfo(context).getLong("MEMORY_TOTAL");
    }

    private static long getDiskTotal(final Context context) {
        // Reads the disk total the same way. A missing DISK_TOTAL key yields 0.
        return PrefsStore.getDiskInfo(context).getLong("DISK_TOTAL");
    }

    /*
     * Grab device specific information and call the insert device information function.
     */
    static boolean insertDeviceData(final String deviceData, final long sdkSessionId) {
        QuotaLogger.logDebug(TAG, "*** Requesting DEVICE Insertion ***");

        final String deviceOSName = android.os.Build.VERSION.RELEASE;
        // The release string R becomes the single value "Android_R". String.valueOf turns a null
        // release into the text "null" instead of throwing.
        final String deviceOSReadable = "Android_".concat(String.valueOf(deviceOSName));
        final String language = DeviceInfo.getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String rawSdkVersion = SdkConfig.getVersion();
        final int rawRetries = SdkConfig.getRetryCount();
        final String screenResolution =
                SdkUtilityFunctions.getScreenResolution(SdkGlobals.getAppContext());

        // These defaults are what gets stored whenever the lookups in the following try block
        // fail.
        String hostAppVersionName = "";
        String hostAppVersionFull = "";
        long memoryTotal = 0;
        long diskTotal = 0;

        // All four lookups share one try block. If any of them throws, the catch resets all four
        // to their defaults, so no partial set of values is written.
        try {
            memoryTotal = InsertDataHelper.getMemoryTotal(SdkGlobals.getAppContext());
            diskTotal = InsertDataHelper.getDiskTotal(SdkGlobals.getAppContext());

            hostAppVersionName = AppVersionInfo.getVersionName(SdkGlobals.getAppContext());
            hostAppVersionFull = AppVersionInfo.getVersionNameAndCode(SdkGlobals.getAppContext());
        } catch (final Exception e) {
            QuotaLogger.logError(TAG, "Error getting Dev memory or host app info.", e);
            memoryTotal = 0;
            diskTotal = 0;
            hostAppVersionName = "";
            hostAppVersionFull = "";
        }

        // Carrier name, MCC and MNC come from the stored SIM configuration, not from a live query.
        final SimConfig sdkConfig = SdkPrefs.getSdkConfig(SdkGlobals.getAppContext());
        String carrier = sdkConfig.getCarrierName();
        int mcc = sdkConfig.getMcc();
        int mnc = sdkConfig.getMnc();
        // Only on API level 21, and only when more than one SDK is present, the three carrier
        // fields are replaced with the sentinel value. The carrier name becomes the sentinel's
        // decimal text.
        if (android.os.Build.VERSION.SDK_INT == 21) {
            if (SdkPrefs.hasMultipleSdks(SdkGlobals.getAppContext())) {
                carrier = String.valueOf(TUException.getSentinelValue());
                mcc = TUException.getSentinelValue();
                mnc = TUException.getSentinelValue();
            }
        }

        final int rootStatus = DeviceInfo.getRootStatus(SdkGlobals.getAppContext());
        final String manufacturerModel = DeviceInfo.getDeviceLabel(SdkGlobals.getAppContext());

        final int sdkStatus = SdkPrefs.getSdkStatus(SdkGlobals.getAppContext());

        final String sdkName = SdkPrefs.getSdkName(SdkGlobals.getAppContext());

        final long sdkTimestamp = PreferenceStore.getSdkTimestamp(SdkGlobals.getAppContext());
        final String userAgent = DeviceInfo.getUserAgent();

        // Stays false on any failure code and on an exception, so callers receive only a yes or no
        // answer.
        boolean insertedDeviceData = false;
        try {
            // The same session id is passed for two consecutive fields of the device row.
            final long result = DatabaseHelper.insertRow(DeviceTable.buildDeviceValues(deviceData,
                    android.os.Build.MANUFACTURER, android.os.Build.MODEL, deviceOSReadable,
                    rawSdkVersion, rawRetries, sdkSessionId, sdkSessionId, screenResolution,
                    memoryTotal, diskTotal, hostAppVersionName, hostAppVersionFull, language,
                    country, carrier, mcc, mnc, rootStatus, manufacturerModel, sdkStatus, sdkName,
                    sdkTimestamp, userAgent), DeviceTable.tableName,
                    "TNAT_DBTABLE_Device");
            // insertRow reports -1 for a failed insert and -2 for a schema version mismatch. Any
            // other value counts as success.
            if (result == -1) {
                QuotaLogger.logInfo(TAG, "*** DB INSERT DONE: FAILED ***");
            } else if (result == -2) {
                QuotaLogger.logMessage(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***",
                        "VERSION MISMATCH");
            } else {
                insertedDeviceData = true;
                QuotaLogger.logDebug(TAG, "*** DB INSERT DONE: SUCCESS ***");
            }
        } catch (final Exception e) {
            QuotaLogger.logError(TAG, "*** DB INSERT DONE: #2 :FAILED ***", e);
        }
        return insertedDeviceData;
    }

    /*
     * Collects the snapshot's connection values into a bundle and queues it for insertion.
     */
    static boolean insertConnectionData(final MeasurementSnapshot activeSnapshot,
                                        final long intentSctsMillis, final boolean fromStartConnCall,
                                        final boolean fromConnectivityReceiver) {
        // Each snapshot value is read once and then stored under a fixed key. These key strings
        // are the bundle's only schema, so they must stay in step with the code that reads a
        // ConnectionData bundle.
        final int cType = activeSnapshot.getNetworkType().getValue();
        final int cSubType = activeSnapshot.getTechnology();
        final String carrier = activeSnapshot.getLabel();
        final long snapshotMillis = activeSnapshot.getTimestamp();
        // C4 holds the snapshot time rounded to seconds. C5 and SCTSMILLISECONDS carry the
        // caller's millisecond value unchanged. insertQoSRow later compares a connection's stored
        // C5 against a QoS sequence, so that value must not be rounded.
        final long sctsSecond = SdkUtilityFunctions.roundMillisToSeconds(snapshotMillis);
        final int signalStrength = activeSnapshot.getSignalStrength();
        final int signalLevel = activeSnapshot.getSignalLevel();

        final String signalDetail = activeSnapshot.getPrimaryId();
        final String networkName = activeSnapshot.getSecondaryId();
        final long downSpace = activeSnapshot.getBytesDown();
        final long upSpace = activeSnapshot.getBytesUp();

        final int latency = activeSnapshot.getLatency();
        final int jitter = activeSnapshot.getJitter();

        // The session id and loss rate go to TC17 and TC18.
        final int sessionId = activeSnapshot.getSessionId();
        final int lossRate = activeSnapshot.getLossRate();

        final int qualityScore = activeSnapshot.getQualityScore();
        final int count = activeSnapshot.getCount();
        final int duration = activeSnapshot.getDuration();
        final int errorCount = activeSnapshot.getErrorCount();
        final int packetCount = activeSnapshot.getPacketCount();
        final Bundle bData = new Bundle();

        // "Function" tells the consumer of the bundle which kind of record it holds.
        bData.putString("Function", "ConnectionData");
        bData.putInt("C0", cType);
        bData.putInt("C1", cSubType);
        bData.putString("C3", carrier);
        bData.putLong("C4", sctsSecond);
        bData.putLong("C5", intentSctsMillis);
        bData.putInt("C6", signalStrength);
        bData.putInt("C7", signalLevel);
        bData.putString("C8", signalDetail);
        bData.putString("C9", networkName);
        bData.putLong("T11", downSpace);
        bData.putLong("T12", upSpace);
        bData.putInt("TC15", latency);
        bData.putInt("TC16", jitter);
        bData.putInt("TC17", sessionId);
        bData.putInt("TC18", lossRate);
        bData.putInt("TC19", duration);
        bData.putInt("TC20", errorCount);
        // These two flags record which caller produced the row. They travel in the bundle
        // alongside the measurement values.
        bData.putBoolean("FROM_START_CONN", fromStartConnCall);
        bData.putBoolean("FROM_CONNECTIVITY_RECEIVER", fromConnectivityReceiver);
        bData.putLong("SCTSMILLISECONDS", intentSctsMillis);
        bData.putInt("TC21", packetCount);
        bData.putInt("TC22", qualityScore);
        bData.putInt("TC23", count);

        // Returns true as soon as the runnable is accepted by the executor, before the row is
        // written. The caller is never told whether the insert itself succeeded.
        return InsertDataHelper.executeInBackground(new DbInsertRunnable(bData));
    }

    /*
     * Inserts a connection row built from the given values and reports the outcome and row ID.
     */
    static Bundle insertConnection(final int cType, final int cSubType, final String networkName,
                                   final long startTime, final long lastLocationTime, final int signalStrength,
                                   final int signalLevel, final String signalDetail, final String networkLabel,

                                   final long bytesDown, final long bytesUp, final int latency, final int jitter,
                                   final int sessionId, final int lossRate, final int duration, final int errorCount,
                                   final int packetCount, final int qualityScore, final int count

    ) {
        synchronized (InsertDataHelper.connectionLock) {
            final Bundle output = new Bundle();
            boolean successful = false;
            String message = "";
            // Stays -1 if insertRow throws. In that case CONN_ID reports -1 together with Success
            // false and MESSAGE "FAILED".
            int connectionId = -1;
            try {
                // The long row result is narrowed to int. Both failure codes survive the cast as
                // -1 and -2.
                connectionId = (int) DatabaseHelper.insertRow(ConditionChecker.buildConnectionValues(
                        cType, cSubType, networkName, startTime, lastLocationTime, signalStrength, signalLevel,
                        signalDetail, networkLabel, bytesDown, bytesUp, latency, jitter, sessionId, lossRate,
                        duration, errorCount, packetCount, qualityScore, count), ConditionChecker.connectionTable,
                        "TNAT_DBTABLE_Connection");

                // Both failure codes produce "FAILED", but only -2 logs the version mismatch.
                if ((connectionId == -2) || (connectionId == -1)) {
                    message = "FAILED";
                    if (connectionId == -2) {
                        QuotaLogger.logMessage(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***",
                                "VERSION MISMATCH");
                    }
                } else {
                    message = "SUCCESS";
                    successful = true;
                }
            } catch (final Exception e) {
                QuotaLogger.logError(TAG, "Could not insert Connection DB items", e);
                message = "FAILED";
            }
            // The output always carries all three keys, including after an exception, so readers
            // need no presence checks.
            output.putBoolean("Success", successful);
            output.putString("MESSAGE", message);
            output.putInt("CONN_ID", connectionId);
            return output;
        }
    }

    /*
     * Once the threshold time has passed, starts a single forced deployment key validation and
     * returns true so that tests are blocked; otherwise clears the flag and returns false.
     */
    static boolean startTestIfDue() {
        // The test counts as due only when the current wall-clock time is strictly later than the
        // stored key validity time.
        if (System.currentTimeMillis() >
                AutomatedCollector.getKeyValidityMillis(SdkGlobals.getAppContext())) {
            // Only the first overdue call starts the validation. Later overdue calls still return
            // true, and so still block tests, but start nothing new.
            if (!InsertDataHelper.testInProgress) {
                InsertDataHelper.testInProgress = true;
                // The receiver is registered before the background validation is started.
                AutomatedCollector.registerDkCheckReceiver(SdkGlobals.getAppContext());
                DeploymentKeyRegistration
                        .validateInBackground(SdkGlobals.getApplication(), SdkGlobals.getSessionId(), false,
                                true);
            }
            return true;
        } else {
            // Clearing the flag here means the next time the validity time passes, a fresh
            // validation is launched.
            InsertDataHelper.testInProgress = false;
            return false;
        }
    }

    /**
     * Builds one QoS record from a TestConfig plus the current device state. When savePrefs is
     * true, the test-result fields stay at the default value. When inPassiveMode is false, the row
     * is written synchronously through insertQoSRow, the QoS broadcast is sent, and the method
     * returns true whatever the row outcome. Otherwise the values are packed into a QoSData bundle
     * and queued, and the return value reports only whether queueing worked. An exception also
     * returns true.
     */
    static boolean insertQoS(final TestConfig testConfig, final boolean savePrefs,
                             final boolean inPassiveMode

    ) {
        synchronized (InsertDataHelper.qosDataLock) {
            // The config's sample count serves as the event trigger code. It is compared against
            // EventType codes below and in insertQoSRow.
            final int eventTrigger = testConfig.getSampleCount();
            // Every field starts at the default value, so any reading that is not filled in below
            // is stored as that default rather than as zero.
            double qos90thVoice = TUException.getDefaultValue();
            double qos90thVideo = TUException.getDefaultValue();
            double lossPercent = TUException.getDefaultValue();
            double rateVariance = TUException.getDefaultValue();
            double lostPackets = TUException.getDefaultValue();
            double ulErrors = TUException.getDefaultValue();
            double avgRxBitRate = TUException.getDefaultValue();
            double avgTxBitRate = TUException.getDefaultValue();
            long maxLatency = TUException.getDefaultValue();
            long ulRetries = TUException.getDefaultValue();
            double ulRate = TUException.getDefaultValue();
            long maxJitter = TUException.getDefaultValue();
            double jitterPercent = TUException.getDefaultValue();
            int extraInfoA = TUException.getDefaultValue();
            int extraInfoB = TUException.getDefaultValue();

            int signalQuality = TUException.getDefaultValue();
            int signalStrength = TUException.getDefaultValue();
            int cellid = TUException.getDefaultValue();
            int lac = TUException.getDefaultValue();
            int mcc = TUException.getDefaultValue();
            int mnc = TUException.getDefaultValue();
            int arfcn = TUException.getDefaultValue();
            int psc = TUException.getDefaultValue();
            int csiRsrp = TUException.getDefaultValue();
            int csiRsrq = TUException.getDefaultValue();
            int csiSinr = TUException.getDefaultValue();
            int tac = TUException.getDefaultValue();
            // A missing SSID is stored as the decimal text of the default value.
            String ssid = String.valueOf(TUException.getDefaultValue());
            TUException.getDefaultValue();
            TUException.getDefaultValue();
            TUException.getDefaultValue();
            TUException.getDefaultValue();
            TUException.getDefaultValue();
            TUException.getDefaultValue();

            final int priority1 = testConfig.getPriorityA();
            final int priority2 = testConfig.getPriorityB();
            final int priority3 = testConfig.getPriorityC();

            // Result values are copied only when savePrefs is false. With savePrefs true, the row
            // keeps the defaults for all of them.
            if (!savePrefs) {
                // A disabled config leaves both scores at the default, even though the remaining
                // results below are still copied.
                if (!testConfig.isEnabled()) {
                    qos90thVideo = TUException.getDefaultValue();
                    qos90thVoice = TUException.getDefaultValue();
                } else {
                    qos90thVoice = testConfig.getScoreB();
                    qos90thVideo = testConfig.getScoreA();
                }

                lossPercent = testConfig.getRateRatio();
                rateVariance = testConfig.getFirstTimestamp();
                lostPackets = testConfig.getLostPackets();
                ulErrors = testConfig.getMinRate();
                avgRxBitRate = testConfig.getAverageRate();
                avgTxBitRate = testConfig.getPeakRate();
                maxLatency = testConfig.getLastTimestamp();
                // The rate deviation and loss rate are truncated to long. Any fractional part is
                // dropped.
                ulRetries = (long) testConfig.getRateDeviation();
                ulRate = testConfig.getMeanRate();
                maxJitter = (long) testConfig.getLossRate();
                jitterPercent = testConfig.getRateVariance();
                extraInfoA = testConfig.getRetryCount();
                extraInfoB = testConfig.getErrorCount();
            }

            try {
                // Each string packs three values in a fixed order. The throughput array, for
                // example, holds the average rx rate, the average tx rate and the min rate.
                final String mThroughputArray =
                        SdkUtilityFunctions.arrayToString(new double[]{avgRxBitRate, avgTxBitRate, ulErrors});
                final String mSumArray =
                        SdkUtilityFunctions.arrayToString(new double[]{rateVariance, lostPackets, lossPercent});
                final String mDetailArray =
                        SdkUtilityFunctions.arrayToString(new double[]{maxLatency, ulRetries, ulRate});
                final String mFloatArray =
                        SdkUtilityFunctions.arrayToString(new double[]{maxLatency, maxJitter, jitterPercent});

                // Built by hand as "[maxLatency,extraInfoA,extraInfoB]". For example, 120, 3 and 0
                // give "[120,3,0]".
                final String mExtraInfo =
                        "[".concat(String.valueOf(maxLatency)).concat(",").concat(String.valueOf(extraInfoA))
                                .concat(",").concat(String.valueOf(extraInfoB)).concat("]");

                final String validConfigCheck = testConfig.getSequence();
                final String netQLocation = GoogleLocationService.formatSpeedBearing();

                final Bundle memInfo = PrefsStore.getMemoryInfo(SdkGlobals.getAppContext());
                final Bundle batteryBundle = DeviceBatteryMonitor.getBatteryStatus();
                final Bundle diskBundle = PrefsStore.getDiskInfo(SdkGlobals.getAppContext());

                // Bundle getters return 0 for missing keys, so absent memory, battery or disk
                // readings are stored as 0.
                final long memFree = memInfo.getLong("MEMORY_FREE");
                final double averageValue = SdkGlobals.getAverageValue();
                final double battLevel = batteryBundle.getDouble("BATTERY_LEVEL");
                // The battery state is read as a long and narrowed to int for the row.
                final int battStatus = (int) batteryBundle.getLong("BATTERY_STATE");
                final long diskFree = diskBundle.getLong("DISK_FREE");

                final long rxBytesU = testConfig.getDeadlineMillis();
                final long txBytesU = testConfig.getMaxBytes();
                final long txSpace = testConfig.getDurationMillis();
                final long rxSpace = testConfig.getSampleSize();

                // Differences against the stored totals; the stored total is replaced when the new value is lower
                long speedUp = TUException.getSentinelValue();
                long speedDn = TUException.getSentinelValue();
                // Example: with a stored tx total of 1000, a txSpace of 1500 gives speedUp 500. A
                // txSpace of 800 leaves speedUp at the sentinel and lowers the stored total to
                // 800.
                if (txSpace >= SdkGlobals.getTxBytes()) {
                    speedUp = txSpace - SdkGlobals.getTxBytes();
                } else {
                    SdkGlobals.setTxBytes(txSpace);
                }
                if (rxSpace >= SdkGlobals.getRxBytes()) {
                    speedDn = rxSpace - SdkGlobals.getRxBytes();
                } else {
                    SdkGlobals.setRxBytes(rxSpace);
                }

                // For every trigger except ConnectionEnd, the signal and cell fields are taken
                // from the config. ConnectionEnd rows keep the defaults set above.
                if (eventTrigger != EventType.ConnectionEnd.getCode()) {
                    signalQuality = testConfig.getSignalQuality();
                    signalStrength = testConfig.getSignalStrength();
                    ssid = testConfig.getNetworkName();
                    // Network type code 0 or 1 with no strength reading but a quality reading:
                    // both fields are replaced with the sentinel.
                    if (((SdkGlobals.getNetworkTypeCode() == 0) || (SdkGlobals.getNetworkTypeCode() == 1)) &&
                            (signalStrength == TUException.getDefaultValue()) &&
                            (signalQuality != TUException.getDefaultValue())) {
                        signalQuality = TUException.getSentinelValue();
                        signalStrength = TUException.getSentinelValue();
                    } else if ((SdkGlobals.getNetworkTypeCode() != 0) &&
                            (SdkGlobals.getNetworkTypeCode() != 1) &&
                            (signalStrength != TUException.getDefaultValue())) {
                        signalQuality = TUException.getSentinelValue();
                        signalStrength = TUException.getDefaultValue();
                    } else {
                        cellid = testConfig.getCellId();
                        lac = testConfig.getAreaCode();
                        mcc = testConfig.getCountryCode();
                        mnc = testConfig.getNetworkCode();
                        arfcn = testConfig.getRadioType();
                        psc = testConfig.getChannel();
                        csiRsrp = testConfig.getBandwidth();
                        csiRsrq = testConfig.getCarrierCount();
                        csiSinr = testConfig.getFrequency();
                        tac = testConfig.getRank();
                    }
                }

                final long upPktLoss = testConfig.getTotalBytes();
                final long dnPktLoss = testConfig.getTotalTimeMillis();
                final int connType = testConfig.getConnectionType();
                final String rttRange = testConfig.getLatencyList();
                final String rttAvg = testConfig.getJitterList();
                final String jitter = testConfig.getLossList();
                final int eventCode = testConfig.getMode();
                final int burstCount = testConfig.getBatchSize();
                final int batchSeq = testConfig.getBatchOffset();
                final int burstSeq = testConfig.getAttempts();
                final int pktCountSent = testConfig.getFailures();
                final int pktCountRecv = testConfig.getSuccesses();
                // Uptime comes from elapsed realtime, which also counts time spent asleep. It is
                // independent of wall-clock changes.
                final long deviceUptime = DeviceInfo.getElapsedRealtime();

                // Direct path: the row is written on the calling thread while qosDataLock is held.
                // The Bundle returned by insertQoSRow is ignored, so the broadcast is sent and
                // true is returned even when the row is dropped.
                if (!inPassiveMode) {
                    // The row timestamp is the current time rounded to seconds, not the config's
                    // own timestamps.
                    final long sctsSecond =
                            SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis());
                    // The config's timeout value is the QoS sequence that insertQoSRow uses to
                    // resolve the connection row.
                    final long qosSequence = testConfig.getTimeoutMillis();
                    InsertDataHelper.insertQoSRow(connType, qosSequence, qos90thVoice, qos90thVideo,
                            mThroughputArray, signalStrength, signalQuality, validConfigCheck, mSumArray,
                            mFloatArray, txSpace, rxBytesU, rxSpace, txBytesU, mDetailArray, sctsSecond,
                            netQLocation, memFree, averageValue, battLevel, battStatus, diskFree, speedUp,
                            speedDn, cellid, lac, mcc, mnc, arfcn, psc, csiRsrp, csiRsrq, csiSinr, tac, ssid,
                            upPktLoss, dnPktLoss, eventTrigger, deviceUptime, rttRange, rttAvg, jitter,
                            priority1, priority2, mExtraInfo, priority3, eventCode, burstCount, batchSeq,
                            burstSeq, pktCountSent, pktCountRecv, savePrefs);
                    DbInsertRunnable.broadcastQosData(testConfig.getTimeoutMillis(),
                            testConfig.getIntervalMillis(), testConfig.isEnabled(), testConfig.isRunning());
                    return true;
                }

                // Passive path: the same values are packed under fixed keys for DbInsertRunnable.
                // Q0 carries the value that the direct path passes as qosSequence.
                final Bundle bData = new Bundle();
                bData.putString("Function", "QoSData");
                bData.putInt("CID", connType);
                bData.putLong("Q0", testConfig.getTimeoutMillis());
                bData.putDouble("Q1", qos90thVoice);
                bData.putDouble("Q2", qos90thVideo);
                bData.putString("Q3", mThroughputArray);
                bData.putString("Q6", validConfigCheck);
                bData.putString("T1", mSumArray);
                bData.putString("T2", mFloatArray);
                bData.putLong("T3", txSpace);
                bData.putLong("T4", rxBytesU);
                bData.putLong("T5", rxSpace);
                bData.putLong("T6", txBytesU);
                bData.putString("T10", mDetailArray);

                bData.putLong("CD", testConfig.getIntervalMillis());
                bData.putString("TQ11", netQLocation);
                bData.putLong("TQ13", memFree);
                bData.putDouble("TQ14", averageValue);
                bData.putDouble("TQ15", battLevel);
                bData.putInt("TQ16", battStatus);
                bData.putLong("TQ17", diskFree);
                bData.putLong("TQ18", speedUp);
                bData.putLong("TQ19", speedDn);

                bData.putInt("Q4", signalStrength);
                bData.putInt("Q5", signalQuality);

                bData.putInt("TQ20", cellid);
                bData.putInt("TQ21", lac);
                bData.putInt("TQ22", mcc);
                bData.putInt("TQ23", mnc);
                bData.putInt("TQ24", arfcn);

                bData.putInt("TQ36", psc);
                bData.putInt("TQ37", csiRsrp);
                bData.putInt("TQ39", csiRsrq);
                bData.putInt("TQ38", csiSinr);
                bData.putInt("TQ40", tac);
                bData.putString("TQ41", ssid);

                bData.putLong("TQ25", upPktLoss);
                bData.putLong("TQ26", dnPktLoss);
                bData.putInt("TQ27", eventTrigger);

                bData.putString("TQ29", rttRange);
                bData.putString("TQ30", rttAvg);
                bData.putString("TQ31", jitter);

                bData.putInt("TQ32", priority1);
                bData.putInt("TQ33", priority2);
                bData.putString("TQ34", mExtraInfo);
                bData.putInt("TQ35", priority3);

                bData.putInt("TQ42", eventCode);
                bData.putInt("TQ43", burstCount);
                bData.putInt("TQ44", batchSeq);
                bData.putInt("TQ45", burstSeq);
                bData.putInt("TQ46", pktCountSent);
                bData.putInt("TQ47", pktCountRecv);
                // These four entries carry the same values the direct path passes to
                // broadcastQosData.
                bData.putLong(BroadcastKeys.getTimeoutKey(), testConfig.getTimeoutMillis());
                bData.putLong(BroadcastKeys.getIntervalKey(), testConfig.getIntervalMillis());
                bData.putBoolean(BroadcastKeys.getEnabledKey(), testConfig.isEnabled());
                bData.putBoolean(BroadcastKeys.getRunningKey(), testConfig.isRunning());

                bData.putLong("TQ28", deviceUptime);
                bData.putBoolean("IN_PASSIVE_MODE", savePrefs);
                return InsertDataHelper.executeInBackground(new DbInsertRunnable(bData));
            } catch (final Exception e) {
                // Errors are logged and then reported as true, so the caller cannot tell a failure
                // from a successful insert.
                QuotaLogger.logError(TAG, "Could not insert QOS row", e);
                return true;
            }
        }
    }

    /**
     * Validates and writes one QoS row under qosRowLock. Before any write it can drop the row in
     * two ways: the sanity filter rejects the sequence and trigger, or no connection ID can be
     * resolved. Either drop returns Success false with an explanatory MESSAGE. After validation it
     * overwrites the stored tx/rx totals with this row's values and inserts the row. -1 and -2
     * from insertRow become MESSAGE "FAILED", and any other result becomes "SUCCESS".
     */
    static Bundle insertQoSRow(final int connType, final long qosSequence,
                               final double downloadTest, final double uploadTest, final String mThroughputArray,
                               final int signalStrength, final int signalQuality, final String validConfigCheck,
                               final String peakTp, final String totalTp, final long txSpace,
                               final long rxBytesU, final long rxSpace, final long txBytesU,
                               final String rttRange, final long sctsSecond, final String netQLocation,
                               final long memFree, final double scTsU, final double battLevel,
                               final int battStatus, final long diskFree, final long speedUp,
                               final long speedDn,

                               final int cellid, final int lac, final int mcc, final int mnc, final int arfcn,
                               final int psc, final int csiRsrp, final int csiRsrq, final int csiSinr,
                               final int tac, final String ssid, final long upPktLoss,
                               final long dnPktLoss, final int eventTrigger, final long upTime, final String jitter,
                               final String rttAvg, final String lossRate, final int priority1,
                               final int priority2, final String mExtraInfo, final int priority3,
                               final int eventCode, final int burstCount, final int batchSeq, final int burstSeq,
                               final int pktCountSent, final int pktCountRecv,

                               final boolean storeResultsInDb
    ) {
        // connType doubles as the candidate connection ID. Lookups may replace it below.
        int connId = connType;
        final Bundle outputBundle = new Bundle();

        synchronized (InsertDataHelper.qosRowLock) {
            // If the event doesn't pass the sanity filter, drop it
            if (!AutomatedCollector.isQosInsertAllowed(qosSequence, eventTrigger)) {
                final String message =
                        "QOS DROPPED - Failed to pass sanity filter - Trigger: ".concat(String.valueOf(eventTrigger));
                QuotaLogger.logWarning(TAG, message);
                outputBundle.putBoolean("Success", false);
                outputBundle.putString("MESSAGE", message);
                return outputBundle;
            }
            // Three trigger groups are handled. ConnectionEnd and ExportStart keep the given ID
            // only when that connection's stored C5 equals qosSequence. ConnectionChange and
            // LocationChange look the ID up with storeResultsInDb forced to false. Every other
            // trigger passes the caller's flag through.
            if (eventTrigger != EventType.ConnectionEnd.getCode() &&
                    eventTrigger != EventType.ExportStart.getCode()) {
                if (eventTrigger != EventType.ConnectionChange.getCode() &&
                        eventTrigger != EventType.LocationChange.getCode()) {
                    connId = AutomatedCollector.findConnectionId(qosSequence, connId, storeResultsInDb);
                } else {
                    connId = AutomatedCollector.findConnectionId(qosSequence, connId, false);
                }
            } else if (ConditionChecker.getFieldValue(connId, "C5") != qosSequence) {
                // The stored connection must carry the same sctsMillis value
                connId = -1;
            }

            // A -1 from either path drops the row. This drop is logged at debug level, while a
            // sanity-filter drop is logged as a warning.
            if (connId == -1) {
                final String message =
                        "QOS DROPPED - FAILED to validate connection ID - Trigger: ".concat(String.valueOf(eventTrigger));
                QuotaLogger.logDebug(TAG, message);
                outputBundle.putBoolean("Success", false);
                outputBundle.putString("MESSAGE", message);
                return outputBundle;
            }
            if (eventTrigger == EventType.OnStop.getCode()) {
                DatabaseUtil.getElapsedValue(qosSequence);
            }

            // The totals are updated only after validation, so a dropped row does not move the
            // baseline that insertQoS computes speedUp and speedDn from.
            SdkGlobals.setTxBytes(txSpace);
            SdkGlobals.setRxBytes(rxSpace);

            String message = "";
            boolean success = false;
            try {
                final long qosRowInserted = DatabaseHelper.insertRow(
                        QosTable.buildValues(connId, qosSequence, downloadTest, uploadTest,
                                mThroughputArray, signalStrength, signalQuality, validConfigCheck, peakTp,
                                totalTp, txSpace, rxBytesU, rxSpace, txBytesU, rttRange, sctsSecond,
                                netQLocation, memFree, scTsU, battLevel, battStatus, diskFree, speedUp,
                                speedDn,

                                cellid, lac, mcc, mnc, arfcn, psc, csiRsrp, csiSinr, csiRsrq, tac,
                                ssid, upPktLoss, dnPktLoss, eventTrigger, upTime, jitter, rttAvg, lossRate,
                                priority1, priority2, mExtraInfo, priority3, eventCode, burstCount,
                                batchSeq, burstSeq, pktCountSent, pktCountRecv), QosTable.qosTable,
                        "TNAT_DBTABLE_QoS");
                // Failure codes are handled as in insertConnection: both mean "FAILED", and only
                // -2 also logs a version mismatch.
                if ((qosRowInserted == -2) || (qosRowInserted == -1)) {
                    message = "FAILED";
                    if (qosRowInserted == -2) {
                        QuotaLogger.logMessage(TAG, "*** DB INSERT DONE: FAILED  DB UPGRADE***",
                                "VERSION MISMATCH");
                    }
                } else {
                    message = "SUCCESS";
                    success = true;
                }
            } catch (final Exception e) {
                QuotaLogger.logError(TAG, "Could not insert QoS items into DB", e);
                message = "FAILED";
            }
            outputBundle.putBoolean("Success", success);
            outputBundle.putString("MESSAGE", message);
            return outputBundle;
        }
    }

    /*
     * Inserts the Wi-Fi scan results contained in the bundle, if there are any.
     */
    static Bundle insertWifiData(final Bundle myBundle, final String location,
                                 final long sdkSessionId) {
        // The output bundle is created before the lock is taken, and each call gets its own.
        final Bundle output = new Bundle();

        synchronized (InsertDataHelper.wifiLock) {

            try {
                // A throwaway instance is needed because insertScanResults is an instance method.
                final InsertDataHelper insertDataHelper = new InsertDataHelper();
                // The scan results are expected under the "ScanResults" key as a parcelable list.
                final List<ScanResult> results = myBundle
                        .<ScanResult>getParcelableArrayList("ScanResults");
                // A null or empty list returns only a MESSAGE with no Success key.
                // Bundle.getBoolean then reads Success as false.
                if ((results != null) && (results.size() != 0)) {
                    final boolean success = insertDataHelper.insertScanResults(results, sdkSessionId, location);
                    if (success) {
                        output.putBoolean("Success", true);
                        output.putString("MESSAGE", "Wifi Data Inserted");
                    } else {
                        output.putBoolean("Success", false);
                        output.putString("MESSAGE", "Could not input wifi data into DB");
                    }
                    return output;

                } else {

                    output.putString("MESSAGE", "No Access Points Detected");
                    return output;
                }
            } catch (final Exception e) {
                // The exception path sets Success false but adds no MESSAGE.
                QuotaLogger.logError(TAG, "Error sending data to Asyc for Wifi insertion.", e);
                output.putBoolean("Success", false);
                return output;
            }
        }

    }

    /**
     * Picks a random key of the sample cache, walks that key's samples in order, and returns the
     * first one isTestUsable accepts. Rejected samples, and keys left with no samples, are removed
     * from a working copy so they are not tried again. Returns null when nothing qualifies or when
     * anything throws.
     */
    private NetworkSample pickRandomTest() {
        NetworkSample retval = null;

        try {

            // get the cache, rebuilding it from local storage when empty
            if ((SdkGlobals.getSampleCache() == null) || SdkGlobals.getSampleCache().isEmpty()) {
                SdkGlobals.setSampleCache(ConfigSync.buildSampleCache(
                        QoSPreferences.getFullConfig(SdkGlobals.getAppContext(), null),
                        ConfigSync.getDefaultSample()));
            }

            if ((SdkGlobals.getSampleCache() == null) || SdkGlobals.getSampleCache().isEmpty()) {
                // No cached sample
                return retval;
            }

            // use the temp copy to keep track of what has been checked
            final Map<String, List<NetworkSample>> tempMap = InsertDataHelper.copyTestMap(SdkGlobals.getSampleCache());

            // The pass count equals the number of keys. A pass that finds nothing usable removes
            // its key, so with 3 keys at most 3 passes run.
            final int totalTest = SdkGlobals.getSampleCache().size();

            Random rnd;
            for (int i = 0; i < totalTest; i++) {
                // Select a random key and check each of its test samples

                rnd = new Random();
                int intRandom;

                // The bound is the number of keys still left, so the pick always falls among
                // untried keys.
                intRandom =
                        rnd.nextInt(tempMap.size());

                final ArrayList<String> keyVal = new ArrayList<String>(tempMap.keySet());
                String keyRetVal = "";
                if (!keyVal.isEmpty()) {
                    keyRetVal = keyVal.get(intRandom);
                } else {
                    break;
                }
                // The loop iterates over a copy because it removes entries from the tempMap list
                // as it goes.
                final ArrayList<NetworkSample> samples =
                        new ArrayList(tempMap.get(keyRetVal));
                for (int j = 0; j < samples.size(); j++) {
                    if (isTestUsable(samples.get(j))) {
                        retval = samples.get(j);
                        return retval;
                    } else {
                        tempMap.get(keyRetVal).remove(samples.get(j));
                        // Once a key has no samples left, it is removed so later passes cannot
                        // pick it.
                        if (tempMap.get(keyRetVal).size() == 0) {
                            tempMap.remove(keyRetVal);
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            QuotaLogger.logDebug(TAG, "Error trying to find a random test: " + ex.getMessage());
        }

        return retval;
    }

    /**
     * Copies only the map and its lists. The NetworkSample objects themselves are shared with the
     * original.
     */
    private static Map<String, List<NetworkSample>> copyTestMap(
            final Map<String, List<NetworkSample>> testMap) {
        final Map<String, List<NetworkSample>> retval =
                new HashMap<String, List<NetworkSample>>();
        for (final Map.Entry<String, List<NetworkSample>> entry : testMap.entrySet()) {
            final List<NetworkSample> newTests = new ArrayList(entry.getValue());
            retval.put(entry.getKey(), newTests);
        }

        return retval;
    }

    /*
     * Queues a throughput test if one is due and usable, otherwise a server response test if
     * allowed, otherwise records a passive QoS result.
     */
    boolean startQoSTest(final boolean dsConfig, final int oldEventTrigger,
                         final long throughputEvent, final Bundle extraData) {
        // The lock serializes test selection, so two concurrent triggers do not each pick and
        // queue a test at the same moment.
        synchronized (InsertDataHelper.startQoSLock) {

            NetworkSample selectedTest = null;

            try {

                // A throughput test is considered only when the caller allows it and the scheduler
                // says one is due at the event time in seconds.
                final boolean allowDlTest = dsConfig;
                if (allowDlTest &&
                        TestScheduler.isDueForTest(SdkGlobals.getAppContext(),
                                SdkUtilityFunctions.roundMillisToSeconds(throughputEvent),
                                true)) {
                    selectedTest = pickRandomTest();
                }

                // pickRandomTest can still return null even when a test is due. The code then
                // falls back to the server response branch.
                if (selectedTest != null) {
                    QuotaLogger.logDebug(TAG, "Adding to Queue: Throughput test at time: " +
                            System.currentTimeMillis());
                    // Submission only queues the test. The runnable checks its own conditions
                    // again when it runs.
                    TaskDispatcher.submit(new ThroughputTestRunnable(oldEventTrigger,
                            throughputEvent, selectedTest, extraData), "THROUGHPUT_TEST");

                } else {
                    // do a server test if allowed
                    selectedTest = ConfigSync.getDefaultSample();
                    if (TestScheduler
                            .isTestAllowed(selectedTest, SdkGlobals.getAppContext(),
                                    SdkUtilityFunctions.roundMillisToSeconds(throughputEvent),
                                    false)) {
                        QuotaLogger.logDebug(TAG, "Adding to Queue: Server Response test at time: " +
                                System.currentTimeMillis());
                        TaskDispatcher.submit(new ServerResponseTestRunnable(oldEventTrigger,
                                throughputEvent, selectedTest, extraData), "SERVER_RESPONSE_TEST");
                    } else {
                        // no test is allowed, so record a passive result
                        final int connectionId = AutomatedCollector.getConnectionId();
                        AutomatedCollector
                                .insertPassiveTest(throughputEvent, false, true, EventType.fromCode(oldEventTrigger),
                                        false, connectionId, extraData);
                    }

                }
            } catch (final Exception e) {
                QuotaLogger
                        .logError(TAG, "Error occurred while doing QoS with. Had_TP?: " + dsConfig,
                                e);
                // False is returned only when an exception occurs. Every completed branch,
                // including the passive record, returns true.
                return false;
            }
            return true;
        }
    }

    /*
     * A test is usable when Wi-Fi or cellular is available, the network and location filters
     * match, and the limit and quota checks pass.
     */
    private boolean isTestUsable(final NetworkSample aParamCursor) {
        // Each check runs only when the previous one has passed. The first failing check leaves
        // retValue false.
        boolean retValue = false;

        boolean locFilter = false;
        boolean networkFilter = false;

        // Neither Wi-Fi nor cellular being available rejects the sample outright.
        if (CellInfoUtils.isWifiAvailable(SdkGlobals.getAppContext()) ||
                CellInfoUtils
                .isCellAvailable(SdkGlobals.getAppContext())) {
            networkFilter = TestScheduler.matchesNetworkFilter(aParamCursor);
            if (networkFilter) {
                // The sample's location filter string is parsed and checked with the flag true and
                // a null final argument.
                locFilter = SdkUtilityFunctions.isLocationInFilter(
                        SdkUtilityFunctions.parseLocationFilter(aParamCursor.getLocationFilter()), true, null);
                if (locFilter) {
                    // The limit is checked at the current time in seconds. The quota is asked only
                    // when the sample is within that limit.
                    final boolean isWithinLimit =
                            DataQuotaManager.isWithinLimit(SdkGlobals.getAppContext(),
                                    SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis()),
                                    aParamCursor);
                    if (isWithinLimit) {
                        retValue = DataQuotaManager.isQuotaAvailable(SdkGlobals.getAppContext(), aParamCursor);
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Writes one visibility row for each of the first ten access points, in list order. For
     * example, 14 results give 10 rows and 3 results give 3 rows. insertRow return codes are not
     * checked, so success turns false only when an exception is thrown.
     */
    private boolean insertScanResults(final List<ScanResult> accessPoints, final long sctsSeconds,
                                      final String location) {
        boolean success = true;
        try {
            success = true;
            int poles = 10;
            String poleBssid;
            String poleSsid;
            int polelevel;
            int poleFrequency;

            // Caps the loop at the list size when fewer than ten results are present.
            if (accessPoints.size() < 10) {
                poles = accessPoints.size();
            }

            // insert at most ten access points that were detected at this sctsSeconds
            for (int i = 0; i < poles; i++) {
                poleBssid = accessPoints.get(i).BSSID;
                poleSsid = accessPoints.get(i).SSID;
                polelevel = accessPoints.get(i).level;
                poleFrequency = accessPoints.get(i).frequency;
                DatabaseHelper
                        .insertRow(WifiVisibilityTable.buildValues(sctsSeconds, poleBssid, poleSsid,
                                polelevel, poleFrequency, location, accessPoints.get(i).capabilities),
                                WifiVisibilityTable.wifiTable, "TNAT_DBTABLE_WifiVisibility");
            }
        } catch (final Exception e) {
            QuotaLogger.logError(TAG, "Could not insert Wifi items into DB", e);
            success = false;
        }

        return success;
    }

    /**
     * True means only that the executor accepted the runnable. False means execute threw, for
     * example when a shut-down executor rejects the task.
     */
    protected static boolean executeInBackground(final DbInsertRunnable myRunnable) {
        try {

            SdkGlobals.getDbExecutor().execute(myRunnable);
            return true;

        } catch (final Exception ex) {
            QuotaLogger.logError(TAG, "Error while spawning thread - ES.", ex);
        }
        return false;
    }

    /*
     * Runs a throughput test, or records a passive result when the test quota does not allow it
     */
    protected static class ThroughputTestRunnable implements Runnable {
        /**
         * The trigger holds an EventType code and the timestamp holds the event time in
         * milliseconds. Both are compared against sync state when run executes.
         */
        int trigger = -1;
        long timestamp = 0;
        NetworkSample test = null;
        Bundle extras = null;

        ThroughputTestRunnable(final int _trigger, final long _timestamp, final NetworkSample _test,
                               final Bundle _extras) {
            this.trigger = _trigger;
            this.timestamp = _timestamp;
            this.test = _test;
            this.extras = _extras;
        }

        @Override
        public void run() {
            // A null test means nothing was selected, so nothing runs.
            if (test == null) {
                return;
            }

            // Block the test while the configuration is being refreshed
            else if (InsertDataHelper.startTestIfDue()) {
                return;
            }
            // Don't let any OnStart or ConnectionChange tests run before the last sync time
            if ((trigger == EventType.OnStart.getCode() ||
                    trigger == EventType.ConnectionChange.getCode()) &&
                    timestamp < SdkGlobals.getLastSyncTime()) {
                return;

            }
            try {

                // The connection ID is read once, before the quota check, so both the passive
                // branch and the test run use the same value.
                final int connectionId = AutomatedCollector.getConnectionId();

                // The sample's server id is parsed as an int. A non-numeric id throws
                // NumberFormatException, which the last catch logs.
                if (!DataQuotaChecker.isWithinTestQuota(SdkGlobals.getAppContext(),
                        NetworkTypeResolver.fromId(Integer.parseInt(test.getServerId())))) {
                    // Over quota, the sample's quota is still consumed and a passive result is
                    // recorded in place of the test.
                    DataQuotaManager.consumeQuota(SdkGlobals.getAppContext(), test);
                    AutomatedCollector
                            .insertPassiveTest(timestamp, false, true, EventType.fromCode(trigger), false,
                                    connectionId, extras);
                } else {
                    // update last test time in prefs for in quota tests
                    QoSPreferences
                            .setLastTestTime(SdkGlobals.getAppContext(), test.getTestKey(),
                                    SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis()));
                    if (!Connectivity.isConnected()) {
                        ThroughputRunner.runThroughputTest(test, connectionId, trigger, extras);
                    }
                }
            } catch (final TUException e) {
                QuotaLogger.logError(TAG, " throughput test error1 ", e);
            } catch (final InterruptedException e) {
                QuotaLogger.logError(TAG, " throughput test error2 ", e);
            } catch (final Exception e) {
                QuotaLogger.logError(TAG, " throughput test error3 ", e);
            }
        }

    }

    /*
     * Runs a server response test, or records a passive result when the quota does not allow it
     */
    protected static class ServerResponseTestRunnable implements Runnable {
        int trigger = -1;
        long timestamp = 0;
        NetworkSample test = null;
        Bundle extras = null;

        ServerResponseTestRunnable(final int _trigger, final long _timestamp,
                                   final NetworkSample _test, final Bundle _extras) {
            this.trigger = _trigger;
            this.timestamp = _timestamp;
            this.test = _test;
            this.extras = _extras;
        }

        @Override
        public void run() {

            try {
                if (test == null) {
                    return;
                }

                // Block the test while the configuration is being refreshed
                else if (InsertDataHelper.startTestIfDue()) {
                    return;
                }
                // Don't let any OnStart or ConnectionChange tests run before the last sync time
                if ((trigger == EventType.OnStart.getCode() ||
                        trigger == EventType.ConnectionChange.getCode()) &&
                        timestamp < SdkGlobals.getLastSyncTime()) {
                    return;

                }
                // Falls back to 1 when getLastRecordId returns 0. Unlike the throughput runnable,
                // this test is tagged with the last connection row id rather than
                // AutomatedCollector.getConnectionId.
                int recId = 1;
                final int lastRecordId =
                        DbUtilities.getLastRecordId(SdkGlobals.getDatabase(), DatabaseTables.connectionTable);
                if (lastRecordId != 0) {
                    recId = lastRecordId;
                }

                // do the quota check for a server response
                if (!DataQuotaChecker.isWithinQuota(SdkGlobals.getAppContext(),
                        Integer.parseInt(test.getPrimaryPort()),
                        Integer.parseInt(test.getSecondaryPort()))) {
                    // insert a passive result
                    final int tempCid = AutomatedCollector.getConnectionId();
                    AutomatedCollector
                            .insertPassiveTest(timestamp, false, true, EventType.fromCode(trigger),
                                    false, tempCid, extras);
                    return;
                } else {
                    if (!Connectivity.isConnected()) {
                        ThroughputRunner.runServerResponseTest(test, recId, trigger, extras);
                    }
                }
            } catch (final TUException e) {
                QuotaLogger.logError(TAG, " server Response Runnable error1 ", e);
            } catch (final InterruptedException e) {
                QuotaLogger.logError(TAG, " server Response Runnable error2 ", e);
            } catch (final Exception e) {
                QuotaLogger.logError(TAG, " server Response Runnable error3 ", e);
            }
        }

    }
}
