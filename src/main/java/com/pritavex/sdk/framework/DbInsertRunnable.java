/*
 * Takes one record described by a Bundle, writes it to the local SQLite database through
 * InsertDataHelper, and reports the outcome asynchronously. run picks a branch from the "Function"
 * string (Wi-Fi scan, connection or QoS record), reads that branch's keyed values, inserts them
 * and collects what comes back in a result bundle. notifyResult then copies connection details
 * into SdkGlobals on TaskExecutor and may restart collection through AutomatedCollector. Records
 * are dropped while SdkGlobals reports an active or paused state, except QoS records whose TQ27
 * code is the export-start event.
 */
package com.pritavex.sdk.framework;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Each instance handles only the Bundle given to its constructor, which is stored by reference, so
 * the caller should leave that Bundle unchanged once handed over.
 */
final class DbInsertRunnable implements Runnable {
  private static final String TAG = "TNAT_DB_InsertRunnable";
  Bundle args;

  protected DbInsertRunnable(Bundle args) {
    super();
    this.args = args;
  }

  /**
   * Every failure inside is caught and logged, so nothing propagates to the executing thread;
   * after an exception no result is notified.
   */
  @Override public final void run() {
    try {

      final SQLiteDatabase db = SdkGlobals.getDatabase();

      // With no open database the record is discarded and no result is sent.
      if (db == null) {
        QuotaLogger.logDebug(TAG, "DB instance null. DB insert aborted.");
        return;
      }
      final String function = args.getString("Function");
      Bundle returnBundle = new Bundle();
      // Either flag being true blocks the insert below; they are read once, before dispatch.
      boolean midExport = SdkGlobals.isActive();
      boolean midArchive = SdkGlobals.isPaused();
      if(function != null &&
          function.contains("QoSData")){
        // A QoS record whose TQ27 progress code equals EventType.ExportStart is still inserted
        // while isActive is true; a paused state still blocks it.
        if(args.getInt("TQ27") ==
            EventType.ExportStart.getCode()){
          midExport = false;
        }
      }
      if(midExport || midArchive) {
        String message = "Mid export, not inserting " + function
            + " record because of: midExport= " + midExport
            + " midArchive= " + midArchive;
        // Dropping a connection record also clears the first-connection flag.
        if (function != null && function.contains("ConnectionData")) {
          SdkGlobals.setFirstConnectionInserted(false);
        }
        QuotaLogger.logDebug(TAG, message);
        // Passing null makes notifyResult return at once, so nothing is reported for the dropped
        // record; collection is still resumed before returning.
        notifyResult(null);
        AutomatedCollector.resumeDataCollection();
        return;
      }
      boolean safeToInsert = DbUtilities.checkDbSize(SdkGlobals.getAppContext(), "TNData");
      // When the size check passes, collection is resumed, an export is marked pending and the
      // still-empty returnBundle is notified; with no Success, FROM_START_CONN or CONN_ID entries
      // that result is only logged. The branch dispatch below does not depend on this check.
      if (safeToInsert) {
        if (function != null && function.contains("ConnectionData")) {
          // For connection records the C4 start time is rounded to seconds before it reaches
          // getElapsedValue.
          DatabaseUtil.getElapsedValue(SdkUtilityFunctions.roundMillisToSeconds(args.getLong("C4")));
        }
        SdkGlobals.setFirstConnectionInserted(false);
        PreferenceStore.setExportPending(SdkGlobals.getAppContext(), true);
        AutomatedCollector.resumeDataCollection();
        //Notify result:
        notifyResult(returnBundle);
      }
      // A null Function yields a failure bundle that still goes through notifyResult at the end.
      if (function == null) {
        QuotaLogger.logDebug(TAG, "*** SKIP DB INSERT ERROR = UNKNOWN ***" + function);
        returnBundle.putBoolean("Success", false);
      } else {
        // Branches match with contains and are tested in this order, so a name holding more than
        // one marker takes the first match; for example "ConnectionData_QoSData" would be handled
        // as a connection record.
        if (function.contains("ScanResultReceiver")) {
          QuotaLogger.logDebug(TAG, "*** DB INSERT - wifi AP ***");
          String location = args.getString("Location");
          long epochTime = args.getLong("TimeStamp");
          returnBundle = InsertDataHelper.insertWifiData(args, location, epochTime);
        } else if (function.contains("ConnectionData")) {
          final boolean fromStartConn = args.getBoolean("FROM_START_CONN");
          final boolean fromConnectivityReceiver = args.getBoolean("FROM_CONNECTIVITY_RECEIVER");
          QuotaLogger.logDebug(TAG, "*** DB INSERT - CONN data ***");
          int connectionInt = args.getInt("C0");
          int retryCount = args.getInt("C1");
          String simOperator = args.getString("C3");
          long connStartTimeStamp = args.getLong("C4");
          int lac = args.getInt("C6");
          int rssi = args.getInt("C7");
          String operator = args.getString("C8");
          String geoCode = args.getString("C9");

          long wifiMax = args.getLong("T11");
          long wifiMin = args.getLong("T12");

          int cellA = args.getInt("TC15");
          int cellB = args.getInt("TC16");
          int cellC = args.getInt("TC17");
          int cellD = args.getInt("TC18");
          long sctsConnectionStart = args.getLong("SCTSMILLISECONDS");
          int cellE = args.getInt("TC19");
          int cellF = args.getInt("TC20");
          int cellG = args.getInt("TC21");
          int cellH = args.getInt("TC22");
          int cellLimit = args.getInt("TC23");
          // Records from the start path skip the condition check. A failed check sends a failure
          // result and skips the insert below.
          if (!fromStartConn) {
            //check the conditions
            safeToInsert = ConditionChecker.checkConditions(args);
            if (!safeToInsert) {
              returnBundle.putBoolean("Success", false);
              returnBundle.putString("MESSAGE", "Conditions For Connection insert failed");
              returnBundle.putString("Function", function);
              notifyResult(returnBundle);
              return;
            }
            DatabaseUtil.getElapsedValue(connStartTimeStamp);
          } else {
            // Start-path records skip the condition check and call isLastConnectionValid instead.
            AutomatedCollector.isLastConnectionValid();
          }
          //Doing the actual insert
          returnBundle = InsertDataHelper
              .insertConnection(connectionInt, retryCount, simOperator, connStartTimeStamp, 0l,
                  lac, rssi, operator, geoCode, wifiMax, wifiMin, cellA, cellB, cellC, cellD, cellE,
                  cellF, cellG, cellH, cellLimit);
          // These values are copied into the result so the asynchronous notifyResult can update
          // SdkGlobals and choose a restart reason without the original args.
          returnBundle.putBoolean("FROM_CONNECTIVITY_RECEIVER", fromConnectivityReceiver);
          returnBundle.putBoolean("FROM_START_CONN", fromStartConn);
          returnBundle.putLong("SCTSMILLISECONDS", sctsConnectionStart);
          returnBundle.putInt("C1", retryCount);
          returnBundle.putInt("TC15", cellA);
          returnBundle.putInt("TC16", cellB);
          returnBundle.putInt("C6", lac);
          returnBundle.putInt("C7", rssi);
          returnBundle.putInt("C0", connectionInt);
          returnBundle.putString("C9", geoCode);
          // TC15TC16 joins the two cell metrics with a pipe, read back from returnBundle just
          // after they were stored; cellA 310 and cellB 260 give "310|260".
          returnBundle
              .putString("TC15TC16",
                  String.format("%d|%d", returnBundle.getInt("TC15"), returnBundle.getInt("TC16")));
          int lastConnId = returnBundle.getInt("CONN_ID");
          // A CONN_ID of -1 falls back to the connection table's row count, raised to 1 when the
          // table is empty; for example 7 rows give id 7.
          if (lastConnId == -1) {
            lastConnId = DbUtilities.getRowCount(db, DatabaseTables.connectionTable);
            if(lastConnId == 0){
              lastConnId = 1;
            }
          }
          SdkGlobals.setLastStatus(lastConnId);
          // The ConnectionEnd event is written for the previous connection, lastConnId - 1, so id
          // 5 yields an event for connection 4; id 1 has no predecessor and start-path records
          // skip this.
          if (!fromStartConn && lastConnId != 1) {
            // create a connection event for the connection which just ended
            AutomatedCollector.insertPassiveTest(sctsConnectionStart,
                false, true, EventType.ConnectionEnd, false, lastConnId - 1, null);
          }
          AutomatedCollector.resumeDataCollection();
          SdkGlobals.setFirstConnectionInserted(false);
        } else if (function.contains("QoSData")) {
          QuotaLogger.logDebug(TAG, "*** DB INSERT - QOS data for:"
              + args.getInt("TQ27") + "***");

          int connId = args.getInt("CID");

          double qos1FirstLatitude = args.getDouble("Q1");
          double qos2FirstLongitude = args.getDouble("Q2");
          long firstFixSec = args.getLong("T3");

          // The QoS row's timestamp is the current time rounded to seconds, not a value taken from
          // args.
          long epochTime = SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis());
          String qosTestSuccess = args.getString("Q6");
          String ookla_success = args.getString("T1");
          String ookla_fail = args.getString("T2");
          long downloadTime = args.getLong("T4");
          long uploadTime = args.getLong("T5");
          long pingTime = args.getLong("T6");
          String ipAddress = args.getString("T10");

          String serverName = args.getString("TQ11");
          long dnsLookupTimeStamp = args.getLong("TQ13");
          double latitude = args.getDouble("TQ14");
          double longitude = args.getDouble("TQ15");
          int latencyPing = args.getInt("TQ16");
          long tcpRetransStart = args.getLong("TQ17");
          long tcpRetransEnd = args.getLong("TQ18");
          long tcpRetranCount = args.getLong("TQ19");
          int tcpConnectionErrors = args.getInt("TQ20");
          int tcpDnsErrors = args.getInt("TQ21");
          int tcpInPackets = args.getInt("TQ22");
          int tcpOutPackets = args.getInt("TQ23");
          int ooklaConnectionErrors = args.getInt("TQ24");
          int ooklaTransferErrors = args.getInt("TQ36");
          int ooklaStartTest = args.getInt("TQ37");
          int ooklaProcessingErrors = args.getInt("TQ39");
          int ooklaNoResultErrors = args.getInt("TQ38");
          int ooklaTimedoutErrors = args.getInt("TQ40");
          long qosFailureErrors = args.getLong("TQ25");
          long errCode = args.getLong("TQ26");
          int testProgress = args.getInt("TQ27");

          long curlTotalMilliseconds = args.getLong("TQ28");
          String dnsServers = args.getString("TQ29");
          String serverIp = args.getString("TQ30");
          String outgoingPackets = args.getString("TQ31");

          int cellA = args.getInt("TQ32");
          int cellB = args.getInt("TQ33");

          String qosTestUUID = args.getString("TQ34");
          int downloadStartTime = args.getInt("TQ35");

          returnBundle = InsertDataHelper
              .insertQoSRow(
                  connId,
                  args.getLong("Q0"),
                  qos1FirstLatitude,
                  qos2FirstLongitude,
                  args.getString("Q3"),
                  args.getInt("Q4"),
                  args.getInt("Q5"),
                  qosTestSuccess,
                  ookla_success,
                  ookla_fail,
                  firstFixSec,
                  downloadTime,
                  uploadTime,
                  pingTime,
                  ipAddress,
                  epochTime,
                  serverName,
                  dnsLookupTimeStamp,
                  latitude,
                  longitude,
                  latencyPing,
                  tcpRetransStart,
                  tcpRetransEnd,
                  tcpRetranCount,
                  tcpConnectionErrors,
                  tcpDnsErrors,
                  tcpInPackets,
                  tcpOutPackets,
                  ooklaConnectionErrors,
                  ooklaTransferErrors,
                  ooklaStartTest,
                  ooklaProcessingErrors,
                  ooklaNoResultErrors,
                  ooklaTimedoutErrors,
                  args.getString("TQ41"),
                  qosFailureErrors,
                  errCode,
                  testProgress,
                  curlTotalMilliseconds,
                  dnsServers,
                  serverIp,
                  outgoingPackets,
                  cellA,
                  cellB,
                  qosTestUUID,
                  downloadStartTime,
                  args.getInt("TQ42"),
                  args.getInt("TQ43"),
                  args.getInt("TQ44"),
                  args.getInt("TQ45"),
                  args.getInt("TQ46"),
                  args.getInt("TQ47"),
                  args.getBoolean("IN_PASSIVE_MODE"));

          long downloadTimeStamp = args.getLong(BroadcastKeys.getFirstTimestampKey());
          long uploadTimeStamp = args.getLong(BroadcastKeys.getSecondTimestampKey());
          boolean testSuccessBool = args.getBoolean(BroadcastKeys.getSecondFlagKey());
          boolean testCompletedBool = args.getBoolean(BroadcastKeys.getFirstFlagKey());
          // The QoS broadcast goes out after the insert call whatever insertQoSRow returned, using
          // the timestamps and flags carried in args.
          broadcastQosData(downloadTimeStamp,
              uploadTimeStamp, testSuccessBool, testCompletedBool);
        } else {
          QuotaLogger.logDebug(TAG, "*** SKIP DB INSERT ERROR = UNKNOWN ***" + function);
          returnBundle.putBoolean("Success", false);
        }
      }
      // Every branch reaching here, including the unknown-function failure, gets Function stamped
      // so notifyResult can tell records apart.
      returnBundle.putString("Function", function);
      notifyResult(returnBundle);
    } catch (final Exception e) {
      QuotaLogger.logError(TAG, "Error during DB Insert.", e);
    }
  }

  /**
   * The bundle is handled on TaskExecutor, so the caller returns before globals are updated or
   * collection restarts; a null bundle is ignored.
   */
  final protected void notifyResult(final Bundle resultBundle) {
    if (resultBundle == null) {
      return;
    }
    TaskExecutor.execute(new Runnable() {
      @Override public void run() {
        final String functionType = resultBundle.getString("Function");
        QuotaLogger.logDebug(TAG, " *** DB INSERT DONE: " + functionType + ": " + resultBundle
            .getString("MESSAGE") + " ***");
        if (resultBundle.getBoolean("Success", false)) {
          if (functionType != null) {
            // Here the match is exact with equals, unlike the contains checks in run, and only a
            // result with Success true updates the cached operator and cell values.
            if (functionType.equals("ConnectionData")) {
              SdkGlobals.setNetworkTypeCode(resultBundle.getInt("C0"));
              SdkGlobals.setOperatorName(resultBundle.getString("C9"));
              SdkGlobals.setNetworkOperator(resultBundle.getString("TC15TC16"));
              SdkGlobals.setRetryCount(resultBundle.getInt("C1"));
              SdkGlobals.setCellMetricA(resultBundle.getInt("TC15")); // Cell metric A
              SdkGlobals.setCellMetricB(resultBundle.getInt("TC16")); // Cell metric B
              SdkGlobals.setCellMetricD(resultBundle.getInt("C6")); // LAC
              SdkGlobals.setCellMetricC(resultBundle.getInt("C7")); // RSSI
            }
          }
        }
        // The restart reason is chosen in priority order regardless of Success: start-path records
        // restart with OnStart; otherwise a connectivity-receiver record whose CONN_ID is 1
        // restarts with OnExport; otherwise a connectivity-receiver record restarts with
        // ConnectionChange only when that setting is enabled. Bundles lacking these keys, such as
        // the condition-failure result, cause no restart.
        boolean fromStartConn = resultBundle.getBoolean("FROM_START_CONN", false);
        if (fromStartConn) {
          AutomatedCollector.resetAndRestart(EventType.OnStart,
              resultBundle.getLong("SCTSMILLISECONDS"));
        } else if (resultBundle.getInt("CONN_ID", -1) == 1
            && resultBundle.getBoolean("FROM_CONNECTIVITY_RECEIVER", false)) {
          AutomatedCollector.resetAndRestart(EventType.OnExport,
              resultBundle.getLong("SCTSMILLISECONDS"));
        } else if (SdkGlobals.getSettings().connectionChangeEnabled &&
            resultBundle.getBoolean("FROM_CONNECTIVITY_RECEIVER", false)) {
          AutomatedCollector.resetAndRestart(EventType.ConnectionChange,
              resultBundle.getLong("SCTSMILLISECONDS"));
        }
      }
    });
  }

  /**
   * The completion flag goes under the first flag key and the success flag under the second, the
   * same pairing run uses when reading them from args, so the two must be changed together.
   */
  static void broadcastQosData(long downloadTimeStampe, long uploadTimeStamp,
      boolean testSuccess, boolean testCompleted) {
    QuotaLogger.logDebug(TAG, "broadcast new QOS data ");
    final Intent intent = new Intent();
    intent.setAction(BroadcastKeys.getQosDataAction());
    intent.putExtra(BroadcastKeys.getFirstTimestampKey(), downloadTimeStampe);
    intent.putExtra(BroadcastKeys.getSecondTimestampKey(), uploadTimeStamp);
    intent.putExtra(BroadcastKeys.getFirstFlagKey(), testCompleted);
    intent.putExtra(BroadcastKeys.getSecondFlagKey(), testSuccess);
    LocalBroadcaster.getInstance(SdkGlobals.getAppContext()).dispatch(intent);

  }
}
