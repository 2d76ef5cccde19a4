/*
 * Runs an automated network-measurement cycle from static methods and broadcast receivers that
 * share the static flags, locks and timers below. A start goes through startInternal. It checks
 * the deployment key, either at once or through dkCheckReceiver. setupSdk then prepares the
 * database and calls startCollection, which registers receivers, seeds the device and connection
 * rows, and resumes collection. Connectivity broadcasts pause collection, insert connection rows
 * and schedule exports, while timer ticks call runScheduledTest to run QoS or passive tests whose
 * results come back through qosReceiver. Exports and archives run from a secondary timer or the
 * task queue and report back by broadcast, and stop undoes the registration and may send a start
 * request queued while running.
 */
package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no instance state: every member is static, so all callers share one copy of the flags,
 * receivers and timers, and the register/unregister pairs below must stay balanced through their
 * boolean guards.
 */
class AutomatedCollector {
   private static final String TAG = "AutomatedCollection";
   /**
    * Extra key on the archive-complete broadcast: sendArchiveComplete writes it and
    * archiveCompleteReceiver reads it to decide whether device and connection rows are reinserted
    * after an archive.
    */
   private static final String exportPendingKey = "TNAT: EXPORT_IS_PENDING";
   /**
    * Filled once by initEncodedData from the static block; sendStartRequest passes entries of
    * encodedData to decodeString as seeds and decodeString reads the rest of the array.
    */
   private static byte[] encodedData;
   private static int decodeSeed;

   static {
      // Runs at class load, so encodedData is in place before any receiver or sendStartRequest can
      // read it.
      initEncodedData();
   }

   /**
    * The last Intent object each receiver handled; receivers compare by reference (==), so only
    * the very same instance delivered again is skipped, not a new intent with equal extras.
    */
   private static volatile Intent lastQosIntent;
   private static volatile Intent lastExportIntent;
   private static Intent lastConnectionIntent;
   /**
    * Set by stopDataCollection and cleared by resumeDataCollection; while true, qosReceiver drops
    * results and clearDatabase skips its own pause call.
    */
   private static volatile boolean collectionPaused = false;
   /**
    * Seconds counter for the collection timer, seeded from the initial delay so the modulo checks
    * in scheduleCollectionTimer line up with the configured intervals.
    */
   private static volatile int timerTick = 0;
   /**
    * Set when a deployment key is found invalid and cleared when a valid key arrives; it sends
    * later key results into the second branch of dkCheckReceiver even when tracking is disabled.
    */
   static boolean dkPending = false;
   /**
    * Each registration flag guards one receiver so a second register call is a no-op and an
    * unregister of something never registered is skipped.
    */
   private static boolean receiversRegistered = false;
   private static boolean dkReceiverRegistered = false;
   private static boolean dscReceiverRegistered = false;
   private static boolean archiveReceiverRegistered = false;
   private static boolean screenReceiverRegistered = false;
   private static boolean exportReceiverRegistered = false;
   /**
    * Handed from scheduleExportTimer to its TimerTask: the first run uses them as the firstExport
    * and overrideSafety arguments of exportDatabase, then the task clears them so repeated runs
    * are ordinary exports.
    */
   private static boolean exportAllowed = true;
   private static boolean exportForced = false;
   private static boolean qosReceiverRegistered = false;
   private static boolean highPriorityReceiverRegistered = false;
   private static boolean pendingFlag = false;
   private static boolean connectivityReceiverRegistered = false;
   /**
    * Newest passive-test timestamp (milliseconds) accepted by insertPassiveTest; an older
    * timestamp is dropped so passive rows are inserted in time order.
    */
   private static long lastPassiveTestTime = 0L;
   /**
    * The first connectivity broadcast after a start inserts the starting connection and schedules
    * exports; stop resets this so the next start does the same.
    */
   private static volatile boolean firstConnectionDone = false;
   /**
    * Keys of the Bundle returned by checkDeploymentKey: shouldCheckKey asks for a key check, and
    * shouldShutdownKey reports that the method has already stopped the SDK.
    */
   static String shouldCheckKey = "TNAT: SHOULD_CHECK";
   private static String shouldShutdownKey = "TNAT: SHOULD_SHUTDOWN";
   /**
    * Result of the config request in setupSdk; startCollection returns early while it is true, and
    * it is reported in the key-check result broadcast.
    */
   static volatile boolean sdkDisabled = false;
   /**
    * Minimum spacing between screen-on connection checks: 15 × 60 × 1000 = 900,000 ms.
    */
   private static int screenCheckInterval = 15 * 60 * 1000;
   private static String screenCheckTimeKey = "SCREEN_CHECK_TIME_PREF";
   /**
    * One lock per area so unrelated work does not block: connection inserts, device rows, export
    * runs, export checks, the export timer, passive inserts, QoS tests, connection-id lookup,
    * scheduled tests and timer resets each have their own.
    */
   private static final Object connectionInfoLock = new Object();
   private static final Object deviceInfoLock = new Object();
   private static final Object exportLock = new Object();
   private static final Object exportCheckLock = new Object();
   private static final Object exportTimerLock = new Object();
   private static final Object passiveInsertLock = new Object();
   private static final Object qosLock = new Object();
   private static final Object testCountLock = new Object();
   private static final Object startLock = new Object();
   private static final Object timerResetLock = new Object();
   /**
    * A start request caught by highPriorityStartReceiver while the SDK was running; stop sends it
    * and clears the name and value once it runs with both exportAttempt and FIREBroadcast set.
    */
   private static String pendingStartName = null;
   private static String pendingStartValue = null;
   private static boolean pendingFlagIntentSender = false;

   /**
    * Also cleared at the start of stop and of dkCheckReceiver, so a disabled state lasts only
    * until the next key check or stop.
    */
   protected static void setSdkDisabled(boolean sdkDisabled) {
      AutomatedCollector.sdkDisabled = sdkDisabled;
   }

