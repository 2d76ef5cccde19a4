/*
 * Runs one export pass on a worker thread. It checks with AutomatedCollector whether to export,
 * marks the SDK active and stops collection. When the QoS table has rows, it verifies the device
 * id, checks network conditions, records an export-start event and resets the database. Then it
 * marks a cleanup as pending, hands the database to DbExporter, reads three flags from the
 * returned Bundle and may purge the tables. Finally it updates export-time and failure
 * preferences, may reschedule the export timer, and reports the outcome to local listeners through
 * sendResultBroadcast.
 */
package com.pritavex.sdk.framework;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

/**
 *
 * Runnable that exports the collected data and broadcasts the result.
 *
 */
class ExportRunnable implements Runnable {

    private static final String TAG = "TNAT_SDK_ExportHelper";
    /**
     * Keys read from the Bundle that DbExporter returns.
     */
    private static final String EXPORT_RESULT_FLAG = "Export_Result_Flag";
    private static final String CONNECTIVITY_ISSUE_FLAG = "CONNECTIVITY_ISSUE_Flag";
    private static final String DB_CLEAR_REQUEST_FLAG = "DB_CLEAR_REQUEST_Flag";

    private boolean forceExport = false;
    private boolean connectivityRetry = false;
    private boolean clearRequested = false;

    /**
     * retryFromStart is stored as connectivityRetry. It both suppresses failure bookkeeping and
     * travels back to listeners as the "from start" extra.
     */
    protected ExportRunnable (final boolean forceExport, final boolean retryFromStart,
                              final boolean clearRequested) {
        this.forceExport = forceExport;
        this.connectivityRetry = retryFromStart;
        this.clearRequested = clearRequested;
    }

    @Override
    public void run () {
        try {
            // The SDK is not marked active on this path, so it only reports failure.
            if (!AutomatedCollector.shouldExport(forceExport, connectivityRetry, clearRequested)) {
                sendResultBroadcast (false, connectivityRetry, false);
                return;
            }

            // mark SDK as being active
            SdkGlobals.setActive (true);
            // if data collection is running, shut it down
            AutomatedCollector.stopDataCollection ();

            // check whether there is any data to export
            final boolean isEmpty = DatabaseUtil.isTableEmpty (QosTable.qosTable);
            // prepare for the export by getting a baseline timestamp.
            final long exportTime = System.currentTimeMillis ();
            // This rounded value is the timestamp passed to the network check and to the database
            // reset.
            long sTimeStamp = SdkUtilityFunctions.roundMillisToSeconds (exportTime);

            if (!isEmpty) {
                // A failed device id check wipes every table and reports failure without
                // exporting.
                if (!AutomatedCollector.checkDeviceId()) {
                    SdkGlobals.setActive (false);
                    DbUtilities.clearAllTables (SdkGlobals.getDatabase(), true);
                    sendResultBroadcast (false, connectivityRetry, false);
                    return;
                }
                int networkType;
                // With checking enabled, checkNetwork doubles as a gate: the error value aborts
                // the export. Otherwise the current network type is used only to tag the start
                // event.
                if (ConditionChecker.isCheckEnabled()) {
                    networkType = ConditionChecker.checkNetwork (sTimeStamp);
                    if (networkType == TUException.getErrorValue()) {
                        SdkGlobals.setActive (false);
                        sendResultBroadcast (false, connectivityRetry, false);
                        return;
                    }
                } else {
                    networkType = ConditionChecker.getNetworkType();
                }

                // if this is NOT a follow-up to a failed connectivity run
                if (!connectivityRetry && SdkGlobals.isInitialized()) {
                    AutomatedCollector.insertPassiveTest (exportTime, false, true, EventType.ExportStart, false, networkType, null);
                }

                DatabaseUtil.resetDatabase (sTimeStamp);

            }

            // The pending flag is set before the export and cleared only after it returns, so a
            // pass that dies in between leaves it true.
            PreferenceStore.setDbCleanupPending (SdkGlobals.getAppContext(), true);
            // close the database before exporting
            if (Build.VERSION.SDK_INT > 27) {
                SdkGlobals.getDatabase().close();
            }

            // now send out all the export data from database
            final Bundle result = DbExporter.exportDatabase (SdkGlobals.getAppContext(),
                    "TNData", SdkGlobals.getSessionId (), isEmpty);

            // A missing key reads as false, so a Bundle without these flags counts as a failed
            // export with no purge.
            final boolean exportStatus = result.getBoolean (EXPORT_RESULT_FLAG, false);
            final boolean connectivityIssue = result.getBoolean (CONNECTIVITY_ISSUE_FLAG, false);
            final boolean clearDb = result.getBoolean (DB_CLEAR_REQUEST_FLAG, false);
            // The database reference is taken after the export. A null here skips the purge and
            // ends the run before any preference update or broadcast.
            final SQLiteDatabase db = SdkGlobals.getDatabase();

            // purge the database if possible
            if (clearDb && db != null) {
                DbUtilities.clearAllTables (db, true);
            }

            PreferenceStore.setDbCleanupPending (SdkGlobals.getAppContext(), false);
            SdkGlobals.setActive (false);
            final long finishTime = System.currentTimeMillis ();
            // The timestamp is recomputed from the finish time for the device-info check below.
            sTimeStamp = SdkUtilityFunctions.roundMillisToSeconds (finishTime);
            if (db == null) {
                return;
            }

            AutomatedCollector.checkDeviceInfo (sTimeStamp);

            // On success the export time is recorded and the size warning is reset. If the
            // previous export had failed, that flag flips to "first success after fail" and the
            // timer is rescheduled.
            if (exportStatus) {
                PreferenceStore.setLastExportTime (SdkGlobals.getAppContext(), finishTime);
                DbUtilities.setSizeWarningSent (false);
                if (PreferenceStore.isLastExportFailed (SdkGlobals.getAppContext())) {
                    PreferenceStore.setLastExportFailed (SdkGlobals.getAppContext(), false);
                    PreferenceStore.setFirstSuccessExportAfterFail (SdkGlobals.getAppContext(), true);
                    AutomatedCollector.scheduleExportTimer(true, false);
                } else {
                    PreferenceStore.setFirstSuccessExportAfterFail (SdkGlobals.getAppContext(), false);
                }
            } else {
                // Failure bookkeeping applies only to initialized, non-retry runs. A failure is
                // recorded only if there was data. A connectivity issue schedules the timer and
                // marks the export as failed, which the next success detects.
                if (SdkGlobals.isInitialized() && !connectivityRetry) {
                    if (!isEmpty) {
                        ConditionChecker.recordFailure();
                    }
                    if (connectivityIssue) {
                        AutomatedCollector.scheduleExportTimer(true, false);
                        PreferenceStore.setLastExportFailed (SdkGlobals.getAppContext(), true);
                    }

                }
                QuotaLogger.logDebug (TAG, "Export failed! Conn issue:" + String.valueOf (connectivityIssue));
            }

            // clearDb is sent under the "db empty" extra.
            sendResultBroadcast (exportStatus, connectivityRetry, clearDb);
        } catch (final Exception e) {
            QuotaLogger.logError (TAG, "Exception in ExportRunnable.", e);
            // Any exception clears the active flag and reports failure, so listeners still get a
            // result.
            SdkGlobals.setActive (false);
            sendResultBroadcast (false, connectivityRetry, false);
        }
    }

    /**
     * Static so callers without an instance can report an outcome; it carries three boolean extras
     * on the export-complete action through the local broadcaster.
     */
    static void sendResultBroadcast (final boolean success, final boolean noConnectivityRecheck, final boolean emptyDb) {
        final Intent intent = new Intent ();
        intent.setAction (TelemetryKeys.getExportCompleteKey ());
        intent.putExtra (TelemetryKeys.getExportSuccessKey (), success);
        intent.putExtra (TelemetryKeys.getExportFromStartKey (), noConnectivityRecheck);
        intent.putExtra (TelemetryKeys.getExportDbEmptyKey (), emptyDb);

        LocalBroadcaster.getInstance (SdkGlobals.getAppContext()).dispatch(intent);
    }

}