   /**
    * Refreshes config and makes sure receivers exist; when the current network type is one of the
    * no-data states, a connection row is inserted straight away with endCall true, built from a
    * fresh snapshot since connInfo is null.
    */
   private static void restartIfNoService() {
      ConfigSync.refresh(SdkGlobals.getAppContext());
      setupReceivers();
      NetworkType2 service = CellInfoUtils.getNetworkType(SdkGlobals.getAppContext());
      if (service == NetworkType2.NONE ||
            service == NetworkType2.CALL_SERVICE_ONLY ||
            service == NetworkType2.CALL_SERVICE_ONLY_ROAMING ||
            service == NetworkType2.NO_SERVICE ||
            service == NetworkType2.UNKNOWN) {
         checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, true, false);
      }
   }

   /**
    * Receives QoS result bundles and turns each into one QoS row tied to the current connection;
    * results are dropped while collection is paused, for a repeated intent, with no connection
    * row, or when isQosInsertAllowed refuses.
    */
   private static BroadcastReceiver qosReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {

            /* If collection is paused, return */
            if (collectionPaused) {
               return;
            }

            /* If we keep getting the same intent two or more times in a row, return */
            if (lastQosIntent == intent) {
               // Reassigning the same object leaves the tracker unchanged; the effect of this
               // branch is only the early return.
               lastQosIntent = intent;
               return;
            }

            lastQosIntent = intent;

            /* Without a connection record the results cannot be inserted */
            if (DatabaseUtil.isTableEmpty(ConditionChecker.TABLE)) {
               return;
            }

            QuotaLogger.logDebug(TAG, "QoS results in, attempting to insert.");

            /* Get the bundle of qos data */
            Bundle qosData = intent.getExtras();

            boolean hasThroughput = qosData.getBoolean(BroadcastKeys
                  .hasThroughputKey());

            QuotaLogger.logDebug("NATSDK", "ReceivedData hasThroughput=" + hasThroughput + ", at Time: " + System.currentTimeMillis());


            long throughputStartTime = qosData
                  .getLong(BroadcastKeys.throughputStartTimeKey());
            long throughputEndTime = qosData
                  .getLong(BroadcastKeys.throughputEndTimeKey());
            boolean throughputStatus = qosData.getBoolean(BroadcastKeys
                  .throughputStatusKey());
            long txBytes = qosData
                  .getLong(BroadcastKeys.txBytesKey());
            long rxBytes = qosData
                  .getLong(BroadcastKeys.rxBytesKey());
            long txPackets = qosData
                  .getLong(BroadcastKeys.txPacketsKey());
            long rxPackets = qosData
                  .getLong(BroadcastKeys.rxPacketsKey());

            // Converted to seconds so they compare with connection start times and earlier QoS
            // rows in isQosInsertAllowed.
            long throughputStartTimeSeconds = SdkUtilityFunctions
                  .roundMillisToSeconds(throughputStartTime);
            long throughputEndTimeSeconds = SdkUtilityFunctions
                  .roundMillisToSeconds(throughputEndTime);

            double pingLatency = qosData.getDouble(BroadcastKeys.pingLatencyKey());
            double pingJitter = qosData.getDouble(BroadcastKeys.pingJitterKey());
            double pktLoss = qosData.getDouble(BroadcastKeys.packetLossKey());
            double pktOOO = qosData.getDouble(BroadcastKeys.packetOutOfOrderKey());
            double rttStd = qosData.getDouble(BroadcastKeys.rttStdKey());
            double statusCodes = qosData.getDouble(BroadcastKeys.statusCodesKey());

            int sMin = qosData.getInt(BroadcastKeys.sMinKey());
            // These values arrive as doubles and are truncated by longValue, e.g. 12.9 becomes 12
            // and -0.5 becomes 0.
            long dMin = Double
                  .valueOf(qosData.getDouble(BroadcastKeys.dMinKey()))
                  .longValue();
            double DMean = qosData.getDouble(BroadcastKeys.dMeanKey());
            long ul200 = Double
                  .valueOf(qosData.getDouble(BroadcastKeys.ul200Key()))
                  .longValue();
            long ul6000 = Double
                  .valueOf(qosData.getDouble(BroadcastKeys.ul6000Key()))
                  .longValue();
            double ulOrder = qosData.getDouble(BroadcastKeys.ulOrderKey());
            int valErrors = qosData.getInt(BroadcastKeys.valErrorsKey());
            int dlErrors = qosData.getInt(BroadcastKeys.dlErrorsKey());
            double dlMean200 = qosData.getDouble(BroadcastKeys.dlMean200Key());
            double dlStd200 = qosData.getDouble(BroadcastKeys.dlStd200Key());
            long dl200Start = Double
                  .valueOf(qosData.getDouble(BroadcastKeys.dl200StartKey()))
                  .longValue();
            long dl200End = Double
                  .valueOf(qosData.getDouble(BroadcastKeys.dl200EndKey()))
                  .longValue();
            int testTrigger = qosData.getInt(BroadcastKeys.testTriggerKey());

            // Each start/end pair is joined as "[start,end]", e.g. "[10,20]"; a missing string
            // joins as the text "null" through Java string concatenation.
            String packetLossTimes = "[" + qosData.getString(BroadcastKeys.packetLossTimesStartKey()) + "," + qosData.getString
                  (BroadcastKeys.packetLossTimesEndKey()) + "]";
            String latencyTimes = "[" + qosData.getString(BroadcastKeys.latencyTimesStartKey()) + "," + qosData.getString
                  (BroadcastKeys.latencyTimesEndKey()) + "]";
            String throughputTimes = "[" + qosData.getString(BroadcastKeys.throughputTimesStartKey()) + "," + qosData.getString(BroadcastKeys.throughputTimesEndKey()) + "]";

            // Explicit default of 0 when the bundle lacks tech code, PSC or ASU; the other getInt
            // calls also default to 0 through Bundle.getInt.
            int bTechCode = qosData.getInt(BroadcastKeys.techCodeKey(), 0);
            int bPsc = qosData.getInt(BroadcastKeys.pscKey(), 0);
            int bAsu = qosData.getInt(BroadcastKeys.asuKey(), 0);

            // Both arrays are indexed [0] and [1] below, so a missing or one-entry array throws,
            // which the catch at the end logs and the result is dropped.
            int[] warningCounts = qosData.getIntArray(BroadcastKeys.warningCountsKey());
            int txpowerUlMaxPct = qosData.getInt(BroadcastKeys.txPowerKey());
            int avgUlTbsize = qosData.getInt(BroadcastKeys.avgUlTbSizeKey());
            int[] waitCnts = qosData.getIntArray(BroadcastKeys.waitCountsKey());


            /* Check if the record may be inserted at this time */
            if (!isQosInsertAllowed(throughputStartTimeSeconds, testTrigger)) {
               return;
            }

            // The connection id supplied by the sender is stored as the first TestConfig field,
            // and passiveMode of the current probe config decides the second insertQoS argument.
            int passiveTid = qosData.getInt(BroadcastKeys.passiveTidKey());
            /* The actual Qos insert */
            InsertDataHelper.insertQoS(new TestConfig(
                  passiveTid,
                  hasThroughput,
                  throughputStartTimeSeconds,
                  throughputEndTimeSeconds,
                  throughputStatus,
                  txBytes,
                  rxBytes,
                  txPackets,
                  rxPackets,
                  dl200Start,
                  dl200End,
                  testTrigger,
                  pingLatency,
                  pingJitter,
                  pktLoss,
                  pktOOO,
                  rttStd,
                  statusCodes,
                  sMin,
                  dMin,
                  DMean,
                  ul200,
                  ul6000,
                  ulOrder,
                  valErrors,
                  dlErrors,
                  dlMean200,
                  dlStd200,
                  packetLossTimes,
                  latencyTimes,
                  throughputTimes,
                  bTechCode,
                  bPsc,
                  bAsu,
                  qosData.getInt(TelemetryKeys.getRsrpKey()),
                  qosData.getInt(TelemetryKeys.getRsrqKey()),
                  qosData.getInt(TelemetryKeys.getRssnrKey()),
                  qosData.getInt(TelemetryKeys.getCqiKey()),
                  qosData.getInt(TelemetryKeys.getTimingAdvanceKey()),
                  qosData.getInt(TelemetryKeys.earfcnKey()),
                  qosData.getInt(TelemetryKeys.getPciKey()),
                  qosData.getInt(TelemetryKeys.tacKey()),
                  qosData.getInt(TelemetryKeys.ciKey()),
                  qosData.getInt(TelemetryKeys.getBandKey()),
                  qosData.getInt(TelemetryKeys.bandwidthKey()),
                  qosData.getInt(TelemetryKeys.getSigLevelKey()),
                  qosData.getString(TelemetryKeys.cellIdentityKey()),
                  qosData.getString(TelemetryKeys.getCurrentLocationKey()),
                  txpowerUlMaxPct,
                  warningCounts[0],
                  warningCounts[1],
                  avgUlTbsize,
                  waitCnts[0],
                  waitCnts[1]
            ), SdkGlobals.getProbe().passiveMode,
                  true);

         } catch (Exception e) {
            // Any failure while reading the bundle or inserting is logged at level 190 and that
            // result is lost; the receiver stays registered.
            QuotaLogger.logAtLevel(190, TAG,
                  "Error in QoS Update Receiver", e);
         }

      }
   };

   /**
    * Handles the exporter's completion broadcast: clears the mid-export flag, clears pending state
    * on success, resumes collection and may insert a fresh connection row when the exporter
    * emptied the database.
    */
   private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (intent == lastExportIntent) {
               return;
            }
            lastExportIntent = intent;
            QuotaLogger.logDebug(TAG,
                  "Export Complete broadcast received");
            // Both extras default to false, so a bare broadcast counts as a failed export that
            // does not resume tests.
            boolean exportSuccess = intent.getBooleanExtra(TelemetryKeys
                  .getExportSuccessKey(), false);
            boolean resumeTests = intent.getBooleanExtra(TelemetryKeys
                  .getExportFromStartKey(), false);
            // export observer flag... export is now complete.
            SdkGlobals.setActive(false);
            if (exportSuccess) {
               QuotaLogger.logDebug(TAG,
                     "receiver: Export successful");
               /* If verbose, clear the old log files */
               if (SdkGlobals.getProbe().verboseLogging) {
                  // Log clearing depends on the running state: clearLogs while running,
                  // clearLogsLegacy otherwise.
                  if (SdkGlobals.isRunning()) {
                     Logger.clearLogs();
                  } else {
                     Logger.clearLogsLegacy();
                  }
               }
               // Export pending is cleared only on success, so after a failure shouldExport still
               // sees it as pending.
               PreferenceStore.setExportPending(SdkGlobals.getAppContext(), false);
               if (resumeTests) {
                  try {
                     restartIfNoService();
                  } catch (Exception e) {
                     QuotaLogger.logInfo(TAG, "Exception: " + e.toString());
                  }
                  // On success collection resumes only when resumeTests is set; on failure it
                  // always resumes, and restartIfNoService runs in either case only when
                  // resumeTests is set.
                  resumeDataCollection();
               }
            } else {
               QuotaLogger
                     .logDebug(TAG, "receiver: Export failed");
               if (resumeTests) {
                  try {
                     restartIfNoService();
                  } catch (Exception e) {
                     QuotaLogger.logInfo(TAG, "Exception: " + e.toString());
                  }
               }
               resumeDataCollection();

            }

            // When tests are not resuming and the exporter reports an empty database, a connection
            // row is inserted with delayedInsert true so later data has a connection to attach to.
            if (!resumeTests
                  && intent.getBooleanExtra(TelemetryKeys
                  .getExportDbEmptyKey(), false)) {
               checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, false, true);
            }

            // Resets the log writer on every completion, whether or not the export succeeded.
            Logger.getWriter("TNATLogs").reset(true, true);

         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Error export receiver.", e);
         }
      }
   };

   /**
    * Reacts to connection changes: orders them by timestamp, pauses collection, then inserts the
    * starting or changed connection and, for a live data connection, may force an export.
    */
   private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent) {

         // isTimeValid also stops the whole SDK when the clock is outside the valid period, so a
         // bad clock ends collection here.
         if (!isTimeValid()) {
            return;
         }

         /* Use the extras from the bundle */
         MeasurementSnapshot bundle = parseSnapshot(intent.getExtras());

         /* Pull the most recent received connection update timestamp */
         long timestamp = bundle.getTimestamp();

         /* If this connection is older than known connection timestamp, return */
         if (SdkGlobals.getLastSyncTime() > timestamp) {
            return;
         }

         /* Set the new connection update timestamp */
         SdkGlobals.setLastSyncTime(timestamp);

         try {
            if (SdkGlobals.isPaused()) {
               return;
            }

            /* Pause data collection */
            stopDataCollection();

            /* If we have our first connection this session.. */
            if (!firstConnectionDone) {
               /* Flag the first connection as finished */
               firstConnectionDone = true;
               /* Attempt to insert the starting connection */
               checkIfShouldInsertConnectionInfo(timestamp, true, bundle, true, false);
               /* Schedule the exports */
               scheduleExportTimer(false, false);
            } else {
               /* If the last connection had the same intent */
               if (lastConnectionIntent == intent) {
                  /* Reset the recorder */
                  lastConnectionIntent = intent;
                  /* Resume */
                  resumeDataCollection();
                  return;
               }


               /* Reset the connection receiver tracker */
               lastConnectionIntent = intent;

               /* Log the connection type */
               QuotaLogger.logDebug(TAG,
                     "CONNECTION has changed to " + bundle.getNetworkType().name() + " (NAT)");

               /* A live connection is handled separately from none or unknown */
               if (bundle
                     .getNetworkType() != NetworkType2.NONE
                     && bundle
                     .getNetworkType() != NetworkType2.UNKNOWN) {
                  handleLiveDataConnection(bundle);
               } else {
                  checkIfShouldInsertConnectionInfo(timestamp, true, bundle, false, false);
               }

            }

         } catch (Exception e) {
            QuotaLogger.logAtLevel(190, TAG,
                  "Error in Connectivity Receiver onReceive", e);
         }
      }


   };

   /**
    * Applies a freshly downloaded configuration when config download is enabled; a failed download
    * resets the config only while the SDK is not running.
    */
   private static BroadcastReceiver dscRefreshReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            QuotaLogger.logDebug(TAG,
                  "New DSC received, sync to new prefs and restart functionality");

            Bundle bundle = intent.getExtras();

            boolean dscDownloadSuccess = bundle.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
            // Tells applyConfig whether the downloaded configuration matches the current one.
            boolean sameConfig = bundle.getBoolean("TU: UNCHANGED_CONFIGURATION");

            if (SdkGlobals.getProbe()
                  .dscEnabled) {
               /* If download was good apply the config */
               if (dscDownloadSuccess) {
                  ConfigSync.applyConfig(SdkGlobals.getAppContext(), sameConfig);
               } else {
                  if (!SdkGlobals.isRunning()) {
                     ConfigSync.resetConfig();
                  }
               }
            }
         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Error receiving DSC", e);
         } catch (InternalError e) {
            QuotaLogger.logMessage(TAG,
                  "InternalError while updating DSC config", e.toString());
         }
      }
   };

   /**
    * Handles the result of a deployment key check: retries on a rejected key while retry delays
    * remain, stops or shuts down on a revoked key, and on a valid key rebuilds config and runs
    * setupSdk.
    */
   private static BroadcastReceiver dkCheckReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent) {
         final Context appContext = context.getApplicationContext();
         /* Reset these settings just in case this is first time check */
         setSdkDisabled(false);

         // Only fills the app context when no application is set, so a start that never called
         // setApplication still has a context for the calls below.
         if (SdkGlobals.getApplication() == null) {
            SdkGlobals.setAppContext(context.getApplicationContext());
         }
         try {
            /* Grab the app config */
            AppConfig appConfig = (AppConfig) intent.getExtras()
                  .getSerializable(TelemetryKeys
                        .appConfigKey());

            // Without a config nothing can be decided, so the initializing state is set to -1 and
            // the receiver stays registered.
            if (appConfig == null) {
               SdkPrefs.setInitializingSdk(SdkGlobals.getApplication(),
                     -1);
               return;
            }
            /* If the key was not accepted */
            if (!appConfig
                  .isKeyValid()) {
               // While running with registration blocked, a rejected key is ignored and the SDK
               // keeps going.
               if (SdkGlobals
                     .isRunning() && DeploymentKeyRegistration
                     .isRegistrationBlocked()) {
                  return;
               }
               /* If the bundle specifies we should check */
               if (checkDeploymentKey(SdkGlobals.getApplication(), appConfig.getAppId()).getBoolean(shouldCheckKey)) {
                  /* If we still have more retry intervals */
                  if (TokenCheckRetry.getRetryAttempts(appConfig
                        .getApplication().getApplicationContext()) <
                        TokenCheckRetry
                              .getRetryDelays().length) {
                     /* Attempt to check DK again with reattempt time*/
                     TokenCheckRetry.checkWithRetry(appConfig);
                     return;
                  } else {
                     /* Complete reattempt shut down. */
                     TokenCheckRetry.resetRetryAttempts(appConfig
                           .getApplication().getApplicationContext());
                     SdkPrefs.setInitializingSdk(SdkGlobals.getApplication(),
                           -1);
                     InsertDataHelper.setTestInProgress(false);
                  }
               }
            }

            /* Unregister this receiver, regardless */
            unregisterDkCheckReceiver();

            /* If we don't allow measuring and we arent already pending*/
            if (!appConfig.isTrackingEnabled()
                  && !dkPending) {
               /* If token was revoked */
               if (!appConfig
                     .isKeyValid()) {
                  // Marks the revocation so later results are handled by the second branch.
                  dkPending = true;
                  if (SdkGlobals.isInitialized()) {

                     /* Try to stop and submit connection end */
                     stop(true, false, false, false);

                  } else {
                     /* Otherwise just shut down. */
                     shutdownSdk();
                     SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(), false);
                  }
                  /* Next try to update our dk status */
                  sendDkCheckResult(appContext, appConfig
                        .isKeyValid().booleanValue(), false);
               }
               /* Next, if we are currently pending either a stop or stop/start */
            } else if (appConfig.isTrackingEnabled() || dkPending) {
               if (!appConfig.isKeyValid()) {
                  dkPending = true;
                  if (SdkGlobals.isInitialized()) {
                     // fullStop with retryError true passes exportAttempt true, so stop also calls
                     // shutdownSdk and sends the stopped broadcast.
                     fullStop(false, true);
                  } else {
                     /* Otherwise just shut down. */
                     shutdownSdk();
                     SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(), false);
                  }
                  /* Next try to update our dk status */
                  sendDkCheckResult(appContext, appConfig
                        .isKeyValid().booleanValue(), false);
               } else {
                     /* Reset our pending revoking dk boolean since we have a fresh dk */
                     dkPending = false;

                     // A fresh probe config is built before setup so setupSdk and startCollection
                     // read the settings that go with the new key.
                     SdkGlobals.setProbe(SdkConfigFactory
                           .create(SdkGlobals
                                 .getAppContext()));

                     /* Seed the timestamps for filtering */
                     long timestamp = System
                           .currentTimeMillis();
                     // Zero means never set; seeding with now makes the first export interval
                     // count from this start rather than treat an export as long overdue.
                     if (PreferenceStore.getLastExportTime(SdkGlobals.getAppContext()) == 0L)
                        PreferenceStore.setLastExportTime(SdkGlobals.getAppContext(), timestamp);
                     if (PreferenceStore.getLastExportAttemptTime(SdkGlobals.getAppContext()) == 0L)
                        PreferenceStore.setLastExportAttemptTime(SdkGlobals.getAppContext(), timestamp);

                     // dkCheck true lets setupSdk register the config receiver and request a new
                     // config when the stored one has expired.
                     setupSdk(appContext, true);
                     /* Since the retry was successful, perform a complete reset */
                     TokenCheckRetry
                           .resetRetryAttempts(appConfig
                                 .getApplication().getApplicationContext());

                     ActivityLifecycleTracker
                           .register(appConfig
                                 .getApplication(), SdkGlobals.getServiceManager());
                  }

               }
         } catch (Exception e) {
            Logger
                  .logException(LogLevel.ERROR.code, TAG,
                        "Exception in DKcheck receiver. "
                              + e.getMessage(), e);
         }
      }

   };



   /**
    * Listens on the app context, not the local broadcaster, for a start request; the request is
    * acted on only when its sender extra equals a value read by reflection from the context, and
    * it is then forwarded through sendStartRequest.
    */
   private static BroadcastReceiver highPriorityStartReceiver = new BroadcastReceiver() {
      private final byte[] nameData = {120, 45, -21, -72, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
            -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20,
            0};
      // Not read by any shown code; decodeName works only from its arguments and nameData.
      private int nameSeed = 82;

      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            try {
               String sender = intent.getStringExtra(TelemetryKeys.getUninstallPackageKey());
               Object expected;
               try {
                  // The class and method names are built by decodeName from seeds taken from
                  // nameData itself, then looked up and called with no arguments on the given
                  // context.
                  byte classSeed = (byte) (nameData[5] - 1);
                  Class<?> target = Class.forName(decodeName(classSeed, classSeed, classSeed));
                  byte methodSeed = nameData[38];
                  expected = target.getMethod(decodeName(methodSeed, methodSeed, methodSeed), null)
                        .invoke(context, null);
               } catch (Throwable e) {
                  Throwable cause = e.getCause();
                  if (cause != null) {
                     throw cause;
                  }
                  throw e;
               }
               // A null sender extra makes equals throw, which the inner catch logs, so a request
               // without a sender is dropped.
               if (!sender.equals(expected)) {
                  return;
               }
               // Unregistered before acting so a second request cannot start another stop while
               // this one is in progress.
               unregisterHighPriorityReceiver();
               ActivityLifecycleTracker
                     .unregister(SdkGlobals
                           .getApplication(), SdkGlobals.getServiceManager());

               /* Grab the pending name and service method */
               pendingStartName = intent
                     .getStringExtra(TelemetryKeys.getUninstallKeyKey());
               pendingStartValue = intent
                     .getStringExtra(TelemetryKeys.getUninstallReferrerKey());
               pendingFlagIntentSender = intent
                     .getBooleanExtra(TelemetryKeys.getUninstallIsDkKey(),
                           false);
               if (SdkGlobals.isInitialized()
                     && SdkGlobals
                     .isRunning()) {
                  /* Stop first, the request is sent once stopped */
                  stop(false, true, true, false);
                  return;
               }
               // Not running, so the request goes out at once and the stored name and value are
               // cleared; the flag is left as it is.
               sendStartRequest(pendingStartName, pendingStartValue,
                     pendingFlagIntentSender,
                     context);
               pendingStartName = null;
               pendingStartValue = null;
            } catch (Exception e) {
               QuotaLogger.logError(TAG,
                     "Error during in onReceive of highPrioritySDKStartRequestReceiver.", e);
            }
         } catch (Throwable undeclared) {
            throw rethrow(undeclared);
         }
      }

      // Builds lengthSeed·9+14 bytes: the first is 103 − valueSeed·6, and each later one is the
      // previous value minus data[index] minus 8, cut to a byte, with index starting at 26 −
      // offsetSeed·22 and moving forward one entry per byte.
      private String decodeName(short offsetSeed, short lengthSeed, byte valueSeed) {
         byte[] data = nameData;
         int start = 26 - offsetSeed * 22;
         int length = lengthSeed * 9 + 14;
         int value = 103 - valueSeed * 6;
         byte[] out = new byte[length];
         int last = length - 1;
         int index;
         int pos;
         if (data == null) {
            index = start;
            index++;
            value = start + -value - 8;
            pos = 0;
         } else {
            index = start;
            pos = 0;
         }
         while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
               // The two-argument String constructor with a high byte of 0 maps each byte straight
               // to one char (byte & 0xff), with no charset decoding.
               return new String(out, 0);
            }
            pos++;
            byte delta = data[index];
            index++;
            value = value + -delta - 8;
         }
      }

      @SuppressWarnings("unchecked")
      private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T) thrown;
      }

   };

   /**
    * Ends an archive run: unregisters itself, clears the archive-pending flag, and when no export
    * is waiting, seeds a device row and a connection row for the new database.
    */
   private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            QuotaLogger.logDebug(TAG, "Archiving completed BC received");
            /* Unregister this listener since completed */
            unregisterArchiveReceiver();
            /* Update the preference store since completed archive */
            PreferenceStore.setArchivePending(SdkGlobals.getAppContext(), false);

            /* If no export is pending.. */
            if (!intent.getBooleanExtra(exportPendingKey, false)) {
               /* continue with attempting check device id. */
               long pastTimestamp = System.currentTimeMillis();
               checkDeviceInfo(SdkUtilityFunctions
                     .roundMillisToSeconds(pastTimestamp));
               // connect true with delayedInsert true, and connInfo null, so a fresh connection
               // snapshot is taken at the current time.
               checkIfShouldInsertConnectionInfo(pastTimestamp, true, null, false, true);
            }

         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Error in archive complete receiver.", e);
         }
      }
   };

   /**
    * Used below API 23: on screen-on, checks the connection at most once every 900,000 ms and,
    * when it differs from the last recorded one, broadcasts a fresh snapshot.
    */
   private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (isScreenCheckDue()) {
               // The check time is stored before the comparison, so a failing comparison still
               // counts as a check and is not retried until the interval passes.
               setLastScreenCheckTime(System.currentTimeMillis());
               if (!isConnectionSame()) {
                  recordConnectionInfo();
               }
            }
         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Error in screenOnDetectionReceiver.", e);
         }
      }
   };

   /**
    * Used from API 23 on, for device idle mode changes; unlike the screen-on path it has no rate
    * limit.
    */
   protected static BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (!isConnectionSame()) {
               recordConnectionInfo();
            }
         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Error in DeviceIdleDetectorRunnable.", e);
         }
      }
   };

   /**
    * Copies the extras into a MeasurementSnapshot in constructor order; missing ints read as 0,
    * missing strings as null, the two longs default to 0, and the network type code defaults to 0
    * before NetworkType2.fromCode.
    */
   private static MeasurementSnapshot parseSnapshot(Bundle bundle) {
      NetworkType2 connectedNetworkType =
            NetworkType2.fromCode(bundle.getInt(TelemetryKeys.getConnectivityTypeKey(), 0));
      int cellularStrength = bundle.getInt(TelemetryKeys.getTechKey());
      String cellularProvider = bundle.getString(TelemetryKeys.getBandKey());
      // This value becomes the snapshot timestamp that connectivityReceiver orders broadcasts by;
      // it defaults to 0 when absent.
      long connectionTimestamp = bundle.getLong(TelemetryKeys.getBsicKey(), 0L);
      int gsmBer = bundle.getInt(TelemetryKeys.getCidKey());
      int gsmCid = bundle.getInt(TelemetryKeys.getLacKey());
      String bssid = bundle.getString(TelemetryKeys.getBssidKey());
      String wifiStrength = bundle.getString(TelemetryKeys.getSsidKey());
      long luEndTimestamp = bundle.getLong(TelemetryKeys.getDhcpResponseTimeKey(), 0L);
      long connectionEndTimestamp = bundle.getLong(TelemetryKeys.getConnectivityTimeKey(), 0L);
      int gsmPsc = bundle.getInt(TelemetryKeys.getMccKey());
      int cdmaEcIo = bundle.getInt(TelemetryKeys.getMncKey());
      int cdmaCid = bundle.getInt(TelemetryKeys.getTimezoneKey());
      int hdrPci = bundle.getInt(TelemetryKeys.getPciKey());
      int lteCid = bundle.getInt(TelemetryKeys.getMobileChannelKey());
      int hdrCid = bundle.getInt(TelemetryKeys.getWifiFreqKey());
      int gsmTa = bundle.getInt(TelemetryKeys.getServiceProviderKey());
      int lteIntraFreq = bundle.getInt(TelemetryKeys.getPscKey());
      int lteInterFreq = bundle.getInt(TelemetryKeys.getAuthenticationTimeKey());
      return new MeasurementSnapshot
            (connectedNetworkType, cellularStrength, cellularProvider,
                  connectionTimestamp, gsmBer, gsmCid, bssid, wifiStrength,
                  luEndTimestamp, connectionEndTimestamp, gsmPsc,
                  cdmaEcIo, cdmaCid, hdrPci, lteCid,
                  hdrCid, gsmTa, lteIntraFreq, lteInterFreq);
   }


   /**
    * Prepares storage and starts collection: the database is created, or upgraded when the last
    * setup failed, and only if version handling and the last-connection check also pass does the
    * SDK start and report success.
    */
   private static void setupSdk(Context con, boolean dkCheck) {
      try {
         if (!SdkControl.isEnabled()) {
            SdkControl.enable(con);
         }
         SdkGlobals.setInitialized(true);

         // The session id is the stored deployment key, which setupLogging then names the log
         // files after.
         SdkGlobals.setSessionId(SdkPrefs.getDeploymentKey(con));

         /* Setup sdk session logs */
         setupLogging();

         boolean dbReady;

         /* A previous setup failed, so upgrade the existing tables */
         if (PreferenceStore.isSetupFailed(con)) {
            PreferenceStore.setSetupFailed(con, false);
            dbReady = DatabaseUtil.upgradeTables();
         } else {
            dbReady = DatabaseUtil.createAllTables(false);
         }
         // All three must pass; short-circuiting means handleVersionChange is skipped when the
         // tables are not ready.
         if (dbReady && handleVersionChange(false, null) && isLastConnectionValid()) {
            FeatureFlags.initialize();
            // Leftover rows from an archive that never completed are dropped so they are not
            // exported a second time.
            if (PreferenceStore.isArchivePending(con)) {
               QuotaLogger
                     .logDebug(TAG, "Clearing DB tables due to pending archive flag.");
               DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
               PreferenceStore.setArchivePending(con, false);
            }

            // Request flags from an earlier session are cleared before the workers start.
            PreferenceStore.setArchiveRequested(con, false);
            PreferenceStore.setExportRequested(con, false);

            /* Start workers.. */
            TaskDispatcher.start();

            SdkUtilityFunctions.initializeReporting(con);

            /* If we can adjust for dsc */
            if (dkCheck && SdkGlobals.getProbe().dscEnabled) {
               registerDscReceiver();
               if (isConfigExpired()) {
                  // Resets the stored expiry to "0" and requests a new config; the request result
                  // becomes sdkDisabled, which startCollection reads next.
                  SdkPrefs.putStringDefaultPref(con, "LastDSCExpiryTime", "0");
                  setSdkDisabled(ConfigSync.requestConfig(SdkGlobals.getAppContext(), true, true,
                        false));

               }
            }

            /* ..and start collecting */
            startCollection(false);

            // Success result, carrying the disabled state so listeners know whether collection is
            // actually running.
            sendDkCheckResult(con, true, sdkDisabled);
            return;
         }

         // Marks setup as failed so the next attempt upgrades tables, and reports the key check as
         // failed.
         SdkGlobals.setInitialized(false);
         PreferenceStore.setSetupFailed(con, true);
         sendDkCheckResult(con, false, false);
         return;


      } catch (Exception e) {
         e.printStackTrace();
         QuotaLogger.logError(TAG, "Exception in sdk setup. ", e);
         // The exception path un-initializes and reports failure but does not set the setup-failed
         // flag.
         SdkGlobals.setInitialized(false);
         sendDkCheckResult(
               con,
               false,
               sdkDisabled);
      }
   }

   /* Returns true once the stored config has no remaining lifetime */
   private static boolean isConfigExpired() {
      // Any failure while loading the config counts as not expired, so an unreadable config does
      // not trigger a new request here.
      boolean configExpired = false;
      try {
         configExpired = (getConfigSecondsRemaining(SdkGlobals
               .getAppContext()) == 0L);
      } catch (Exception e) {
         configExpired = false;
      }
      return configExpired;
   }


   static long getConfigSecondsRemaining(Context context) {
      // Remaining life is the config lifetime in seconds minus the seconds since its last run,
      // floored at 0: a lifetime of 86,400 with 90,000 s elapsed gives −3,600, returned as 0.
      long configTime = ConfigSync.loadConfig(context, false, false).getLastRunTime().getTime();
      long secondsToExpire = ConfigSync.getConfigLifetime() -
            SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis() - configTime);
      return (secondsToExpire < 0L ? 0L : secondsToExpire);
   }

   /**
    * Throws only when the SDK is neither initialized nor enabled; when it is initialized but
    * disabled, control is re-enabled and the check passes.
    */
   static void checkInitialization() throws TUException {
      String checkResult = "Initialization Check: ";
      if (SdkGlobals.isInitialized()) {
         // If we are not initialized...
         if (!SdkControl.isEnabled()) {
            SdkControl.enable(SdkGlobals.getAppContext());
            checkResult = checkResult + "passed";
         }
      } else if (!SdkGlobals.isInitialized()) {
         if (!SdkControl.isEnabled()) {
            throw new TUException("Initialization Exception");
         }
      }
      QuotaLogger.logDebug(TAG, checkResult);
   }

   /**
    * start and restart both call startInternal with registerAppState true.
    */
   static void start(String deploymentKey, Application application) {
      startInternal(deploymentKey, application, true);
   }

   static void restart(String deploymentKey, Application application) {
      startInternal(deploymentKey, application, true);
   }

   /**
    * Entry for a start: a blocked start is reported as failed; otherwise storage and process state
    * are prepared and either a key check runs or setupSdk is called directly.
    */
   private static void startInternal(
         String deploymentKey, Application application, boolean registerAppState) {
      /* set the application based off the host app */
      SdkGlobals.setApplication(application);

      /* Grab the app start time */
      QuotaLogger.setAppStartTime(System
            .currentTimeMillis());
      boolean startBlocked = PreferenceStore.isStartBlocked(SdkGlobals.getApplication().getApplicationContext());
      // A blocked start reports a failed key check and a stopped SDK, and nothing else is
      // prepared.
      if (startBlocked) {
         sendDkCheckResult(application.getApplicationContext(), false, false);
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(), false);
         return;

      }
      SdkUtilityFunctions
            .initializeStorage(application
                  .getApplicationContext());


      ActivityLifecycleTracker.updateProcessState(application
            .getApplicationContext());

      /* Register the deployment key check listener */
      registerDkCheckReceiver(SdkGlobals
            .getApplication().getApplicationContext());

      /* Do check to see if the key should be checked */
      if (checkDeploymentKey(SdkGlobals
            .getApplication(), deploymentKey).getBoolean(shouldCheckKey)) {
         DeploymentKeyRegistration
               .checkKey(
                     application,
                     deploymentKey,
                     registerAppState,
                     true);
      } else {
         // No check is needed, so the receiver is removed and setup runs without the
         // config-refresh step (dkCheck false).
         unregisterDkCheckReceiver();
         /* Will configure the sdk and start if everything is in place.. */
         setupSdk(SdkGlobals
               .getApplication(), false);
      }

   }


   /**
    * Decides whether the key must be checked with the server; the result Bundle carries
    * shouldCheckKey and shouldShutdownKey, and in one case the SDK is stopped here as a side
    * effect.
    */
   static Bundle checkDeploymentKey(Context context, String dkString) {
      boolean checkDK = true;
      boolean stopTest = false;
      /* If this is a new upgrade or downgrade, skip the key checks */
      if (!isUpgrade(context) && !isDowngrade(context)) {
         boolean expDKeys =
               DeploymentKeyRegistration.isKeyExpired(context);
         boolean expConfigs =
               isPastKeyValidity(context, System.currentTimeMillis());
         String oldKey = SdkPrefs
               .getDeploymentKey(context);

         if (oldKey == null) {
            // Stands in as a name that never equals a real key, so a missing stored key always
            // counts as a change and forces a check.
            oldKey = "First Insert";
         }
         // Unchanged key and nothing expired means no check; any key change or expiry asks for
         // one, except the case below.
         if (!oldKey.equals(dkString) || expConfigs || expDKeys) {
            /* The keys are the same and both checks have expired - shutdown */
            if (oldKey.equals(dkString) && expConfigs && expDKeys && !isDailyCheckDue(context)) {
               try {

                  fullStop(true, false);

               } catch (Exception e) {
                  Logger
                        .logException(LogLevel.WARNING.code, TAG,
                              "Performing fullStop() failed: "
                                    + e.getMessage(), e);
               }
               stopTest = true;
               checkDK = false;
            }
         } else {
            checkDK = false;
         }


      } else {
         try {
            SdkPrefs.putStringDefaultPref(context,
                  "GetDKExpired", "false");
         } catch (Exception e) {
            Logger
                  .logException(LogLevel.WARNING.code, TAG,
                        "Failed to reset DK expired flag:" + e.getMessage(), e);
         }
      }
      if (checkDK) {
         /* Record the time of the check */
         PreferenceStore.setLastKeyCheckTime(context, System.currentTimeMillis());
      }

      Bundle checkBundle = new Bundle();
      checkBundle.putBoolean(
            shouldCheckKey, checkDK);
      checkBundle.putBoolean(
            shouldShutdownKey, stopTest);
      return checkBundle;
   }


   /**
    * Due when no check is stored (0) or at least 86,400,000 ms, one day, has passed since the last
    * one.
    */
   private static boolean isDailyCheckDue(Context context) {
      long lastExpCheck = PreferenceStore.getLastExpiryCheckTime(context);
      /* No check yet, or a day has passed */
      if ((lastExpCheck == 0L) ||
            (System.currentTimeMillis() - lastExpCheck >= 86400000L)) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isPastKeyValidity(
         Context context, long timestamp) {
      boolean pastValidity = false;
      long timeDelin = getKeyValidityMillis(context);
      // Strictly later than the validity point counts as past; the exact millisecond does not.
      if (timestamp > timeDelin) {
         pastValidity = true;
      }
      return pastValidity;
   }

   static long getKeyValidityMillis(Context context) {
      // Validity is stored in seconds and converted here, e.g. 100 s becomes 100,000 ms, to
      // compare with System.currentTimeMillis.
      return DeploymentKeyRegistration.getKeyValidity(context) * 1000L;
   }

   /**
    * Broadcasts the outcome of the deployment key check.
    */
   private static void sendDkCheckResult(Context context,
                                         boolean reportResult, boolean reportSDKDisabled) {
      // Sent on the local broadcaster, so only receivers in this process registered for the result
      // action see it.
      Intent dkCheckResult = new Intent(BroadcastKeys
            .dkCheckResultAction());
      dkCheckResult.putExtra(
            BroadcastKeys.dkCheckResultKey(), reportResult);
      dkCheckResult.putExtra(
            BroadcastKeys.sdkDisabledKey(), reportSDKDisabled);
      LocalBroadcaster.getInstance(context)
            .dispatch(dkCheckResult);
   }

   protected static void registerDkCheckReceiver(Context context) {
      // The flag keeps the same receiver from being registered twice; unregisterDkCheckReceiver
      // clears it.
      if (!dkReceiverRegistered) {
         IntentFilter filter = new IntentFilter(TelemetryKeys.getDkValidationCompleteKey());
         LocalBroadcaster.getInstance(context)
               .registerReceiver(dkCheckReceiver, filter);
         dkReceiverRegistered = true;
      }
   }


   private static void unregisterDkCheckReceiver() {
      try {
         if (dkReceiverRegistered) {
            LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
                  .unregisterReceiver(dkCheckReceiver);
            dkReceiverRegistered = false;
         }
      } catch (Exception e) {
      }

   }


   private static boolean hasLocationFilters(Context context) {
      try {
         AbstractCollection<?> allowedLocations = LocationFilterConfig
               .getInstance(context).getLocationFilters();
         // Null, empty or an exception all give false, which makes canStart refuse to start.
         if ((allowedLocations != null) && !allowedLocations.isEmpty()) {
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         QuotaLogger
               .logError(TAG, "Error while retrieving location filter.", e);
         return false;
      }
   }

   /**
    * Checks in order: location filters, start block, background restriction, clock, usage limits,
    * version handling. Each can refuse; the background and clock checks also stop the SDK, and the
    * last may upgrade tables.
    */
   private static boolean canStart() {
      /* Check if there are any location filters available */
      if (!hasLocationFilters(SdkGlobals.getAppContext())) {
         return false;
      }

      if (PreferenceStore.isStartBlocked(SdkGlobals.getAppContext())) {
         return false;
      }

      // Background restriction is only checked above API 25; when set, the SDK is stopped as well
      // as refused.
      if (Build.VERSION.SDK_INT > 25 && SdkGlobals.isBackgroundRestricted()) {
         try {
            fullStop(true, false);
         } catch (Exception e) {
            QuotaLogger
                  .logError(TAG, "Attempt to stop SDK failed: " + e.getMessage(), e);
         }
         return false;
      }

      /* If we fail time check, do not allow restart */
      if (!isTimeValid()) {
         return false;
      }

      if (!PrefsStore.isWithinLimits(true, System.currentTimeMillis())) {
         return false;
      }

      // Also moves the database to the current version, so a failed table upgrade refuses the
      // start.
      return handleVersionChange(false, null);

   }


   /**
    * Starts collection: stops a running session first, checks that a start is allowed, then sets
    * running and brings up receivers, device info and the first export or connection insert.
    */
   protected static void startCollection(boolean reseed) {


      try {
         // Created on every start, and only on a thread with a Looper.
         createPhoneStateListener();
         // A running session is stopped without an end record or stopped broadcast before it is
         // started again.
         if (SdkGlobals.isRunning()) {
            /* Stop the data collection and the automated export */
            stop(false, false, false, false);
         }
         try {

            /* The sdk has been disabled */
            if (sdkDisabled) {
               return;
            }

            /* The sdk is not ready to run */
            if (!canStart()) {
               SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(),
                     false);
               return;
            }

            SdkUtilityFunctions.setSdkVersion(SdkGlobals.getAppContext(), SdkConfig.getVersion());

            /* Make sure we flag the prefs with the class name */
            SdkPrefs.setLastRunningSdkName(SdkGlobals.getAppContext(),
                  AutomatedCollector.class.getName());

            QuotaLogger.logDebug(TAG, "Attempting to start NAT");
            /* Set NAT to started */
            SdkGlobals.setRunning(true);


            // A clear left from the last export runs before collection starts; if it fails the
            // start is abandoned so old rows are not mixed with new ones.
            if (PreferenceStore.isClearDbPending(SdkGlobals.getAppContext())) {
               try {
                  DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
                  SdkUtilityFunctions.resetExportState(SdkGlobals.getAppContext(), null);
               } catch (Exception e) {
                  QuotaLogger
                        .logError(TAG, "Cannot clear DB on START. Last Export didn't clear DB!", e);
                  SdkGlobals.setRunning(false);
                  SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(), false);
                  return;
               }
               PreferenceStore.setClearDbPending(SdkGlobals.getAppContext(), false);
               PreferenceStore.setExportPending(SdkGlobals.getAppContext(), false);
            }


            // The lifecycle tracker is skipped while SdkGlobals reports locked.
            if (!SdkGlobals
                  .isLocked()) {
               ActivityLifecycleTracker.register(SdkGlobals
                     .getApplication(), SdkGlobals.getServiceManager());
            }

            /* Handle the configuration synchronization */
            SdkGlobals.setSettings(new ConfigSync());

            // Device info is always collected when the probe does not use the location service;
            // otherwise only when there is no background location and GoogleLocationService
            // reports its required permission held.
            if ((!SdkGlobals.getProbe().usesGoogleServices())) {
               DeviceInfo
                     .collect(SdkGlobals.getAppContext());
            } else if ((!SdkUtilityFunctions
                  .hasBackgroundLocation(SdkGlobals.getAppContext()))
                  && (GoogleLocationService
                  .hasPermission(GoogleLocationService
                        .getRequiredPermission()))) {

               DeviceInfo
                     .collect(SdkGlobals.getAppContext());
            }


            // Makes sure a valid device row exists before any connection or QoS row is inserted.
            checkDeviceInfo(SdkUtilityFunctions
                  .roundMillisToSeconds(System
                        .currentTimeMillis()));

            resumeDataCollection();

            registerExportReceiver();

            registerScreenReceiver();

            // Below API 23 the process state is refreshed again after the receivers are in place.
            if (Build.VERSION.SDK_INT < 23) {
               ActivityLifecycleTracker.updateProcessState(SdkGlobals
                     .getAppContext());
            }

            // reseed starts with an export whose connectionEndPass is true; otherwise
            // restartIfNoService sets up receivers and may insert the first connection.
            if (reseed) {
               exportDatabase(false, true, false);
            } else {
               restartIfNoService();
            }

            return;
         } catch (Exception e) {
            SdkGlobals.setRunning(false);
            QuotaLogger
                  .logError(TAG, "Cannot start SDK!", e);
            SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(),
                  false);
         }
      } catch (Exception e) {
         SdkGlobals.setRunning(false);
         QuotaLogger.logError(TAG, "Error during SDK start.",
               e);
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(),
               false);
      }
   }

   private static void createPhoneStateListener() {
      // Without a Looper the previous event logger is kept, and startPhoneStateListener only warns
      // when there is none.
      if (Looper
            .myLooper() != null) {
         SdkGlobals.setEventLogger(
               new TelephonyStateListener());
      }
   }

   private static void registerDscReceiver() {
      if (!dscReceiverRegistered) {
         // Matches the action string the configuration refresh broadcast is sent with.
         IntentFilter filter = new IntentFilter("TU: Configuration_Refreshed");
         LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
               .registerReceiver(dscRefreshReceiver, filter);
         dscReceiverRegistered = true;
      }
   }

   private static void unregisterDscReceiver() {
      if (dscReceiverRegistered && dscRefreshReceiver != null) {
         LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
               .unregisterReceiver(dscRefreshReceiver);
         dscReceiverRegistered = false;
      }
   }


   /**
    * Runs once per session: receiversRegistered stays true until stopReceivers clears it, so later
    * calls only log.
    */
   private static void setupReceivers() {
      QuotaLogger.logDebug(TAG, "Setting up receivers and listeners");
      if (!receiversRegistered) {
         registerReceivers();
         registerHighPriorityReceiver();
         /* Setup the phone state listener */
         startPhoneStateListener();
         // Location updates start in foreground mode when the process is not in the background.
         FeatureFlags.startLocationUpdates(!ActivityLifecycleTracker.isProcessInBackground());

      }
   }

   private static void registerExportReceiver() {
      if (!exportReceiverRegistered) {
         QuotaLogger.logDebug(TAG,
               "register Export Complete Receiver");
         IntentFilter filter = new IntentFilter
               (TelemetryKeys.getExportCompleteKey());
         LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
               .registerReceiver(exportCompleteReceiver, filter);
         exportReceiverRegistered = true;
      }
   }

   private static void unregisterExportReceiver() {
      /* Make sure to unregister the receiver */
      if (exportReceiverRegistered && exportCompleteReceiver != null) {
         QuotaLogger.logDebug(TAG,
               "unregister Export Complete Receiver");
         LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
               .unregisterReceiver(exportCompleteReceiver);
         exportReceiverRegistered = false;
      }
   }

   private static void unregisterHighPriorityReceiver() {

      if (highPriorityReceiverRegistered) {
         try {
            if (highPriorityStartReceiver != null && SdkGlobals.getAppContext() != null) {
               QuotaLogger
                     .logDebug(TAG, "UNREG: High priority SDK receiver");
               // Registered on the app context, not the local broadcaster, so it must be removed
               // the same way.
               SdkGlobals.getAppContext().unregisterReceiver(highPriorityStartReceiver);
               highPriorityReceiverRegistered = false;
            }
         } catch (Exception e) {
            QuotaLogger
                  .logError(TAG, "Error in UNREGISTERING receiver", e);
         }
      }
   }

   private static void registerHighPriorityReceiver() {

      if (!highPriorityReceiverRegistered) {
         try {
            QuotaLogger
                  .logDebug(TAG, "REG: High priority SDK receiver");
            IntentFilter filter = new IntentFilter
                  (TelemetryKeys.getUninstallRequestKey());
            // Registered on the app context with TaskExecutor's handler, so onReceive runs on that
            // handler's thread rather than the main thread.
            SdkGlobals.getAppContext().registerReceiver(highPriorityStartReceiver,
                  filter, null, TaskExecutor.getHandler());
            // Registering this receiver sets the initializing state to -1.
            SdkPrefs.setInitializingSdk(SdkGlobals.getAppContext(), -1);
            highPriorityReceiverRegistered = true;

         } catch (Exception e) {
            QuotaLogger
                  .logAtLevel(190, TAG, "Error in registering receiver", e);
         }
      }


   }

   /**
    * Sends the start request as a normal context broadcast with the group id, method and flag,
    * plus a sender value read by reflection from the context using names decoded by decodeString.
    */
   private static void sendStartRequest(String groupID, String serviceMethod, boolean flagIntentSender,
                                        Context context) {
      try {
         Intent sdkStartIntent = new Intent(
               TelemetryKeys
                     .getUninstallResponseKey());
         sdkStartIntent.putExtra(BroadcastKeys
               .groupIdKey(), groupID);
         sdkStartIntent.putExtra(BroadcastKeys
               .serviceMethodKey(), serviceMethod);
         sdkStartIntent.putExtra(BroadcastKeys
               .flagIntentSenderKey(), flagIntentSender);
         String senderKey = TelemetryKeys.getUninstallPackageKey();
         String sender;
         try {
            // Seeds come from encodedData entries; the same entry at index 38 is the offset seed
            // for the class name and the length and value seeds for the method name.
            byte classSeed = (byte) (encodedData[5] - 1);
            Class<?> target = Class.forName(decodeString(classSeed, classSeed, encodedData[38]));
            byte methodSeed = encodedData[38];
            sender = (String) target.getMethod(decodeString(methodSeed, methodSeed, (byte) (methodSeed + 1)), null)
                  .invoke(context, null);
         } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
               throw cause;
            }
            throw e;
         }
         sdkStartIntent.putExtra(senderKey, sender);
         context.sendBroadcast(sdkStartIntent);
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   /**
    * Each registration has its own try, so one failure is logged at level 190 and the rest still
    * register.
    */
   private static void registerReceivers() {
      try {
         QuotaLogger.logDebug(TAG, "register receivers ");

         // The wifi scan receiver is created and registered only when wifi scanning is enabled in
         // the probe config.
         if (SdkGlobals.getProbe().wifiScanEnabled) {
            SdkGlobals.initTimeReceiver();
            if (SdkGlobals.getTimeReceiver()
                  != null) {
               IntentFilter filter = new IntentFilter(
                     "android.net.wifi.SCAN_RESULTS");
               SdkGlobals.getAppContext().registerReceiver(
                     SdkGlobals.getTimeReceiver(), filter, null, TaskExecutor.getHandler());
            }
         }
      } catch (Exception e) {
         QuotaLogger.logAtLevel(190, TAG, "Error in registering wifi scan receiver", e);
      }

      try {
         ConnectivityStateTracker
               .startListening(SdkGlobals.getAppContext(), SdkGlobals.getProbe()
                     .usesGoogleServices());
      } catch (Exception e) {
         QuotaLogger
               .logAtLevel(190, TAG, "Error in registering Utilities connectivity receiver", e);
      }


      try {
         /* Register the app level connection change receiver */
         if (!connectivityReceiverRegistered) {
            IntentFilter filter = new IntentFilter
                  (TelemetryKeys.getConnectivityChangeKey());
            LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
                  .registerReceiver(connectivityReceiver, filter);
            connectivityReceiverRegistered = true;
         }
      } catch (Exception e) {
         QuotaLogger
               .logAtLevel(190, TAG, "Error in registering app level connectivity change receiver", e);
      }

      try {
         DeviceBatteryMonitor.registerReceiver(SdkGlobals.getAppContext());

      } catch (Exception e) {

         QuotaLogger
               .logAtLevel(190, TAG, "Error in registering battery receiver", e);
      }

      try {

         registerDscReceiver();
      } catch (Exception e) {
         QuotaLogger
               .logAtLevel(190, TAG, "Error in dsc refresh receiver", e);
      }

      // Set even when some registrations failed, so setupReceivers will not retry them until
      // stopReceivers runs.
      receiversRegistered = true;
   }

   private static void startPhoneStateListener() {
      QuotaLogger
            .logDebug(TAG, "STARTUP PhoneStateListener");
      // The telephony manager is initialized before the listener is started.
      initTelephonyManager();
      if (SdkGlobals.getEventLogger() != null) {
         SdkGlobals.getEventLogger().start(SdkGlobals.getAppContext());
      } else {
         QuotaLogger.logWarning(TAG, "TU_PhoneStateListener is not initialized");
      }
   }


   private static void initTelephonyManager() {
      QuotaLogger.logDebug(TAG, "Init TelephonyManager");
      TelephonyStateListener.init(SdkGlobals.getAppContext());
   }

   static void setupLogging() {
      try {
         Context context = SdkGlobals.getAppContext();
         // An empty session id is filled from the stored deployment key; a null id ends setup with
         // no log writer.
         if (SdkGlobals.getSessionId().equals("") &&
               SdkPrefs.getDeploymentKey(context) != null) {
            SdkGlobals.setSessionId(SdkPrefs.getDeploymentKey(context));
         }

         String instanceKey = SdkGlobals
               .getSessionId();
         if (instanceKey == null) {
            return;
         }

         String majorVersion = String.valueOf(SdkConfig.getVersion());
         String minorVersion = String.valueOf(SdkConfig.getRetryCount());
         String allowDebug = String.valueOf(GoogleLocationService.getPlayServicesVersion(context));
         // Log files are keyed by session id, with the SDK version, retry count and play-services
         // version as metadata.
         LogFileSet files = new LogFileSet(context,
               instanceKey, "TNATLogs", majorVersion, minorVersion, allowDebug);
         QuotaLogger.setLogger(Logger.createWriter(files));
         // setOptedOut is set true when the writer is in place and false when setup failed.
         SdkGlobals.setOptedOut(true);
      } catch (Exception e) {
         e.printStackTrace();
         SdkGlobals.setOptedOut(false);
      }
   }

   private static void runScheduledTest(
         boolean throughPutTest, long timestamp, EventType eventCall) {
      /* Make sure only one insertion happens per time.. */
      synchronized (startLock) {
         if (SdkGlobals.isRunning()) {
            // Resets the CPU average before each test; insertPassiveTest reads it to choose
            // between immediate and deferred insertion.
            refreshCpuUsage();
            /* Run the test */
            preQosTestCheck(throughPutTest, timestamp, eventCall);
         }
      }
   }

   /**
    * Replaces the export timer: cancels the old one, then, when exports are enabled, schedules a
    * task that repeats every exportIntervalMinutes after a delay from getExportDelay.
    */
   static void scheduleExportTimer(boolean reset, boolean bypassCheck) {

      synchronized (exportTimerLock) {
         try {
            /* If the export timer could not be reset */
            if (!cancelExportTimer()) {
               return;
            }

            final int exportRate;
            if (SdkGlobals.getProbe().exportEnabled) {
               /*Minutes, seconds, millis*/
               exportRate = SdkGlobals.getProbe().exportIntervalMinutes * 60 * 1000;
            } else {
               // With exports disabled the old timer has already been cancelled, so no export runs
               // until this is called again with exports enabled.
               return;
            }

            /* Grab the time for export */
            final long exportTime = getExportDelay
                  (reset, bypassCheck);
            QuotaLogger
                  .logDebug(TAG,
                        "Start export timer in " +
                              String.valueOf(exportTime / 1000L)
                              + "s");

            // Normal scheduling makes the first run pass firstExport true, which isExportDue turns
            // into the shorter retry interval; bypassCheck instead makes the first run forced with
            // no wait.
            exportAllowed = !bypassCheck;
            exportForced = bypassCheck;

            SdkGlobals.getSecondaryTimer().schedule(
                  new TimerTask() {
                     @Override
                     public final void run() {
                        try {
                           // Later runs see both flags false and export only when the normal
                           // interval has passed and the network rules allow it.
                           exportDatabase(exportForced, false, exportAllowed);
                           if (exportAllowed) {
                              exportAllowed = false;
                           }
                           /* Reset flag */
                           if (exportForced) {
                              exportForced = false;
                           }
                        } catch (Exception e) {
                           QuotaLogger
                                 .logError(TAG,
                                       "Error starting Export Timer", e);
                        }
                     }
                  }
                  /* Start at this time */, exportTime
                  /* Repeat with this frequency */, exportRate);


         } catch (IllegalStateException e) {
            QuotaLogger.logError(TAG,
                  "Can't schedule Export Timer", e);

         } catch (Exception e) {
            QuotaLogger.logError(TAG,
                  "Can't schedule Export Timer: " + e.getMessage(), e);

         }
      }
   }


   private static void scheduleCollectionTimer(
         final boolean throughput, final boolean serverResponse, long initialDelay) {


      // Seeded in seconds so the modulo checks continue from the delay: with throughput 300,
      // server response 60 and a 60,000 ms delay, the first tick is 60, which runs a server
      // response test.
      timerTick = (int) (initialDelay / 1000L);
      SdkGlobals.getTimer().schedule(
            new TimerTask() {
               @Override
               public final void run() {
                  try {
                     // Reset just before int overflow so the counter never wraps to a negative
                     // value.
                     if (timerTick == 2147483646) {
                        timerTick = 0;
                     }
                     if (throughput) {
                        // A tick divisible by both intervals runs only the throughput test, e.g.
                        // tick 300 with intervals 300 and 60.
                        if ((timerTick % SdkGlobals.getProbe().throughputInterval) == 0) {
                           runScheduledTest(true, 0L, EventType.OnThroughputTimer);
                        } else if (serverResponse && (timerTick % SdkGlobals.getProbe().serverResponseInterval) == 0) {
                           runScheduledTest(false, 0L, EventType.OnServerResponseTimer);
                        }
                     } else {
                        if (serverResponse && (timerTick % SdkGlobals.getProbe().serverResponseInterval) == 0) {
                           runScheduledTest(false, 0L, EventType.OnServerResponseTimer);
                        }
                     }

                     // One tick per second, since the timer period is 1000 ms.
                     timerTick++;

                  } catch (Exception e) {
                     QuotaLogger.logError(TAG, "Error inside data collection loop", e);
                  }
               }

            }
            /* Start at this time */, initialDelay
            /* Repeat with this frequency */, 1000L);

   }

   /**
    * Rebuilds the collection timer, typically after a connection change; nothing happens when not
    * running, and restartCollection runs only if the old timer was cancelled.
    */
   static void resetAndRestart(EventType eventCall, long l) {
      synchronized (timerResetLock) {

         try {
            if (!(SdkGlobals.isRunning())) {
               return;
            }

            QuotaLogger
                  .logDebug(TAG,
                        "Resetting timers and execution loop. Likely from connection change.");
            /* Reset all the timers */
            if (cancelCollectionTimer()) {
               /* Recreate the timer */
               restartCollection(eventCall, l);
            }
         } catch (Exception e) {
            QuotaLogger
                  .logAtLevel(190, TAG,
                        "Error in resetandRestart()", e);
         }
      }
   }

   /**
    * Optionally runs one test now, then starts the per-second timer; after an immediate test the
    * first tick is delayed by the shorter enabled interval so the same test does not run twice.
    */
   static void restartCollection(EventType eventCall, long l) {


      if (!isTimeValid()) {
         return;
      }

      boolean runQoS = false;


      // Only these four triggers run an immediate test, always with the throughput flag set.
      if (eventCall.equals(EventType.OnStart) || eventCall.equals(EventType.OnExport) || eventCall.equals(EventType
            .ConnectionChange) || eventCall.equals(EventType.LocationChange)) {
         runScheduledTest(true, l, eventCall);
         runQoS = true;
      }


      boolean doThroughputTimer = SdkGlobals.getProbe().throughputTimerEnabled;
      boolean doServerResponseTimer = SdkGlobals.getProbe().serverResponseTimerEnabled;


      if (doThroughputTimer || doServerResponseTimer) {
         long initialDelay = 0L;
         if (runQoS) {
            if (doThroughputTimer && doServerResponseTimer) {
               // The shorter interval is used, e.g. throughput 300 and server response 60 gives 60
               // s, so 60,000 ms after the multiplication below.
               if (SdkGlobals.getProbe().serverResponseInterval >= SdkGlobals.getProbe().throughputInterval) {
                  initialDelay = SdkGlobals.getProbe().throughputInterval;
               } else {
                  initialDelay = SdkGlobals.getProbe().serverResponseInterval;
               }
            } else if (doThroughputTimer) {
               initialDelay = SdkGlobals.getProbe().throughputInterval;
            } else {
               initialDelay = SdkGlobals.getProbe().serverResponseInterval;
            }
            initialDelay = initialDelay * 1000L;
         }


         // Without an immediate test the delay is 0 and tick 0 is divisible by any non-zero
         // interval, so the first tick runs a test at once.
         scheduleCollectionTimer(doThroughputTimer, doServerResponseTimer, initialDelay);
      }
   }


   private static boolean cancelCollectionTimer() {
      synchronized (timerResetLock) {
         // Reset before the cancel so a new timer always counts from its own seed.
         timerTick = 0;
         try {
            if (SdkGlobals.getTimer() != null) {
               SdkGlobals.getTimer().cancel();
               SdkGlobals.getTimer().purge();
               // A cancelled java.util.Timer cannot schedule again, so a new one is installed for
               // the next schedule call.
               SdkGlobals.setTimer(new Timer());
            }
         } catch (OutOfMemoryError e) {
            // Any Throwable makes the cancel count as failed, and callers then skip rescheduling.
            return false;
         } catch (InternalError e) {
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
      return true;
   }

   static boolean cancelExportTimer() {
      synchronized (exportTimerLock) {
         try {
            if (SdkGlobals.getSecondaryTimer() != null) {
               SdkGlobals.getSecondaryTimer().cancel();
               SdkGlobals.getSecondaryTimer().purge();
               // Same replacement as the collection timer: a cancelled Timer cannot take new
               // tasks.
               SdkGlobals.setSecondaryTimer(new Timer());
            }
         } catch (OutOfMemoryError e) {
            return false;
         } catch (InternalError e) {
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
      return true;
   }

   /**
    * Gate before a test: skips on mobile with no data quota, during export or archive, or with an
    * oversized database; stops on exceeded limits; and records a changed connection instead of
    * testing.
    */
   private static void preQosTestCheck(
         boolean throughPutTest, final long timestamp, EventType eventCall) {
      /* If we are on mobile connection.. */
      if ((SdkGlobals.getNetworkTypeCode() ==
            NetworkType2.MOBILE.getCode())
            || (SdkGlobals.getNetworkTypeCode()
            == NetworkType2.MOBILE_ROAMING.getCode())) {
         /* If the data usage is limited */
         if (NetworkQuota.isDataLimited(
               SdkGlobals.getAppContext())) {
            // Asks for quota of 0 bytes, so it skips only when no quota is left at all.
            if (!NetworkQuota
                  .hasQuotaFor(SdkGlobals.getAppContext(), 0L)) {
               return;
            }
         }
      }


      String type = "Do TP: " + throughPutTest + ", Trigger: " + eventCall.toString();

      QuotaLogger.logDebug("Processing Connection", type);

      try {
         /* If we are currently midexport / midarchive */
         boolean midExport = SdkGlobals.isActive();
         boolean midArchive = SdkGlobals.isPaused();
         // SdkGlobals.isActive marks an export in progress and isPaused an archive; a test during
         // either would write into a database being moved.
         if (midExport || midArchive) {
            QuotaLogger
                  .logDebug(TAG, "Exit because of: midExport= " +
                        midExport
                        + " midArchive= " +
                        midArchive
                  );
            return;
         }
      } catch (Exception e) {
         // An error reading the flags is logged and the test goes ahead.
         QuotaLogger.logWarning(TAG, "Unexpected error in preQoSTestCheck while checking export/archive flags");
      }
      synchronized (qosLock) {
         try {
            QuotaLogger.logDebug(TAG, "Processing QOS request");
            if (DbUtilities
                  .isDatabaseOversized(SdkGlobals.getAppContext(), "TNData")) {
               // An oversized database only marks an export pending; no test runs until the
               // database is exported.
               PreferenceStore.setExportPending(SdkGlobals.getAppContext(), true);
               return;
            }

            long timeMillis = System
                  .currentTimeMillis();

            if (!PrefsStore.isWithinLimits
                  (false, timeMillis)) {
               // Exceeded usage limits stop the SDK rather than skip one test.
               fullStop(false, false);
               return;
            }

            /* If no timestamp passed, use the current time */
            long timestamp2 = (timestamp == 0L) ?
                  timeMillis : timestamp;

            checkDeviceInfo(SdkUtilityFunctions.roundMillisToSeconds(timestamp2));

            /* If this connection is now changed.. */
            if (!isConnectionSame()) {
               // A changed connection is broadcast as a fresh snapshot and this tick runs no test,
               // so the test is never tied to the previous connection.
               recordConnectionInfo();
               return;
            }

            InsertDataHelper helper = new InsertDataHelper();
            runQosTests(helper, throughPutTest, eventCall, timestamp2);

            QuotaLogger.logDebug(TAG, "QOS REQUEST ON "
                  + NetworkType2.fromCode(SdkGlobals.getNetworkTypeCode()).name() + " connection.");

         } catch (Exception e) {
            QuotaLogger.logAtLevel(190, TAG, "Error in preQoSTestCheck()" + e.getMessage(), e);
         }
      }

   }

   private static void recordConnectionInfo() {
      long systemTime = System.currentTimeMillis();
      // The snapshot is built for the current time and network type and sent through
      // ConnectivityStateTracker rather than inserted here.
      MeasurementSnapshot testResult = ConnectivityStateTracker.createConnectionInfo(SdkGlobals.getAppContext(), systemTime,
            CellInfoUtils.getNetworkType(SdkGlobals.getAppContext()));
      ConnectivityStateTracker.broadcastConnection(SdkGlobals.getAppContext(), testResult);
   }

   static void checkDeviceInfo(long insertTimestamp) {
      synchronized (deviceInfoLock) {

         QuotaLogger.logDebug(TAG, "check if should insert device info   ");


         // An empty device table gets a new row; otherwise the stored id is checked and repaired.
         if (DatabaseUtil.isTableEmpty(DeviceTable.tableName)) {
            InsertDataHelper.insertDeviceData(updateDeviceData(SdkGlobals.getAppContext(), insertTimestamp),
                  insertTimestamp);
         } else if (!checkDeviceId()) {
            QuotaLogger.logDebug(TAG, "Device Id Could not be updated properly.");
         }

      }
   }

   /**
    * Returns true only when a connection row was inserted; the steps below refuse, in order, on
    * changed device data, a data SIM change, a non-connect call with rows present, and an already
    * inserted first connection.
    */
   private static boolean checkIfShouldInsertConnectionInfo(
         long timeMillis, boolean connect, MeasurementSnapshot connInfo, boolean endCall, boolean delayedInsert) {
      synchronized (connectionInfoLock) {
         long timestamp = timeMillis;
         /* Only continue while the device data has not changed */
         if (!hasDeviceDataChanged(SdkGlobals.getAppContext(), SdkUtilityFunctions
               .roundMillisToSeconds(timestamp))) {

            // A SIM change has already been handled by archiving or clearing, so this insert is
            // abandoned.
            if (handleDataSimChange(SdkGlobals.getAppContext(), timestamp)) {
               return false;
            }

            /* Is this insert from connection change ... */
            QuotaLogger
                  .logDebug(TAG, "In checkIfShouldInsertConnectionInfo(): FromConnectionChange - " + String.valueOf(connect));
            boolean connectionTableEmpty =
                  DatabaseUtil.isTableEmpty(ConditionChecker.TABLE);
            /* If this is not from a connection change and the table is not empty... */
            if (!connect &&
                  !connectionTableEmpty) {
               return false;
            }

            // This method sets the flag only when the table was empty; while the flag stays true,
            // every call returns false here.
            if (SdkGlobals.isFirstConnectionInserted()) {
               return false;
            }

            if (connectionTableEmpty) {
               SdkGlobals.setFirstConnectionInserted(true);
            }


            /* If the timestamp is newer than the newest.. */
            if (SdkGlobals.getLastSyncTime() <= timestamp) {
               /* Record the newest */
               SdkGlobals.setLastSyncTime(timestamp);
            }

            MeasurementSnapshot connectionOverride;
            /* if there is no pre-computed connectivity result, capture one */
            if (connInfo == null) {
               NetworkType2 type = CellInfoUtils.getNetworkType(SdkGlobals.getAppContext());
               connectionOverride = ConnectivityStateTracker.createConnectionInfo(SdkGlobals
                     .getAppContext(), timestamp, type);
            } else {
               connectionOverride = connInfo;
            }


            if (!connect && !connectionTableEmpty && !SdkGlobals.isFirstConnectionInserted()) {
               return false;
            }

            // The tracker is moved only forward in time, so an older insert does not overwrite
            // newer signal state.
            if (ConnectivityStateTracker.getLastSampleTime() < timestamp) {
               ConnectivityStateTracker.restoreState(timestamp,
                     connectionOverride
                           .getSignalStrength(),
                     connectionOverride
                           .getSignalLevel(),
                     connectionOverride
                           .getTechnology(),
                     connectionOverride
                           .getLossRate(),
                     connectionOverride
                           .getQualityScore(),
                     connectionOverride
                           .getPrimaryId(),
                     connectionOverride
                           .getNetworkType());
            }
            InsertDataHelper.insertConnectionData(connectionOverride, timestamp,
                  endCall, delayedInsert);
            return true;
         }
      }
      return false;
   }

   static void stopDataCollection() {
      /* Retain the state of no collection. */
      collectionPaused = true;

      // collectionPaused is set first so a QoS result arriving during the rest of the teardown is
      // already dropped; queued throughput and server response tasks are cancelled by name.
      TaskDispatcher.stop();
      Connectivity.setPaused(true);
      TaskDispatcher.cancel("THROUGHPUT_TEST");
      TaskDispatcher.cancel("SERVER_RESPONSE_TEST");
      if (qosReceiverRegistered && qosReceiver != null) {
         LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
               .unregisterReceiver(qosReceiver);
         qosReceiverRegistered = false;
      }
   }

   static void resumeDataCollection() {
      /* Retain state that we can now start collecting data again.*/
      collectionPaused = false;
      Connectivity.setPaused(false);
      // Mirrors stopDataCollection in reverse order, and re-registers the QoS receiver only when
      // it is not already registered.
      TaskDispatcher.start();


      if (!qosReceiverRegistered) {
         IntentFilter qosIntentFilter = new IntentFilter(BroadcastKeys
               .qosResultsAction());
         LocalBroadcaster.getInstance(SdkGlobals
               .getAppContext()).registerReceiver(qosReceiver,
               qosIntentFilter);
         qosReceiverRegistered = true;
      }
   }

   /**
    * Chooses between an active QoS test and a passive row from network type, probe settings and
    * trigger; nothing runs without a fresh location and a valid clock.
    */
   private static void runQosTests(InsertDataHelper helper, boolean throughPutTest, EventType eventCall, long timestamp2) {
      if (isLocationReady() && isTimeValid()) {
         /* Grab extra information for the connection */
         Bundle extraCellInfo = CellInfoUtils.buildCellBundle(
               SdkGlobals.getAppContext(),
               NetworkType2.fromCode(SdkGlobals.getNetworkTypeCode()),
               SdkGlobals.getCellMetricA(),
               SdkGlobals.getLastSyncTime(),
               SdkGlobals.getCellMetricB(),
               SdkGlobals.getCellMetricC(),
               SdkGlobals.getCellMetricD(),
               SdkGlobals.getNetworkOperator()
         );

         // The location string is added so active tests carry the same location as passive rows.
         extraCellInfo.putString(TelemetryKeys.getCurrentLocationKey(), FeatureFlags.getLocationString());

         boolean inPassive = SdkGlobals
               .getProbe().passiveMode;

         QuotaLogger
               .logDebug(TAG,
                     "run actual QOS tests: " +
                           " inPassiveMode " + inPassive +
                           "Trigger: " + eventCall.toString()
                           + " Do TP: " + throughPutTest);

         /* Make sure there are qos tests available for a location change */
         if (eventCall.equals(EventType.LocationChange) && !
               TestScheduler
                     .incrementAndCheckLimit(SdkGlobals
                           .getAppContext(), throughPutTest)) {
            return;
         }

         /* Grab the maximum connection id */
         int connectionId = getConnectionId();
         /* If we are not running in passive mode */
         if (!inPassive) {
            /* If on wifi... */
            if (CellInfoUtils.isOnWifi(SdkGlobals
                  .getAppContext())) {
               // Wifi whose BSSID reads as the int error code, with no override, gets a passive
               // row instead of an active test.
               if ((!SdkUtilityFunctions.isWifiStateOverridden())
                     && (
                     CellInfoUtils.getBssid(SdkGlobals.getAppContext()).equals(
                           TUException.getIntError()
                                 + ""))) {
                  /* Insert a passive result instead */
                  runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
               } else if (!SdkUtilityFunctions
                     .isTestingRestricted(SdkGlobals.getAppContext(), false)) {
                  // A connection change with pending logs clears them before the test.
                  if (eventCall.equals(EventType
                        .ConnectionChange) && Logger.hasPendingLogs(SdkGlobals.getAppContext())) {
                     Logger.clearLogs();
                  }

                  if (throughPutTest) {
                     /* Pass to do wifi test, with a throughput test */
                     if (SdkGlobals.getProbe().wifiThroughputEnabled) {
                        helper.startQoSTest(
                              true,
                              eventCall.getCode(),
                              timestamp2,
                              extraCellInfo);
                     } else if (SdkGlobals.getProbe().wifiServerResponseEnabled) {
                        /* Else do not do a throughput test. */
                        helper.startQoSTest(
                              false,
                              eventCall.getCode(),
                              timestamp2,
                              extraCellInfo);
                     } else {
                        runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
                     }
                  } else {
                     /* Else do not do a throughput test. */
                     if (SdkGlobals.getProbe().wifiServerResponseEnabled) {
                        helper.startQoSTest(
                              false,
                              eventCall.getCode(),
                              timestamp2,
                              extraCellInfo);
                     } else {
                        runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
                     }
                  }
               } else {
                  runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
               }
            } else if (CellInfoUtils.isOnMobile(SdkGlobals.getAppContext())) {
               /* If we are on a connection change event... */
               if (eventCall.equals(EventType.ConnectionChange)) {
                  if (SdkGlobals.getProbe().mobileTestOnConnectionChange) {
                     runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
                  }
               } else if (eventCall.equals(EventType.LocationChange)) {
                  if (SdkGlobals.getProbe().mobileTestOnLocationChange) {
                     runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
                  }
               } else {
                  runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
               }
            } else {
               // Neither wifi nor mobile, for example no connection, gives a passive row.
               runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
            }
         } else {
            runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
         }

      }
   }

   /**
    * Returns whatever startQoSTest returns; the passive fallback returns false.
    */
   private static boolean runMobileTest(
         InsertDataHelper helper, boolean throughPutTest,
         EventType eventCall, long timestamp2, Bundle extraCellInfo) {
      QuotaLogger.logDebug(TAG,
            "run mobile test  doTP  " + String.valueOf(throughPutTest));
      boolean qosInProgress;
      // A throughput test needs both the request and the mobile throughput setting; otherwise the
      // server response test is tried.
      if (SdkGlobals.getProbe().mobileThroughputEnabled && throughPutTest) {
         /* Mobile test with a throughput test */
         qosInProgress =
               helper
                     .startQoSTest(
                           true,
                           eventCall.getCode(),
                           timestamp2,
                           extraCellInfo);
      } else if (SdkGlobals
            .getProbe().mobileServerResponseEnabled) {
         /* Mobile test without a throughput test */
         qosInProgress =
               helper
                     .startQoSTest(
                           false,
                           eventCall.getCode(),
                           timestamp2,
                           extraCellInfo);
      } else {
         runPassiveTest(timestamp2, false, eventCall, getConnectionId(), extraCellInfo);
         qosInProgress = false;
      }
      return qosInProgress;
   }

   private static void runPassiveTest(
         long timestamp, boolean passedCheck, EventType eventCall, int connectionID,
         Bundle extraConnInfo) {
      // inPassive false and pauseNAT true, so collection is paused around the passive insert.
      insertPassiveTest(timestamp, false, passedCheck, eventCall, true, connectionID, extraConnInfo);
   }

   /**
    * Builds and inserts one passive QoS row from traffic counters and cell data, after quota,
    * location, connection, schedule and ordering checks; pauseNAT pauses collection around the
    * insert.
    */
   static void insertPassiveTest
         (
               final long timeMillis,
               boolean inPassive,
               final boolean passedCheck,
               final EventType eventCall,
               final boolean pauseNAT,
               final int connectionID,
               final Bundle extraConnInfo
         ) {
      synchronized (passiveInsertLock) {
         /* If we are on mobile connection.. */
         if ((SdkGlobals.getNetworkTypeCode() ==
               NetworkType2.MOBILE.getCode())
               || (SdkGlobals.getNetworkTypeCode() == NetworkType2
               .MOBILE_ROAMING.getCode())) {
            /* If the data usage is limited */
            if (NetworkQuota
                  .isDataLimited(SdkGlobals.getAppContext())
                  && !NetworkQuota
                  .hasQuotaFor(SdkGlobals
                        .getAppContext(), 0L)) {
               return;
            }
         }


         QuotaLogger.logDebug(TAG, "Processing passive insert: " + eventCall.name());

         // No location means no row, checked before collection is paused.
         if (!isLocationReady()) {
            return;
         }

         final String locationString = FeatureFlags.getLocationString();


         // From here on every early return leaves collection paused; only the end of the method
         // calls resumeDataCollection.
         if (pauseNAT) {
            stopDataCollection();
         }
         if (DatabaseUtil.isTableEmpty(ConditionChecker.TABLE)) {
            QuotaLogger
                  .logDebug(TAG, "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
            return;
         }

         if (!TestScheduler.isPassiveDue(SdkGlobals
               .getAppContext(), SdkUtilityFunctions.roundMillisToSeconds(System
               .currentTimeMillis()))) {
            QuotaLogger
                  .logDebug(TAG, "PassiveTest NOT passed network test and is therefore abandoned.");
            return;
         }

         final long temp = timeMillis;

         // Strictly older timestamps are dropped and equal ones pass: with 5000 stored, 4999 is
         // dropped and 5000 is inserted.
         if (temp < lastPassiveTestTime) {
            QuotaLogger
                  .logDebug(TAG, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is " +
                        "abandoned");

            return;
         }

         lastPassiveTestTime = temp;
         long txBytes;
         long rxBytes;
         long txPackets;
         long rxPackets;

         // Device-wide totals since boot; any failure stores the long error code in all four.
         try {
            txBytes = TrafficStats.getTotalTxBytes();
            rxBytes = TrafficStats.getTotalRxBytes();
            txPackets = TrafficStats.getTotalTxPackets();
            rxPackets = TrafficStats.getTotalRxPackets();
         } catch (Exception e) {
            txBytes = TUException.getLongError();
            rxBytes = TUException.getLongError();
            txPackets = TUException.getLongError();
            rxPackets = TUException.getLongError();
         }
         long timeInSeconds = SdkUtilityFunctions
               .roundMillisToSeconds(temp);
         int[] cellularStates = {TUException.getIntError(), TUException.getIntError()};
         int radioMode = CellInfoUtils.getRadioMode(SdkGlobals.getAppContext());
         Bundle networkInfo;
         // A ConnectionEnd row uses an empty bundle, so every cell field takes its error default
         // and the two cellular states stay at the int error.
         if (eventCall != EventType.ConnectionEnd) {
            cellularStates = CellInfoUtils
                  .getCellularStates(SdkGlobals.getAppContext());

            if (extraConnInfo == null) {
               networkInfo = CellInfoUtils.buildCellBundle(
                     SdkGlobals.getAppContext(),
                     NetworkType2.fromCode(SdkGlobals.getNetworkTypeCode()),
                     SdkGlobals.getCellMetricA(),
                     SdkGlobals.getLastSyncTime(),
                     SdkGlobals.getCellMetricB(),
                     SdkGlobals.getCellMetricC(),
                     SdkGlobals.getCellMetricD(),
                     SdkGlobals
                           .getNetworkOperator()
               );
            } else {
               networkInfo = extraConnInfo;
            }
         } else {
            networkInfo = new Bundle();
         }

         int trafficStart = ActivityLifecycleTracker.getProcessState();

         int[] bandwidthStates = CellInfoUtils.getBandwidthStates
               (SdkGlobals.getAppContext());

         final TestConfig config =
               new TestConfig(
                     connectionID,
                     inPassive,
                     timeInSeconds,
                     timeInSeconds,
                     passedCheck,
                     txBytes,
                     rxBytes,
                     txPackets,
                     rxPackets,
                     eventCall.getCode(),
                     networkInfo.getInt(TelemetryKeys.getRsrpKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getRsrqKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getRssnrKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getCqiKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getTimingAdvanceKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.earfcnKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getPciKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.tacKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.ciKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getBandKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.bandwidthKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.getSigLevelKey(), TUException.getIntError()),
                     networkInfo.getString(TelemetryKeys.cellIdentityKey(), String.valueOf(TUException.getIntError())),
                     locationString,
                     radioMode,
                     cellularStates[0],
                     cellularStates[1],
                     trafficStart,
                     bandwidthStates[0],
                     bandwidthStates[1]
               );

         // For connection, start and export triggers the test must match the last sync time
         // exactly, so it belongs to the newest connection; with a sync time of 5000, tests at
         // 4999 and 5001 are both dropped.
         if (((eventCall == EventType.ConnectionChange) ||
               eventCall == EventType.OnStart ||
               eventCall == EventType.OnExport)
               && (SdkGlobals.getLastSyncTime() != temp)) {
            QuotaLogger.logWarning(
                  TAG,
                  "Dropping passsive test - QOS ts: " +
                        String.valueOf(temp) + " Conn SCTS: " +
                        String.valueOf(SdkGlobals.getLastSyncTime())
            );
            return;
         } else if (eventCall == EventType.LocationChange) {
            /* Check to see if the new location is not outdated when the qos request makes it to the insertion */
            if (SdkGlobals.getLastSyncTime() > temp) {
               QuotaLogger.logWarning(
                     TAG,
                     "Dropping passsive QOS location test - QOS ts: " +
                           String.valueOf(temp) + " Conn SCTS: " +
                           String.valueOf(SdkGlobals.getLastSyncTime())
               );
               return;
            }
         }
         QuotaLogger.logDebug(TAG, "About to insert a passive QOS test triggered by: " + eventCall.name());
         // The average is set to the int error by refreshCpuUsage and filled in on the executor
         // below API 26; when it is not at least 0 on API 25 and lower, this insert also runs on
         // the executor after reading CPU usage.
         if (SdkGlobals.getAverageValue() >= 0.0) {
            InsertDataHelper.insertQoS(config, true,
                  pauseNAT);
            refreshCpuUsage();
         } else if (eventCall != EventType.ConnectionEnd &&
               eventCall != EventType.ExportStart && Build.VERSION.SDK_INT <= 25) {
            try {
               SdkGlobals.getGenExecutor().execute(new Runnable() {
                  @Override
                  public final void run() {
                     SdkGlobals.setAverageValue(PrefsStore.getCpuUsage());
                     InsertDataHelper.insertQoS(config, true,
                           pauseNAT);
                  }
               });


            } catch (Exception e) {
               QuotaLogger
                     .logError(TAG, "Exception while submitting runnable to executor", e);
            }
         } else {
            // Above API 25, or for connection-end and export-start rows, the insert is synchronous
            // whatever the average.
            InsertDataHelper.insertQoS(config, true,
                  pauseNAT);
         }


         TestScheduler.isDueSince(SdkGlobals
               .getAppContext(), timeInSeconds);
         /* Resume passive service if we had previously paused it */
         if (pauseNAT) {
            // Resumes only what this call paused; stop passes pauseNAT false, so its end record
            // leaves collection paused.
            resumeDataCollection();
         }

      }

   }

   /* Returns the most recent connection ID */
   static int getConnectionId() {
      // Returns the smaller of the last status id and the newest connection id, treating -1 as
      // missing: 4 and 6 give 4, 7 and 6 give 6, -1 and 6 give 6, and a newest id of -1 always
      // gives -1.
      synchronized (testCountLock) {
         int testCountConnID = SdkGlobals
               .getLastStatus();
         int maxId = ConditionChecker.getLatestConnectionId();

         if (testCountConnID != -1) {
            if (testCountConnID < maxId) {
               return testCountConnID;
            } else {
               if (maxId == -1) {
                  return -1;
               } else {
                  return maxId;
               }
            }
         } else {
            if (maxId != -1) {
               return maxId;
            }
         }
      }
      return -1;


   }

   /* Handles an sdk upgrade or downgrade. */
   protected static boolean handleVersionChange(
         boolean eventCall,
         SQLiteDatabase db) {
      QuotaLogger.logDebug(TAG,
            "Checking to see if app version has updated.");

      String mode = "";

      // A stored version containing "0.0.0" is treated as a first install: the current version is
      // stored and no tables change.
      if (!eventCall &&
            SdkUtilityFunctions.getSdkVersion(SdkGlobals.getAppContext(), "").contains("0.0.0")) {
         SdkUtilityFunctions.setSdkVersion(SdkGlobals.getAppContext(), SdkConfig.getVersion());
         PreferenceStore.onVersionChanged(SdkGlobals.getAppContext());
         return true;
      }
      if (!eventCall && !isUpgrade(SdkGlobals.getAppContext())) {
         if (isDowngrade(SdkGlobals.getAppContext())) {
            mode = "DOWNGRADE";
         }
      } else {
         // eventCall true always counts as an upgrade, whatever the stored version.
         mode = "UPGRADE";
      }

      if (mode.length() > 0) {
         QuotaLogger.logInfo(TAG, "Handling SDK " + mode);
         PreferenceStore.onVersionChanged(SdkGlobals.getAppContext());
         // With eventCall the given database is dropped and rebuilt; otherwise tables are upgraded
         // in place.
         if (eventCall) {

            DatabaseUtil.dropTables(db);
            DatabaseTables.createTables(db);
         } else {
            if (!DatabaseUtil.upgradeTables()) {
               return false;
            }
         }
         // Resetting the device creation date to "0" and the log writer makes both start fresh
         // under the new version.
         SdkPrefs.putStringDefaultPref(SdkGlobals.getAppContext(),
               "DeviceCreationDate",
               "0"
         );
         LoggerBase logWriter = Logger.getWriter("TNATLogs");
         if (logWriter != null) {
            logWriter.reset(false, false);
         }


         SdkUtilityFunctions.setSdkVersion(SdkGlobals
               .getAppContext(), SdkConfig.getVersion());
      }
      return true;
   }

   /**
    * Stops the SDK if it has been configured.
    */
   static void fullStop(boolean createState,
                        boolean retryError) throws TUException {
      ActivityLifecycleTracker.unregister(SdkGlobals.getApplication(), SdkGlobals.getServiceManager());
      boolean preSTOP = SdkGlobals.isRunning() && createState;
      if (SdkGlobals.isInitialized()) {
         stop(preSTOP, retryError, true, false);
      }
   }


   /* Stops data collection and, if requested, records the end of the active connection. */
   protected static void stop(boolean preSTOP,
                              boolean exportAttempt, boolean FIREBroadcast, boolean publicCall) {
      try {
         // When this throws, the catch skips the teardown but the shutdown, broadcast and
         // pending-request steps after it still run.
         checkInitialization();
         QuotaLogger.logDebug(TAG, "Attempting to stop NAT");
         SdkGlobals.setRunning(false);

         setSdkDisabled(false);

         stopReceivers();

         /* Reset the init param */
         firstConnectionDone = false;

         cancelCollectionTimer();

         cancelExportTimer();

         long connEndTime = System
               .currentTimeMillis();

         stopDataCollection();

         // publicCall true or no open database skips the end record.
         if (!publicCall && SdkGlobals.getDatabase() != null) {
            int connectionId = DatabaseUtil.getConnectionIdAt
                  (SdkUtilityFunctions.roundMillisToSeconds
                        (connEndTime));

            if (preSTOP) {
               // pauseNAT false because collection is already stopped above; the row uses the
               // connection open at the stop time.
               insertPassiveTest(
                     connEndTime,
                     false, true, EventType.OnStop, false, connectionId, null);
            }
         }
         DeviceBatteryMonitor.unregisterReceiver(SdkGlobals.getAppContext());

         FeatureFlags.stopLocationUpdates();

         SdkGlobals
               .setActive(false);


         // The config is cleared so the next start loads it again.
         ConfigSync.clearConfig();

      } catch (Exception e) {
         QuotaLogger.logAtLevel(LogLevel.WARNING.priority, TAG, "Error in stop(): ", e);
      }
      if (exportAttempt) {
         // Only an export attempt un-initializes the SDK, which makes a later setupSdk or
         // startInternal needed before collecting again.
         shutdownSdk();
      }

      if (FIREBroadcast) {
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getAppContext(),
               true);
      }



      /* Send the pending start request */
      if (pendingStartName != null) {

         // Sent only when both flags are set, which is the stop(false, true, true, false) issued
         // by highPriorityStartReceiver.
         if (exportAttempt && FIREBroadcast) {
            sendStartRequest(pendingStartName, pendingStartValue,
                  pendingFlagIntentSender,
                  SdkGlobals.getAppContext());
            pendingStartName = null;
            pendingStartValue = null;
         }
      }


   }

   private static void stopListeners() {
      try {
         QuotaLogger.logDebug(TAG, "stop listener ");
         if (SdkGlobals.getEventLogger() != null) {
            SdkGlobals.getEventLogger().stop();
         }

      } catch (Exception e) {
         QuotaLogger.logError(TAG, "Error stopping listeners", e);
      }
   }


   /**
    * Removes receivers registered for the session; the QoS receiver is handled by
    * stopDataCollection instead.
    */
   private static void stopReceivers() {
      /* Unregister receivers */
      if (receiversRegistered) {
         // All unregisters share one try, so a failure partway leaves later receivers registered,
         // while receiversRegistered is still cleared below.
         try {
            QuotaLogger
                  .logDebug(TAG, "stop receivers  ");
            unregisterDkCheckReceiver();
            unregisterExportReceiver();
            unregisterScreenReceiver();
            unregisterHighPriorityReceiver();
            if (SdkGlobals.getProbe().wifiScanEnabled) {
               if (SdkGlobals.getTimeReceiver() != null) {
                  SdkGlobals.getAppContext().unregisterReceiver(
                        SdkGlobals.getTimeReceiver());
               }
            }

            ConnectivityStateTracker.stopListening(SdkGlobals.getAppContext());

            if (connectivityReceiverRegistered && connectivityReceiver != null) {
               LocalBroadcaster.getInstance(SdkGlobals.getAppContext())
                     .unregisterReceiver(connectivityReceiver);
               connectivityReceiverRegistered = false;
            }
            unregisterDscReceiver();

            unregisterArchiveReceiver();
         } catch (Exception e) {
            QuotaLogger
                  .logWarning(TAG, "Error stopping receivers");
         }
         stopListeners();
         receiversRegistered = false;
      }
   }

   /**
    * Decides whether an export should happen now: it must be due or forced, have data (QoS rows or
    * a non-empty archive file), and, unless forced, the current network must allow exports.
    */
   static boolean shouldExport(boolean force, boolean
         firstRun, boolean hasExportBug) {
      boolean shouldExport;
      /* Do not allow other calls for export while routine is happening */
      synchronized (exportCheckLock) {
         // force skips the due check only; the data and, for unforced calls, the network checks
         // still apply.
         if (!isExportDue(firstRun, hasExportBug) &&
               !force) {
            return false;
         }

         boolean qosEmpty = DatabaseUtil
               .isTableEmpty(QosTable.qosTable);

         // An archive left by ArchiveTask counts as exportable data even when the QoS table is
         // empty.
         File archiveFile = new File(SdkGlobals
               .getAppContext().getFilesDir() + "/TEMPZIP.zip");

         boolean hasWifi = (CellInfoUtils.isOnWifi(SdkGlobals
               .getAppContext()));
         boolean hasMobile = (CellInfoUtils
               .isOnMobile(SdkGlobals.getAppContext()));


         QuotaLogger.logDebug("AutomatedCollection-shouldExport", "isQoSEmpty: " + String.valueOf(qosEmpty) +
               ", Wifi:" + String.valueOf(hasWifi) + ", Mobile: " + String.valueOf(hasMobile));

         shouldExport = true;
         /* Check to see if there is data to be exported, qos or archive file */
         boolean dataAvailable;
         if (!qosEmpty) {
            QuotaLogger.logDebug("AutomatedCollection-shouldExport", "QOS for export are available.");
            dataAvailable = true;
         } else if (!archiveFile.exists() || !archiveFile.isFile() || archiveFile.length() <= 0L) {
            dataAvailable = false;
         } else {
            QuotaLogger.logDebug("AutomatedCollection-shouldExport", "Archive available for export.");
            dataAvailable = true;
         }


         if (dataAvailable) {
            // Export pending is set as soon as data exists, even when the network check below
            // refuses, so the data stays marked for the next chance.
            PreferenceStore.setExportPending(SdkGlobals.getAppContext(), true);
            /* Unless forced, the wifi or mobile export requirement must be met */
            if (!force &&
                  (!hasWifi || !SdkGlobals.getProbe().wifiExportAllowed)
                  && (!hasMobile || !SdkGlobals.getProbe().mobileExportAllowed)) {
               QuotaLogger
                     .logDebug("AutomatedCollection- shouldExport", "Export not allowed. " +
                           "Wifi/Export:" + hasWifi + "/" + SdkGlobals.getProbe().wifiExportAllowed
                           + " Cell/Export:" + hasMobile + "/" + SdkGlobals.getProbe().mobileExportAllowed);
               shouldExport = false;
            }
         } else {
            shouldExport = false;
         }
      }
      return shouldExport;
   }

   /**
    * Due when enough time has passed since the last successful export: the normal interval applies
    * unless a failure or first-export flag asks for the retry interval.
    */
   static boolean isExportDue(
         boolean firstExport, boolean previousExportFail) {
      /* Time since the last export */
      long sinceLastExport = timeSinceExport(true);
      boolean lastExportFailed = PreferenceStore.isLastExportFailed(SdkGlobals.getAppContext());
      boolean isFirstExport = PreferenceStore.isFirstExport(
            SdkGlobals.getAppContext());
      long exportTime;
      if (!lastExportFailed && !firstExport && !isFirstExport && !previousExportFail) {
         exportTime = SdkGlobals
               .getProbe().exportIntervalMinutes * 60 * 1000L;
      } else {
         exportTime = SdkGlobals
               .getProbe().exportRetryMinutes * 60 * 1000L;
      }

      // An interval of 0 minutes makes every check due.
      if (exportTime == 0L) {
         return true;
      }
      double interval = exportTime;
      // The threshold is the interval times exportThresholdFactor: with a 60-minute interval and a
      // factor of 0.9, an export is due after 54 minutes.
      return sinceLastExport >= interval * BroadcastKeys.exportThresholdFactor();
   }

   /**
    * authCheck picks the last successful export time, otherwise the last attempt; a stored 0 gives
    * the whole epoch time, so the export counts as overdue.
    */
   private static long timeSinceExport(boolean authCheck) {
      long lastExportTime;
      if (authCheck) {
         lastExportTime = PreferenceStore.getLastExportTime(SdkGlobals.getAppContext());
      } else {
         lastExportTime = PreferenceStore.getLastExportAttemptTime(SdkGlobals.getAppContext());
      }

      return System.currentTimeMillis() -
            lastExportTime;
   }

   /**
    * Delay before the first timed export: 0 when forced, the full retry interval on a reset,
    * otherwise what is left of the retry interval since the last attempt, e.g. 30 min retry with
    * an attempt 10 min ago gives 1,200,000 ms.
    */
   private static long getExportDelay(boolean initRun, boolean firstExport) {

      if (firstExport) {
         return 0L;
      }

      long exportTime = SdkGlobals
            .getProbe().exportRetryMinutes * 60 * 1000L;

      if (initRun) {
         return exportTime;
      }

      /* Grab the time since the last export attempt */
      long lastExportAttempt = timeSinceExport(false);
      if (lastExportAttempt < exportTime) {
         return exportTime - lastExportAttempt;
      }
      return 0L;
   }


   /**
    * Runs or queues one export: refused exports broadcast a failed result; while running the work
    * is queued as an ExportRunnable, otherwise the database is exported in place with collection
    * paused.
    */
   static boolean exportDatabase(boolean overrideSafety, boolean connectionEndPass,
                                 boolean firstExport) {
      synchronized (exportLock) {
         try {
            if (!(shouldExport(overrideSafety, connectionEndPass, firstExport))) {
               ExportRunnable.sendResultBroadcast(false, connectionEndPass, false);
               QuotaLogger
                     .logDebug(TAG, "Export rejected.");
               return false;
            }

            QuotaLogger
                  .logDebug("AutomatedCollection exportDb()", "shouldExport: true");
            long timestamp = System
                  .currentTimeMillis();

            /* Record the time of the export request for time checks */
            PreferenceStore.setLastExportAttemptTime(SdkGlobals.getAppContext(), timestamp);
            if (SdkGlobals.isRunning()) {
               QuotaLogger.logDebug(TAG,
                     "Adding to Queue: Export Database at time: " + String.valueOf(timestamp));
               TaskDispatcher.submit(
                     new ExportRunnable(overrideSafety, connectionEndPass, firstExport), "EXPORT_DATABASE_DATA");
               // While running, ExportRunnable does the export and the completion broadcast
               // resumes collection.
               return true;
            }

            SdkGlobals.setActive(true);

            /* Disable collection while exporting */
            stopDataCollection();

            // The open connection is closed at the export time so the exported data has a finished
            // connection.
            DatabaseUtil.closeConnection(SdkUtilityFunctions.roundMillisToSeconds(timestamp));

            // If a connection is still open and none is found for the export time, the export is
            // abandoned with a failed result.
            if (ConditionChecker.hasOpenConnection() && ConditionChecker.findConnection(
                  SdkUtilityFunctions.roundMillisToSeconds(timestamp)) == TUException.getLongError()) {
               ExportRunnable.sendResultBroadcast(false, connectionEndPass, false);
               return false;
            }
            // Above API 27 the database is closed before export.
            if (Build.VERSION.SDK_INT > 27) {
               SdkGlobals.getDatabase().close();
            }

            DbExporter
                  .startExport(SdkGlobals
                              .getAppContext(),
                        "TNData",
                        SdkGlobals.getDatabase(),
                        SdkGlobals.getSessionId(), connectionEndPass);
            SdkGlobals.setActive(false);
            return true;
         } catch (Exception e) {
            QuotaLogger
                  .logError(TAG, "Exception happened during export request", e);
            SdkGlobals.setActive(false);
            return false;
         }
      }
   }

   /**
    * Repairs the device row: an id equal to the long error code is replaced by a new row, and a
    * missing or empty id is updated from fresh device data; extra rows are removed in both cases.
    */
   static boolean checkDeviceId() {
      try {
         /* Check if DeviceID exists and is legit */
         String id = DeviceTable.getDeviceId();
         if (id != null && id
               .equals(TUException.getLongError() + "")) {
            QuotaLogger
                  .logWarning(TAG, "Device id is error code");
            long timestamp = SdkUtilityFunctions.roundMillisToSeconds(System
                  .currentTimeMillis());

            DbUtilities.clearTable(SdkGlobals.getDatabase(), DatabaseTables.DEVICE_TABLE);


            InsertDataHelper.insertDeviceData(updateDeviceData(SdkGlobals.getAppContext(), timestamp), timestamp);
            id = DeviceTable.getDeviceId();
         }



         // A usable id is non-null, non-empty and not the error code.
         if ((id != null) && (!id.equals("")) &&
               !id.equals(TUException.getLongError()
                     + "")) {
            /* Now enforce only one device id row only... */
            removeDuplicateDevices();
            return true;
         } else {
            QuotaLogger.logWarning(TAG, "Device id has wrong format2");
            boolean deviceIdUpdated = DeviceTable
                  .updateDeviceId(updateDeviceData(SdkGlobals.getAppContext(),
                        SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis())));
            /* Now enforce only one device id row only... */
            removeDuplicateDevices();
            return deviceIdUpdated;
         }
      } catch (Exception e) {
         QuotaLogger.logError(TAG, "Exception checking for proper device ID", e);
         return false;
      }
   }

   private static void removeDuplicateDevices() {
      SQLiteDatabase db = SdkGlobals.getDatabase();
      if (db == null) {
         return;
      }
      // Deletes first rows until one row remains; a delete that reports false ends the loop so it
      // cannot spin.
      while (DbUtilities.countRows(db, DatabaseTables.DEVICE_TABLE) > 1
            && DatabaseUtil.deleteFirstRow(DeviceTable.tableName, "_id")) {
      }
   }


   /**
    * Allows a QoS row only if it is not older than the current connection or the last QoS row and,
    * for a repeated timer or location trigger, enough seconds have passed: throughput interval 300
    * with the last row at 1000 refuses 1200 and allows 1300.
    */
   static boolean isQosInsertAllowed(long eventTime, int eventCall) {
      long basedOnConnectionTime = ConditionChecker.getLatestConnectionStart();
      // No connection start means nothing to attach the result to.
      if (basedOnConnectionTime == TUException.getLongError()) {
         return false;
      }

      if (eventTime < basedOnConnectionTime) {
         return false;
      }

      /* The time of the most recent qos record */
      long mostRecent = QosTable.getLastStartTime();

      /* If there are no records in the qos table, allow */
      if (mostRecent == TUException.getLongError()) {
         return true;
      }

      if (eventTime < mostRecent) {
         return false;
      }

      int oldTrigger = QosTable.getLastTrigger();
      // -1 means the last trigger is unknown, so the row is allowed.
      if (oldTrigger == -1) {
         return true;
      }

      EventType oldEventCall = EventType.fromCode(oldTrigger);
      EventType newEventCall = EventType.fromCode(eventCall);

      if (oldEventCall != null && oldEventCall.equals(newEventCall)) {
         int timerTicks;
         switch (newEventCall) {
            case OnServerResponseTimer:
               timerTicks = SdkGlobals.getProbe().serverResponseInterval;
               break;
            case OnThroughputTimer:
               timerTicks = SdkGlobals.getProbe().throughputInterval;
               break;
            case LocationChange:
               timerTicks = SdkGlobals.getProbe().locationInterval;
               break;
            default:
               // Triggers other than the two timers and location changes are never throttled.
               return true;
         }
         /* The event calls were the same, but if not enough time has elapsed, then cancel out of test. */
         long timeSinceLastQoSInsert = eventTime - mostRecent;


         // Times are in seconds, matching the intervals the per-second timer ticks use.
         if ((timeSinceLastQoSInsert < timerTicks)
               || (timeSinceLastQoSInsert == 0L)) {
            return false;
         }


      }

      return true;
   }

   /* True if the current connection matches the last recorded one */
   protected static boolean isConnectionSame() {
      try {
         /* Pull the previous connection info*/
         Bundle c = ConditionChecker.getLastConnectionInfo();
         if (!c.getBoolean("SUCCESS")) {
            return true;
         }
         String bssid = c.getString("BSSID");
         String cellId = c.getString("CID");
         String tech = c.getString("TECH");
         String lac = c.getString("LAC");
         String pci = c.getString("PCI");
         String psc = c.getString("PSC");
         String conn = c.getString("CONN_TYPE");
         NetworkType2 connection =
               CellInfoUtils.getNetworkType(SdkGlobals.getAppContext());

         /* Wifi without a bssid or ssid is treated as unknown */
         if ((connection.equals(NetworkType2.WIFI)
               || connection.equals(NetworkType2.WIFI_ROAMING))
               && CellInfoUtils.getBssid(SdkGlobals.getAppContext()).equals(TUException.getIntError() + "")
               && CellInfoUtils.getSsid(SdkGlobals.getAppContext()).equals(TUException.getIntError() + "")) {
            connection = NetworkType2.UNKNOWN;
         }

         // A stored type that is missing or not a number throws here and the catch answers true.
         if (Integer.parseInt(conn) != connection.getCode()) {
            /* If were not on the same sort of network, we have a connection change... */
            return false;
         }

         boolean sameConnection;
         switch (connection) {
            case WIFI:
            case WIFI_ROAMING:
               sameConnection =
                     (CellInfoUtils.getBssid(
                           SdkGlobals.getAppContext()).equals(bssid));
               break;
            case MOBILE:
            case MOBILE_ROAMING:
            case CALL_SERVICE_ONLY:
            case CALL_SERVICE_ONLY_ROAMING:
            // Every mobile-family type, including no service, compares cell identity through
            // isSameCell.
            case NO_SERVICE:
               /* Checks if the previous mobile Cell Info matches live data. */
               return CellInfoUtils.isSameCell(SdkGlobals.getAppContext(), cellId, lac,
                     tech, pci, psc, bssid);
            default:
               return true;
         }
         return sameConnection;
      } catch (Exception e) {
         QuotaLogger
               .logError(TAG, "ERROR in isConnectionTheSame.", e);
         return true;
      }
   }

   /* Finds the connection that contains the given start time. */
   static int findConnectionId(long startTime, int
         identifiedConId, boolean dopreviousconnectiontest) {

      int lowestId = identifiedConId;
      // -1 and 0 both mean no lower bound, so the scan goes down to id 1.
      if ((lowestId == -1) || (lowestId == 0)) {
         lowestId = 1;
      }
      int mostRecentId;
      if (!dopreviousconnectiontest) {
         mostRecentId = ConditionChecker.getLatestConnectionId();
      } else {
         // With dopreviousconnectiontest only the identified connection is checked.
         mostRecentId = lowestId;
      }
      long conStart = -1L;
      long conEnd = -1L;
      for (int id = mostRecentId; id >= lowestId; id--) {
         conStart = ConditionChecker.getColumnValue(id, "C4");
         conEnd = ConditionChecker.getColumnValue(id, "C5");

         // A missing row ends the search at once, even if older rows might match.
         if (conStart == TUException.getLongError() ||
               conEnd == TUException.getLongError()) {
            QuotaLogger.logDebug(TAG, "QOS or ADU - no record in DB for connID: " + String.valueOf(lowestId));
            return -1;
         }
         if (conStart <= startTime && (conEnd >= startTime || conEnd == 0L)) {
            return id;
         }
      }
      // Times are seconds, so they are multiplied by 1000 for the dates in this log line.
      QuotaLogger.logDebug(TAG,
            "QOS or ADU DROPPED - qosStartTime: " + new Date(startTime * 1000L).toString() +
                  " SCTS:" + new Date(conStart * 1000L).toString()
                  + " ECTS:" + new Date(conEnd * 1000L).toString());
      return -1;
   }

   /**
    * For a live connection: on wifi with a wifi export pending and no failed last export, an
    * immediate forced export is scheduled; the connection row is then inserted with delayedInsert
    * true.
    */
   private static void handleLiveDataConnection(
         MeasurementSnapshot connectionInfo) {
      try {
         if (((connectionInfo.getNetworkType() == NetworkType2.WIFI)
               || (connectionInfo.getNetworkType() == NetworkType2.WIFI_ROAMING))
               && PreferenceStore.isWifiExportPending(SdkGlobals.getAppContext())
               && !PreferenceStore.isLastExportFailed(SdkGlobals.getAppContext())) {
            scheduleExportTimer(false, true);
         }


         checkIfShouldInsertConnectionInfo(connectionInfo.getTimestamp(), true, connectionInfo, false, true);
      } catch (Exception e) {
         QuotaLogger
               .logError(TAG, "Error in handleLiveDataConnection", e);
      }
   }

   static void clearDatabase() {
      QuotaLogger.logDebug(TAG, "Clearing db.");
      // Pauses only if collection is running; nothing here resumes it.
      if ((!collectionPaused)
            && (qosReceiverRegistered)) {
         stopDataCollection();
      }

      DbUtilities.clearTables(SdkGlobals.getDatabase(), true);

      QuotaLogger.logDebug(TAG, "DB tables cleared.");
      /* Refresh the device info */
      checkDeviceInfo(SdkUtilityFunctions.roundMillisToSeconds(System
            .currentTimeMillis()));
   }

   /**
    * On return to the foreground, restarts fully when not initialized; otherwise starts a key
    * check when due, or stops when checkDeploymentKey asks for a shutdown.
    */
   static void resumeOnForeground(Context context,
                                  String deploymentKey) throws TUException {

      if (!ActivityLifecycleTracker.isProcessInBackground()) {
         QuotaLogger.logDebug(TAG, "resuming SDK on foreground re-entry");
         ActivityLifecycleTracker.applyProcessState(false, false);
         try {
            // Not initialized and not enabled means a full start with a fresh key check.
            checkInitialization();
         } catch (Exception e) {
            startInternal(deploymentKey,
                  SdkGlobals.getApplication(), true);
            return;
         }

         Bundle dkCheckBundle = checkDeploymentKey(SdkGlobals
               .getApplication(), deploymentKey);
         if (dkCheckBundle.getBoolean(shouldCheckKey)) {
            registerDkCheckReceiver(context);
            // registerAppState false because the app state is already registered from the first
            // start.
            DeploymentKeyRegistration.checkKey(SdkGlobals
                  .getApplication(), deploymentKey, false, true);
         } else if (dkCheckBundle.getBoolean(
               shouldShutdownKey)) {
            fullStop(false, true);
            sendDkCheckResult(context, false, false);
         }
      }

   }

   static void shutdownSdk() {
      SdkControl.stop();
      SdkGlobals.setInitialized(false);
   }

   /**
    * Valid unless the newest connection is open and the time it is checked against maps to no
    * connection; no connections, or a closed newest one, count as valid.
    */
   static boolean isLastConnectionValid() {
      int connectionId = ConditionChecker.getLatestConnectionId();
      if (connectionId == -1) {
         return true;
      }

      /* Only an open connection needs checking */
      if (ConditionChecker.getColumnValue(connectionId, "C5") == 0L) {
         /* Grab the connection table row id of the most recent qos record. */
         Bundle bundle = QosTable.getLastStartAndConnId();
         int mostRecentQoSId = bundle.getInt("CID", -1);
         long qosTimestamp = bundle.getLong("CD", -1L);

         // When the newest QoS row belongs to another connection, the open connection's own start
         // time is checked; otherwise the newest QoS timestamp is.
         if (mostRecentQoSId != connectionId) {
            return ConditionChecker.findConnection(ConditionChecker
                  .getColumnValue(connectionId, "C4")) != TUException.getLongError();
         }
         return ConditionChecker.findConnection(qosTimestamp) != TUException.getLongError();
      }
      return true;
   }


   private static void refreshCpuUsage() {
      // The average holds the int error until the executor sets a new value; above API 25 it is
      // never refreshed here.
      SdkGlobals.setAverageValue(TUException.getIntError());
      if (Build.VERSION.SDK_INT > 25) {
         return;
      }

      try {
         SdkGlobals.getGenExecutor().execute(new Runnable() {
            @Override
            public final void run() {
               SdkGlobals.setAverageValue(PrefsStore.getCpuUsage());
            }
         });
      } catch (Exception e) {
         QuotaLogger
               .logError(TAG, "Exception while submitting runnable to executor(CPU1).", e);
      }

   }


   /**
    * True only with a location service object, location enabled, a fresh fix and valid
    * coordinates; a stale fix with a disconnected service restarts location updates but still
    * answers false this time.
    */
   protected static boolean isLocationReady() {
      GoogleLocationService googleLocationService = SdkGlobals.getUploadQueue();
      if (googleLocationService == null) {
         return false;
      }

      boolean locationCheck = false;

      if (SdkUtilityFunctions.isLocationEnabled(SdkGlobals.getAppContext())) {
         locationCheck = GoogleLocationService
               .isLocationFresh();
         if (locationCheck) {
            /* Invalid coordinates mean there is no usable location */
            if (FeatureFlags.getLatitude()
                  == TUException.getLongError()
                  || FeatureFlags.getLongitude() == TUException.getLongError()) {
               locationCheck = false;
            }

         } else if (!GoogleLocationService.isConnected()) {
            /* Try and restart requesting location */
            refreshLocation();
         }
      }


      if (!locationCheck) {
         QuotaLogger.logDebug(TAG, "Location issue! GPS connected:" + GoogleLocationService.isConnected()
               + "Lat:" + FeatureFlags.getLatitude()
               + " Long:"
               + FeatureFlags.getLongitude());
      }
      return locationCheck;
   }

   /* Restarts the location updates. */
   protected static void refreshLocation() {
      FeatureFlags.startLocationUpdates(!ActivityLifecycleTracker.isProcessInBackground());
   }

   /* True if the running sdk version is newer than the stored one */
   private static boolean isUpgrade(Context context) {
      // An empty default makes any real version count as greater when none is stored.
      return SdkUtilityFunctions.isVersionGreater(SdkConfig.getVersion(),
            SdkUtilityFunctions.getSdkVersion(context, ""));
   }

   private static void registerArchiveReceiver() {
      /* Enable the archive complete receiver */
      if (!archiveReceiverRegistered) {

         IntentFilter filter = new IntentFilter(
               BroadcastKeys.archiveCompleteAction());


         LocalBroadcaster.getInstance(SdkGlobals.getAppContext()).registerReceiver(archiveCompleteReceiver, filter);
         archiveReceiverRegistered = true;
      }

   }

   private static void registerScreenReceiver() {
      try {
         if (!screenReceiverRegistered) {

            // Below API 23 screen-on events are used; from 23 on, device idle mode changes;
            // unregisterScreenReceiver uses the same version check to pick the receiver to remove.
            if (Build.VERSION.SDK_INT < 23) {
               IntentFilter filter = new IntentFilter(
                     "android.intent.action.SCREEN_ON");
               SdkGlobals.getAppContext().registerReceiver(screenOnReceiver, filter,
                     null, TaskExecutor.getHandler());
            } else {
               IntentFilter filter = new IntentFilter(
                     "android.os.action.DEVICE_IDLE_MODE_CHANGED");
               SdkGlobals.getAppContext().registerReceiver(deviceIdleReceiver, filter,
                     null, TaskExecutor.getHandler());
            }

            // One flag covers both receivers, since only one is ever registered on a given device.
            screenReceiverRegistered = true;
         }
      } catch (Exception e) {
         QuotaLogger.logDebug(TAG, "Exception while registering BroadcastReceivers.");
      }
   }

   private static void unregisterScreenReceiver() {
      try {
         if (screenReceiverRegistered) {
            if (Build.VERSION.SDK_INT < 23) {
               SdkGlobals.getAppContext().unregisterReceiver(screenOnReceiver);
            } else {
               SdkGlobals.getAppContext().unregisterReceiver(deviceIdleReceiver);
            }

            screenReceiverRegistered = false;
         }
      } catch (Exception e) {
         QuotaLogger.logDebug(TAG, "Exception while unregistering BroadcastReceivers.");
      }
   }

   private static void unregisterArchiveReceiver() {
      if (archiveReceiverRegistered && archiveCompleteReceiver != null) {

         LocalBroadcaster
               .getInstance(SdkGlobals.getAppContext())
               .unregisterReceiver(archiveCompleteReceiver);


         archiveReceiverRegistered = false;
      }
   }


   private static void sendArchiveComplete(Context context, boolean
         export) {
      Intent complete = new Intent(BroadcastKeys
            .archiveCompleteAction());
      /* Send with whether or not an export is pending. */
      complete.putExtra(exportPendingKey, export);
      LocalBroadcaster.getInstance(context).dispatch(complete);
   }

   private static boolean isScreenCheckDue() {
      // Due from the last check time plus 900,000 ms, e.g. a check at time T allows the next at T
      // + 900,000.
      return System.currentTimeMillis() >= getLastScreenCheckTime()
            + screenCheckInterval;
   }

   private static long getLastScreenCheckTime() {
      return PreferenceStore.getLong(SdkGlobals.getAppContext(),
            screenCheckTimeKey);
   }

   private static void setLastScreenCheckTime(long timestamp) {
      PreferenceStore.putLong(SdkGlobals.getAppContext(), screenCheckTimeKey,
            timestamp);
   }


   private static boolean isDowngrade(Context context) {
      /* Previous version stored is greater than the current build */
      return SdkUtilityFunctions.isVersionLess
            (SdkConfig.getVersion(), SdkUtilityFunctions
                  .getSdkVersion(context, SdkConfig.getVersion()));
   }


   /**
    * Detects a change of data SIM from API 21 on by comparing stored MCC and MNC with the current
    * ones; a change archives or clears the database and returns true, so the caller abandons its
    * insert.
    */
   public static boolean handleDataSimChange(Context context,
                                             long eventTime) {
      if (Build.VERSION.SDK_INT >= 21) {
         SimConfig previousConnInfo = SdkPrefs
               .getSdkConfig(context);
         /* Check to see if the stored settings are not default settings */
         if (previousConnInfo.getSubscriptionId() !=
               TUException.getIntError()
               || previousConnInfo.getSlotId() !=
               TUException.getIntError())
         {
            if (previousConnInfo.getSubscriptionId() ==
                  TUException.getLongError() &&
                  previousConnInfo.getSlotId() ==
                        TUException.getLongError())
            {
               return false;
            }

            /* Compare the data SIM with what it is currently */
            Bundle currentPhoneIds =
                  DeviceTable.readSimBundle();
            /* Check to see if the bundle was retrieved properly */
            if (!currentPhoneIds.getBoolean
                  ("SUCCESS", false)) {
               return false;
            }
            /* Check to see if the last known values differ from the current values */
            if (!(currentPhoneIds
                  .getInt
                        ("TD20")
                  ==
                  previousConnInfo
                        .getMnc())
                  || !(currentPhoneIds
                  .getInt
                        ("TD19") ==
                  previousConnInfo
                        .getMcc())) {
               // Archiving needs a valid device id and QoS rows to keep; otherwise the database is
               // cleared.
               if (checkDeviceId() &&
                     !DatabaseUtil.isTableEmpty
                           (QosTable.qosTable)) {
                  // With an export running nothing is archived or cleared, yet the method still
                  // returns true, so the insert is skipped.
                  if (TaskDispatcher.isExportRunning()) {
                     QuotaLogger.logInfo
                           (TAG, "Export in progress - skipping " +
                                 "archiving " +
                                 "Reason: Data SIM has changed"
                           );
                  } else {
                     /* Resumes data collection. */

                     resumeDataCollection();

                     /* Mark that the archive is pending */
                     PreferenceStore
                           .setArchivePending
                                 (context, true);

                     if (TaskDispatcher
                           .submitIfIdle(new ArchiveTask(
                                 context, SdkUtilityFunctions.roundMillisToSeconds(eventTime)
                           ), "ARCHIVE_DATABASE_DATA")) {
                        QuotaLogger
                              .logDebug(TAG, "Adding to " +
                                    "Queue: Archive " +
                                    "Database at time: " +
                                    eventTime + " Reason: Data SIM has changed");
                     }
                  }

               } else {

                  clearDatabase();
                  /* Just clear out the db, and record the next insertion.*/
                  checkIfShouldInsertConnectionInfo(
                        eventTime,
                        true,
                        null,
                        false,
                        true
                  );
                  QuotaLogger
                        .logInfo(TAG,
                              "Cannot archive - no QOS" +
                                    " - db cleared. Reason: Data SIM has changed");
               }


               return true;
            }


         }

      }
      return false;
   }

   /* If the device data has changed */
   static boolean hasDeviceDataChanged(Context context,
                                       long eventTime) {

      String currentDeviceData =
            PreferenceStore.getDeviceData(context);

      String deviceData;
      // Called after the stored value is read, so the comparison uses the value from before this
      // call, while updateDeviceData may already have stored, archived or cleared.
      String installData =
            updateDeviceData(context, eventTime);

      if (currentDeviceData == null) {
         deviceData = installData;
      } else {
         deviceData = currentDeviceData;
      }

      return !(installData.equals(deviceData));
   }


   /**
    * Returns current device data and stores it when it differs; a change also archives the QoS
    * data or clears the database, depending on the database state.
    */
   static String updateDeviceData(Context context,
                                  long eventTime) {
      String deviceData = PreferenceStore
            .getDeviceData(context);


      // With stored data and an oversized database, the stored value is returned without reading
      // device data.
      if (deviceData != null &&
            DbUtilities.isDatabaseOversized(SdkGlobals.getAppContext(), "TNData")) {
         return deviceData;
      }

      String installData =
            DeviceInfo.getDeviceData(context);


      if (deviceData == null) {
         PreferenceStore.setDeviceData(context,
               installData);
      } else if (!installData.equals(deviceData)) {
         PreferenceStore.setDeviceData(context,
               installData);


         // A database state of 1 or an empty device table returns the new data with no archive or
         // clear.
         if (DbUtilities.getDatabaseState(SdkGlobals.getDatabase()) == 1) {
            return installData;

         } else if ((DatabaseUtil.isTableEmpty(
               DeviceTable.tableName)))
         {
            return installData;
         }
         /* Check to see if we can create archive and qos is ready to be exported */
         else if (checkDeviceId() &&
               !DatabaseUtil.isTableEmpty(QosTable
                     .qosTable)) {
            if (TaskDispatcher.isExportRunning()) {
               QuotaLogger.logInfo(TAG,
                     "Export in progress - skipping archiving");
            } else {
               /* Resumes data collection. */

               resumeDataCollection();

               /* Mark that the archive is pending */
               PreferenceStore.setArchivePending
                     (context, true);

               // eventTime is in seconds here and is passed to ArchiveTask unchanged.
               if (TaskDispatcher.submitIfIdle(new ArchiveTask
                           (context, eventTime),
                     "ARCHIVE_DATABASE_DATA")) {
                  QuotaLogger
                        .logDebug(TAG, "Adding to Queue: Archive " +
                              "Database at time: " +
                              String.valueOf(eventTime));
               }
            }

         } else {

            clearDatabase();
            /* Just clear out the db, and record the next insertion.*/

            checkIfShouldInsertConnectionInfo(eventTime * 1000L,
                  true,
                  null,
                  false,
                  true
            );
            QuotaLogger.logInfo
                  (TAG,
                        "Cannot archive - no QOS - db cleared.");
         }

      }

      return installData;
   }


   /**
    * Checks the clock against the valid period; outside it the SDK is stopped, and callers abandon
    * their work when this returns false.
    */
   static boolean isTimeValid() {
      if (!SdkUtilityFunctions.isWithinValidPeriod()) {
         try {
            fullStop(false, false);
         } catch (Exception e) {
            /* Unable to stop the sdk */
            QuotaLogger.logError(TAG, "Couldnt stop SDK after" +
                  " failed time validation " + e
                  .getMessage(), e);
         }
         QuotaLogger.logWarning(TAG, "Could not get valid system time: " +
               System
                     .currentTimeMillis());

         return false;
      }
      return true;

   }

   protected static void startDbRepair(DbErrorType request) {
      if (
            !SdkGlobals.isRepairRunning()) {
         // The running flag is set before starting and is not cleared here, even when start
         // throws, so a later call will not start another repair.
         SdkGlobals.setRepairRunning(true);
         try {
            DbAutoRepair.start(SdkGlobals.getAppContext(), request);
         } catch (Exception e) {
            QuotaLogger.logError(TAG, "Exception while attempting to start DBAutoRepair.", e);
         }
      }
   }

   private static void initEncodedData() {
      // Read only by decodeString, through sendStartRequest.
      encodedData = new byte[]{47, -90, -43, 46, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
            -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15,
            -27, -20, 0};
      decodeSeed = 34;
   }

   /**
    * Builds lengthSeed·9+14 bytes: the first is 103 − valueSeed·6, and each later one is the
    * previous value minus data[index] minus 8, cut to a byte, with index starting at
    * offsetSeed·22+4 and stepping one entry per byte.
    */
   private static String decodeString(int lengthSeed, byte valueSeed, int offsetSeed) {
      byte[] data = encodedData;
      int value = 103 - valueSeed * 6;
      int length = lengthSeed * 9 + 14;
      int index = offsetSeed * 22 + 4;
      byte[] out = new byte[length];
      decode:
      {
         int pos;
         int delta;
         if (data == null) {
            pos = 0;
            delta = value;
            value = length;
         } else {
            int current = 0;
            pos = current + 1;
            out[current] = (byte) value;
            // A one-byte result stops after the first byte without reading data.
            if (pos == length) {
               break decode;
            }
            delta = data[index];
         }
         while (true) {
            index++;
            value = value + -delta - 8;
            int current = pos;
            pos = current + 1;
            out[current] = (byte) value;
            if (pos == length) {
               break;
            }
            delta = data[index];
         }
      }
      // Each byte maps to one char with a high byte of 0, as in decodeName.
      return new String(out, 0);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Queued task that archives the current database after a SIM or device change: it closes the
    * connection, writes a ConnectionEnd row, archives the file, clears tables and broadcasts
    * completion.
    */
   private static class ArchiveTask
         implements Runnable {

      /**
       * Seconds, as passed by both callers; it is multiplied by 1000 for the millisecond passive
       * insert.
       */
      long connectionEndTime = 0L;
      Context context = null;

      ArchiveTask(Context context, long eventTime) {
         this.connectionEndTime = eventTime;
         this.context = context;
      }

      @Override
      public void run() {
         try {
            // Registered before any work so this task's own completion broadcast has a receiver.
            registerArchiveReceiver();
            // With an export active, archiving is skipped and completion is broadcast with true,
            // so the receiver leaves the reinserts to the export.
            boolean continueExport =
                  (SdkGlobals.isActive());

            /* Only archive when no export is running */
            if (!continueExport) {

               /* Pauses data collection. */
               stopDataCollection();

               QuotaLogger
                     .logDebug(TAG,
                           "About to archive db file");

               // An empty QoS table skips the archive file, but the log writer reset and table
               // clear below still run.
               if (!DatabaseUtil.isTableEmpty(QosTable
                     .qosTable)) {
                  DatabaseUtil
                        .closeConnection(connectionEndTime);
                  int mostRecentCid = DatabaseUtil
                        .getConnectionIdAt(connectionEndTime);

                  if (mostRecentCid != -1) {
                     QuotaLogger
                           .logInfo(TAG, "Connection END on ARCHIVE.");

                     // pauseNAT false since collection was paused above; the row marks the end of
                     // the connection open at connectionEndTime.
                     insertPassiveTest(1000L * connectionEndTime,
                           false,
                           true,
                           EventType.ConnectionEnd, false,
                           mostRecentCid, null
                     );
                  }


                  // Above API 27 the database is closed before its file is archived.
                  if (Build.VERSION.SDK_INT > 27) {
                     SdkGlobals.getDatabase()
                           .close();
                  }

                  /* Attempts to archive the db file */
                  if (!SdkUtilityFunctions
                        .archiveDatabase
                              (context,
                                    "TNData"))


                  {
                     QuotaLogger
                           .logWarning(TAG, "ArchiveExistingDBFile failed");
                  }
               }
               LoggerBase that = Logger.getWriter("TNATLogs");
               if (that != null) {
                  that.reset(
                        true,
                        true);
               }

               if (SdkGlobals.getDatabase() != null) {
                  // Tables are cleared whether or not archiving succeeded, and collection stays
                  // paused until something resumes it.
                  DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
               }


            }
            // A fixed 500 ms pause comes before the completion broadcast.
            Thread.sleep(500L);
            /* Notify that archiving is complete */
            sendArchiveComplete(context, continueExport);
         } catch (Exception e) {
            QuotaLogger
                  .logError(TAG, "Exception in Archive runnable.", e);
         }

      }
   }
}
