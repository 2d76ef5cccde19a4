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

class AutomatedCollector {
   private static final String TAG = "AutomatedCollection";
   private static final String exportPendingKey = "TNAT: EXPORT_IS_PENDING";
   private static byte[] encodedData;
   private static int decodeSeed;

   static {
      initEncodedData();
   }

   private static volatile Intent lastQosIntent;
   private static volatile Intent lastExportIntent;
   private static Intent lastConnectionIntent;
   private static volatile boolean collectionPaused = false;
   private static volatile int timerTick = 0;
   static boolean dkPending = false;
   private static boolean receiversRegistered = false;
   private static boolean dkReceiverRegistered = false;
   private static boolean dscReceiverRegistered = false;
   private static boolean archiveReceiverRegistered = false;
   private static boolean screenReceiverRegistered = false;
   private static boolean exportReceiverRegistered = false;
   private static boolean exportAllowed = true;
   private static boolean exportForced = false;
   private static boolean qosReceiverRegistered = false;
   private static boolean highPriorityReceiverRegistered = false;
   private static boolean pendingFlag = false;
   private static boolean connectivityReceiverRegistered = false;
   private static long lastPassiveTestTime = 0L;
   private static volatile boolean firstConnectionDone = false;
   static String shouldCheckKey = "TNAT: SHOULD_CHECK";
   private static String shouldShutdownKey = "TNAT: SHOULD_SHUTDOWN";
   static volatile boolean sdkDisabled = false;
   private static int screenCheckInterval = 15 * 60 * 1000;
   private static String screenCheckTimeKey = "SCREEN_CHECK_TIME_PREF";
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
   private static String pendingStartName = null;
   private static String pendingStartValue = null;
   private static boolean pendingFlagIntentSender = false;

   protected static void setSdkDisabled(boolean sdkDisabled) {
      AutomatedCollector.sdkDisabled = sdkDisabled;
   }

   private static void restartIfNoService() {
      ConfigSync.refresh(SdkGlobals.getContext());
      setupReceivers();
      NetworkType2 service = CellInfoUtils.getNetworkType(SdkGlobals.getContext());
      if (service == NetworkType2.NONE ||
            service == NetworkType2.CALL_SERVICE_ONLY ||
            service == NetworkType2.CALL_SERVICE_ONLY_ROAMING ||
            service == NetworkType2.NO_SERVICE ||
            service == NetworkType2.UNKNOWN) {
         checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, true, false);
      }
   }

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
               lastQosIntent = intent;
               return;
            }

            lastQosIntent = intent;

            /* Without a connection record the results cannot be inserted */
            if (DatabaseUtil.isTableEmpty(ConditionChecker.TABLE)) {
               return;
            }

            QuotaLogger.debug(TAG, "QoS results in, attempting to insert.");

            /* Get the bundle of qos data */
            Bundle qosData = intent.getExtras();

            boolean hasThroughput = qosData.getBoolean(BroadcastKeys
                  .hasThroughputKey());

            QuotaLogger.debug("NATSDK", "ReceivedData hasThroughput=" + hasThroughput + ", at Time: " + System.currentTimeMillis());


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

            long throughputStartTimeSeconds = SdkUtilityFunctions
                  .toSeconds(throughputStartTime);
            long throughputEndTimeSeconds = SdkUtilityFunctions
                  .toSeconds(throughputEndTime);

            double pingLatency = qosData.getDouble(BroadcastKeys.pingLatencyKey());
            double pingJitter = qosData.getDouble(BroadcastKeys.pingJitterKey());
            double pktLoss = qosData.getDouble(BroadcastKeys.packetLossKey());
            double pktOOO = qosData.getDouble(BroadcastKeys.packetOutOfOrderKey());
            double rttStd = qosData.getDouble(BroadcastKeys.rttStdKey());
            double statusCodes = qosData.getDouble(BroadcastKeys.statusCodesKey());

            int sMin = qosData.getInt(BroadcastKeys.sMinKey());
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

            String packetLossTimes = "[" + qosData.getString(BroadcastKeys.packetLossTimesStartKey()) + "," + qosData.getString
                  (BroadcastKeys.packetLossTimesEndKey()) + "]";
            String latencyTimes = "[" + qosData.getString(BroadcastKeys.latencyTimesStartKey()) + "," + qosData.getString
                  (BroadcastKeys.latencyTimesEndKey()) + "]";
            String throughputTimes = "[" + qosData.getString(BroadcastKeys.throughputTimesStartKey()) + "," + qosData.getString(BroadcastKeys.throughputTimesEndKey()) + "]";

            int bTechCode = qosData.getInt(BroadcastKeys.techCodeKey(), 0);
            int bPsc = qosData.getInt(BroadcastKeys.pscKey(), 0);
            int bAsu = qosData.getInt(BroadcastKeys.asuKey(), 0);

            int[] warningCounts = qosData.getIntArray(BroadcastKeys.warningCountsKey());
            int txpowerUlMaxPct = qosData.getInt(BroadcastKeys.txPowerKey());
            int avgUlTbsize = qosData.getInt(BroadcastKeys.avgUlTbSizeKey());
            int[] waitCnts = qosData.getIntArray(BroadcastKeys.waitCountsKey());


            /* Check if the record may be inserted at this time */
            if (!isQosInsertAllowed(throughputStartTimeSeconds, testTrigger)) {
               return;
            }

            int passiveTid = qosData.getInt(BroadcastKeys.passiveTidKey());
            /* The actual Qos insert */
            InsertDataHelper.insertQos(new TestConfig(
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
                  qosData.getInt(TelemetryKeys.rsrpKey()),
                  qosData.getInt(TelemetryKeys.rsrqKey()),
                  qosData.getInt(TelemetryKeys.rssnrKey()),
                  qosData.getInt(TelemetryKeys.cqiKey()),
                  qosData.getInt(TelemetryKeys.timingAdvanceKey()),
                  qosData.getInt(TelemetryKeys.earfcnKey()),
                  qosData.getInt(TelemetryKeys.pciKey()),
                  qosData.getInt(TelemetryKeys.tacKey()),
                  qosData.getInt(TelemetryKeys.ciKey()),
                  qosData.getInt(TelemetryKeys.bandKey()),
                  qosData.getInt(TelemetryKeys.bandwidthKey()),
                  qosData.getInt(TelemetryKeys.signalLevelKey()),
                  qosData.getString(TelemetryKeys.cellIdentityKey()),
                  qosData.getString(TelemetryKeys.locationKey()),
                  txpowerUlMaxPct,
                  warningCounts[0],
                  warningCounts[1],
                  avgUlTbsize,
                  waitCnts[0],
                  waitCnts[1]
            ), SdkGlobals.getConfig().passiveMode,
                  true);

         } catch (Exception e) {
            QuotaLogger.log(190, TAG,
                  "Error in QoS Update Receiver", e);
         }

      }
   };

   private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (intent == lastExportIntent) {
               return;
            }
            lastExportIntent = intent;
            QuotaLogger.debug(TAG,
                  "Export Complete broadcast received");
            boolean exportSuccess = intent.getBooleanExtra(TelemetryKeys
                  .exportSuccessKey(), false);
            boolean resumeTests = intent.getBooleanExtra(TelemetryKeys
                  .resumeTestsKey(), false);
            // export observer flag... export is now complete.
            SdkGlobals.setExportRunning(false);
            if (exportSuccess) {
               QuotaLogger.debug(TAG,
                     "receiver: Export successful");
               /* If verbose, clear the old log files */
               if (SdkGlobals.getConfig().verboseLogging) {
                  if (SdkGlobals.isRunning()) {
                     Logger.clearLogs();
                  } else {
                     Logger.clearLogsLegacy();
                  }
               }
               PreferenceStore.setExportPending(SdkGlobals.getContext(), false);
               if (resumeTests) {
                  try {
                     restartIfNoService();
                  } catch (Exception e) {
                     QuotaLogger.info(TAG, "Exception: " + e.toString());
                  }
                  resumeDataCollection();
               }
            } else {
               QuotaLogger
                     .debug(TAG, "receiver: Export failed");
               if (resumeTests) {
                  try {
                     restartIfNoService();
                  } catch (Exception e) {
                     QuotaLogger.info(TAG, "Exception: " + e.toString());
                  }
               }
               resumeDataCollection();

            }

            if (!resumeTests
                  && intent.getBooleanExtra(TelemetryKeys
                  .insertConnectionKey(), false)) {
               checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, false, true);
            }

            Logger.getWriter("TNATLogs").flush(true, true);

         } catch (Exception e) {
            QuotaLogger.error(TAG, "Error export receiver.", e);
         }
      }
   };

   private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent) {

         if (!isTimeValid()) {
            return;
         }

         /* Use the extras from the bundle */
         MeasurementSnapshot bundle = parseSnapshot(intent.getExtras());

         /* Pull the most recent received connection update timestamp */
         long timestamp = bundle.getTimestamp();

         /* If this connection is older than known connection timestamp, return */
         if (SdkGlobals.getLastConnectionTime() > timestamp) {
            return;
         }

         /* Set the new connection update timestamp */
         SdkGlobals.setLastConnectionTime(timestamp);

         try {
            if (SdkGlobals.isArchiving()) {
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
               QuotaLogger.debug(TAG,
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
            QuotaLogger.log(190, TAG,
                  "Error in Connectivity Receiver onReceive", e);
         }
      }


   };

   private static BroadcastReceiver dscRefreshReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            QuotaLogger.debug(TAG,
                  "New DSC received, sync to new prefs and restart functionality");

            Bundle bundle = intent.getExtras();

            boolean dscDownloadSuccess = bundle.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
            boolean sameConfig = bundle.getBoolean("TU: UNCHANGED_CONFIGURATION");

            if (SdkGlobals.getConfig()
                  .dscEnabled) {
               /* If download was good apply the config */
               if (dscDownloadSuccess) {
                  ConfigSync.applyConfig(SdkGlobals.getContext(), sameConfig);
               } else {
                  if (!SdkGlobals.isRunning()) {
                     ConfigSync.resetConfig();
                  }
               }
            }
         } catch (Exception e) {
            QuotaLogger.error(TAG, "Error receiving DSC", e);
         } catch (InternalError e) {
            QuotaLogger.errorMessage(TAG,
                  "InternalError while updating DSC config", e.toString());
         }
      }
   };

   private static BroadcastReceiver dkCheckReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent) {
         final Context appContext = context.getApplicationContext();
         /* Reset these settings just in case this is first time check */
         setSdkDisabled(false);

         if (SdkGlobals.getApplication() == null) {
            SdkGlobals.setApplicationContext(context.getApplicationContext());
         }
         try {
            /* Grab the app config */
            AppConfig appConfig = (AppConfig) intent.getExtras()
                  .getSerializable(TelemetryKeys
                        .appConfigKey());

            if (appConfig == null) {
               SdkPrefs.setRegistrationState(SdkGlobals.getApplication(),
                     -1);
               return;
            }
            /* If the key was not accepted */
            if (!appConfig
                  .isKeyValid()) {
               if (SdkGlobals
                     .isRunning() && DeploymentKeyRegistration
                     .isRegistrationBlocked()) {
                  return;
               }
               /* If the bundle specifies we should check */
               if (checkDeploymentKey(SdkGlobals.getApplication(), appConfig.getDeploymentKey()).getBoolean(shouldCheckKey)) {
                  /* If we still have more retry intervals */
                  if (TokenCheckRetry.getRetryCount(appConfig
                        .getContext().getApplicationContext()) <
                        TokenCheckRetry
                              .getRetryIntervals().length) {
                     /* Attempt to check DK again with reattempt time*/
                     TokenCheckRetry.scheduleRetry(appConfig);
                     return;
                  } else {
                     /* Complete reattempt shut down. */
                     TokenCheckRetry.resetRetries(appConfig
                           .getContext().getApplicationContext());
                     SdkPrefs.setRegistrationState(SdkGlobals.getApplication(),
                           -1);
                     InsertDataHelper.setKeyAvailable(false);
                  }
               }
            }

            /* Unregister this receiver, regardless */
            unregisterDkCheckReceiver();

            /* If we don't allow measuring and we arent already pending*/
            if (!appConfig.isMeasurementAllowed()
                  && !dkPending) {
               /* If token was revoked */
               if (!appConfig
                     .isKeyValid()) {
                  dkPending = true;
                  if (SdkGlobals.isConfigured()) {

                     /* Try to stop and submit connection end */
                     stop(true, false, false, false);

                  } else {
                     /* Otherwise just shut down. */
                     shutdownSdk();
                     SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(), false);
                  }
                  /* Next try to update our dk status */
                  sendDkCheckResult(appContext, appConfig
                        .isKeyValid().booleanValue(), false);
               }
               /* Next, if we are currently pending either a stop or stop/start */
            } else if (appConfig.isMeasurementAllowed() || dkPending) {
               if (!appConfig.isKeyValid()) {
                  dkPending = true;
                  if (SdkGlobals.isConfigured()) {
                     fullStop(false, true);
                  } else {
                     /* Otherwise just shut down. */
                     shutdownSdk();
                     SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(), false);
                  }
                  /* Next try to update our dk status */
                  sendDkCheckResult(appContext, appConfig
                        .isKeyValid().booleanValue(), false);
               } else {
                     /* Reset our pending revoking dk boolean since we have a fresh dk */
                     dkPending = false;

                     SdkGlobals.setDeploymentConfig(SdkConfigFactory
                           .create(SdkGlobals
                                 .getContext()));

                     /* Seed the timestamps for filtering */
                     long timestamp = System
                           .currentTimeMillis();
                     if (PreferenceStore.getLastExportTime(SdkGlobals.getContext()) == 0L)
                        PreferenceStore.setLastExportTime(SdkGlobals.getContext(), timestamp);
                     if (PreferenceStore.getLastExportAttemptTime(SdkGlobals.getContext()) == 0L)
                        PreferenceStore.setLastExportAttemptTime(SdkGlobals.getContext(), timestamp);

                     setupSdk(appContext, true);
                     /* Since the retry was successful, perform a complete reset */
                     TokenCheckRetry
                           .resetRetries(appConfig
                                 .getContext().getApplicationContext());

                     ActivityLifecycleTracker
                           .register(appConfig
                                 .getContext(), SdkGlobals.getLifecycleTracker());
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



   private static BroadcastReceiver highPriorityStartReceiver = new BroadcastReceiver() {
      private final byte[] nameData = {120, 45, -21, -72, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
            -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20,
            0};
      private int nameSeed = 82;

      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            try {
               String sender = intent.getStringExtra(TelemetryKeys.senderKey());
               Object expected;
               try {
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
               if (!sender.equals(expected)) {
                  return;
               }
               unregisterHighPriorityReceiver();
               ActivityLifecycleTracker
                     .unregister(SdkGlobals
                           .getApplication(), SdkGlobals.getLifecycleTracker());

               /* Grab the pending name and service method */
               pendingStartName = intent
                     .getStringExtra(TelemetryKeys.startNameKey());
               pendingStartValue = intent
                     .getStringExtra(TelemetryKeys.startValueKey());
               pendingFlagIntentSender = intent
                     .getBooleanExtra(TelemetryKeys.flagSenderKey(),
                           false);
               if (SdkGlobals.isConfigured()
                     && SdkGlobals
                     .isRunning()) {
                  /* Stop first, the request is sent once stopped */
                  stop(false, true, true, false);
                  return;
               }
               sendStartRequest(pendingStartName, pendingStartValue,
                     pendingFlagIntentSender,
                     context);
               pendingStartName = null;
               pendingStartValue = null;
            } catch (Exception e) {
               QuotaLogger.error(TAG,
                     "Error during in onReceive of highPrioritySDKStartRequestReceiver.", e);
            }
         } catch (Throwable undeclared) {
            throw rethrow(undeclared);
         }
      }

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

   private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            QuotaLogger.debug(TAG, "Archiving completed BC received");
            /* Unregister this listener since completed */
            unregisterArchiveReceiver();
            /* Update the preference store since completed archive */
            PreferenceStore.setArchivePending(SdkGlobals.getContext(), false);

            /* If no export is pending.. */
            if (!intent.getBooleanExtra(exportPendingKey, false)) {
               /* continue with attempting check device id. */
               long pastTimestamp = System.currentTimeMillis();
               checkDeviceInfo(SdkUtilityFunctions
                     .toSeconds(pastTimestamp));
               checkIfShouldInsertConnectionInfo(pastTimestamp, true, null, false, true);
            }

         } catch (Exception e) {
            QuotaLogger.error(TAG, "Error in archive complete receiver.", e);
         }
      }
   };

   private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (isScreenCheckDue()) {
               setLastScreenCheckTime(System.currentTimeMillis());
               if (!isConnectionSame()) {
                  recordConnectionInfo();
               }
            }
         } catch (Exception e) {
            QuotaLogger.error(TAG, "Error in screenOnDetectionReceiver.", e);
         }
      }
   };

   protected static BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         try {
            if (!isConnectionSame()) {
               recordConnectionInfo();
            }
         } catch (Exception e) {
            QuotaLogger.error(TAG, "Error in DeviceIdleDetectorRunnable.", e);
         }
      }
   };

   private static MeasurementSnapshot parseSnapshot(Bundle bundle) {
      NetworkType2 connectedNetworkType =
            NetworkType2.fromCode(bundle.getInt(TelemetryKeys.networkTypeKey(), 0));
      int cellularStrength = bundle.getInt(TelemetryKeys.cellularStrengthKey());
      String cellularProvider = bundle.getString(TelemetryKeys.cellularProviderKey());
      long connectionTimestamp = bundle.getLong(TelemetryKeys.connectionTimestampKey(), 0L);
      int gsmBer = bundle.getInt(TelemetryKeys.gsmBerKey());
      int gsmCid = bundle.getInt(TelemetryKeys.gsmCidKey());
      String bssid = bundle.getString(TelemetryKeys.bssidKey());
      String wifiStrength = bundle.getString(TelemetryKeys.wifiStrengthKey());
      long luEndTimestamp = bundle.getLong(TelemetryKeys.luEndTimestampKey(), 0L);
      long connectionEndTimestamp = bundle.getLong(TelemetryKeys.connectionEndTimestampKey(), 0L);
      int gsmPsc = bundle.getInt(TelemetryKeys.gsmPscKey());
      int cdmaEcIo = bundle.getInt(TelemetryKeys.cdmaEcIoKey());
      int cdmaCid = bundle.getInt(TelemetryKeys.cdmaCidKey());
      int hdrPci = bundle.getInt(TelemetryKeys.hdrPciKey());
      int lteCid = bundle.getInt(TelemetryKeys.lteCidKey());
      int hdrCid = bundle.getInt(TelemetryKeys.hdrCidKey());
      int gsmTa = bundle.getInt(TelemetryKeys.gsmTaKey());
      int lteIntraFreq = bundle.getInt(TelemetryKeys.lteIntraFreqKey());
      int lteInterFreq = bundle.getInt(TelemetryKeys.lteInterFreqKey());
      return new MeasurementSnapshot
            (connectedNetworkType, cellularStrength, cellularProvider,
                  connectionTimestamp, gsmBer, gsmCid, bssid, wifiStrength,
                  luEndTimestamp, connectionEndTimestamp, gsmPsc,
                  cdmaEcIo, cdmaCid, hdrPci, lteCid,
                  hdrCid, gsmTa, lteIntraFreq, lteInterFreq);
   }


   private static void setupSdk(Context con, boolean dkCheck) {
      try {
         if (!SdkControl.isInitialized()) {
            SdkControl.initialize(con);
         }
         SdkGlobals.setConfigured(true);

         SdkGlobals.setDeploymentKey(SdkPrefs.getDeploymentKey(con));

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
         if (dbReady && handleVersionChange(false, null) && isLastConnectionValid()) {
            FeatureFlags.initialize();
            if (PreferenceStore.isArchivePending(con)) {
               QuotaLogger
                     .debug(TAG, "Clearing DB tables due to pending archive flag.");
               DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
               PreferenceStore.setArchivePending(con, false);
            }

            PreferenceStore.setArchiveRequested(con, false);
            PreferenceStore.setExportRequested(con, false);

            /* Start workers.. */
            TaskDispatcher.start();

            SdkUtilityFunctions.initializeReporting(con);

            /* If we can adjust for dsc */
            if (dkCheck && SdkGlobals.getConfig().dscEnabled) {
               registerDscReceiver();
               if (isConfigExpired()) {
                  SdkPrefs.putString(con, "LastDSCExpiryTime", "0");
                  setSdkDisabled(ConfigSync.requestConfig(SdkGlobals.getContext(), true, true,
                        false));

               }
            }

            sendDkCheckResult(con, true, sdkDisabled);
            return;
         }

         SdkGlobals.setConfigured(false);
         PreferenceStore.setSetupFailed(con, true);
         sendDkCheckResult(con, false, false);
         return;


      } catch (Exception e) {
         e.printStackTrace();
         QuotaLogger.error(TAG, "Exception in sdk setup. ", e);
         SdkGlobals.setConfigured(false);
         sendDkCheckResult(
               con,
               false,
               sdkDisabled);
      }
   }

   /* Returns true once the stored config has no remaining lifetime */
   private static boolean isConfigExpired() {
      boolean configExpired = false;
      try {
         configExpired = (getConfigSecondsRemaining(SdkGlobals
               .getContext()) == 0L);
      } catch (Exception e) {
         configExpired = false;
      }
      return configExpired;
   }


   static long getConfigSecondsRemaining(Context context) {
      long configTime = ConfigSync.loadConfig(context, false, false).getDownloadDate().getTime();
      long secondsToExpire = ConfigSync.getConfigLifetime() -
            SdkUtilityFunctions.toSeconds(System.currentTimeMillis() - configTime);
      return (secondsToExpire < 0L ? 0L : secondsToExpire);
   }

   static void checkInitialization() throws TUException {
      String checkResult = "Initialization Check: ";
      if (SdkGlobals.isConfigured()) {
         // If we are not initialized...
         if (!SdkControl.isInitialized()) {
            SdkControl.initialize(SdkGlobals.getContext());
            checkResult = checkResult + "passed";
         }
      } else if (!SdkGlobals.isConfigured()) {
         if (!SdkControl.isInitialized()) {
            throw new TUException("Initialization Exception");
         }
      }
      QuotaLogger.debug(TAG, checkResult);
   }

   static void start(String deploymentKey, Application application) {
      startInternal(deploymentKey, application, true);
   }

   static void restart(String deploymentKey, Application application) {
      startInternal(deploymentKey, application, true);
   }

   private static void startInternal(
         String deploymentKey, Application application, boolean registerAppState) {
      /* set the application based off the host app */
      SdkGlobals.setApplication(application);

      /* Grab the app start time */
      QuotaLogger.setAppStartTime(System
            .currentTimeMillis());
      boolean startBlocked = PreferenceStore.isStartBlocked(SdkGlobals.getApplication().getApplicationContext());
      if (startBlocked) {
         sendDkCheckResult(application.getApplicationContext(), false, false);
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(), false);
         return;

      }
      SdkUtilityFunctions
            .initializeStorage(application
                  .getApplicationContext());


      ActivityLifecycleTracker.setup(application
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
         unregisterDkCheckReceiver();
         /* Will configure the sdk and start if everything is in place.. */
         setupSdk(SdkGlobals
               .getApplication(), false);
      }

   }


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
            oldKey = "First Insert";
         }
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
            SdkPrefs.putString(context,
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
      if (timestamp > timeDelin) {
         pastValidity = true;
      }
      return pastValidity;
   }

   static long getKeyValidityMillis(Context context) {
      return DeploymentKeyRegistration.getKeyValidity(context) * 1000L;
   }

   /**
    * Broadcasts the outcome of the deployment key check.
    */
   private static void sendDkCheckResult(Context context,
                                         boolean reportResult, boolean reportSDKDisabled) {
      Intent dkCheckResult = new Intent(BroadcastKeys
            .dkCheckResultAction());
      dkCheckResult.putExtra(
            BroadcastKeys.dkCheckResultKey(), reportResult);
      dkCheckResult.putExtra(
            BroadcastKeys.sdkDisabledKey(), reportSDKDisabled);
      LocalBroadcaster.getInstance(context)
            .sendBroadcast(dkCheckResult);
   }

   protected static void registerDkCheckReceiver(Context context) {
      if (!dkReceiverRegistered) {
         IntentFilter filter = new IntentFilter(TelemetryKeys.dkCheckAction());
         LocalBroadcaster.getInstance(context)
               .registerReceiver(dkCheckReceiver, filter);
         dkReceiverRegistered = true;
      }
   }


   private static void unregisterDkCheckReceiver() {
      try {
         if (dkReceiverRegistered) {
            LocalBroadcaster.getInstance(SdkGlobals.getContext())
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
         if ((allowedLocations != null) && !allowedLocations.isEmpty()) {
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         QuotaLogger
               .error(TAG, "Error while retrieving location filter.", e);
         return false;
      }
   }

   private static boolean canStart() {
      /* Check if there are any location filters available */
      if (!hasLocationFilters(SdkGlobals.getContext())) {
         return false;
      }

      if (PreferenceStore.isStartBlocked(SdkGlobals.getContext())) {
         return false;
      }

      if (Build.VERSION.SDK_INT > 25 && SdkGlobals.isBackgroundRestricted()) {
         try {
            fullStop(true, false);
         } catch (Exception e) {
            QuotaLogger
                  .error(TAG, "Attempt to stop SDK failed: " + e.getMessage(), e);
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

      return handleVersionChange(false, null);

   }


   protected static void startCollection(boolean reseed) {


      try {
         createPhoneStateListener();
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
               SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(),
                     false);
               return;
            }

            SdkPrefs.setSdkRelease(SdkGlobals.getContext(), SdkConfig.getReleaseTag());

            /* Make sure we flag the prefs with the class name */
            SdkPrefs.setStartingClass(SdkGlobals.getContext(),
                  AutomatedCollector.class.getName());

            QuotaLogger.debug(TAG, "Attempting to start NAT");
            /* Set NAT to started */
            SdkGlobals.setRunning(true);


            if (PreferenceStore.isClearDbPending(SdkGlobals.getContext())) {
               try {
                  DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
                  SdkUtilityFunctions.resetExportState(SdkGlobals.getContext(), null);
               } catch (Exception e) {
                  QuotaLogger
                        .error(TAG, "Cannot clear DB on START. Last Export didn't clear DB!", e);
                  SdkGlobals.setRunning(false);
                  SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(), false);
                  return;
               }
               PreferenceStore.setClearDbPending(SdkGlobals.getContext(), false);
               PreferenceStore.setExportPending(SdkGlobals.getContext(), false);
            }


            if (!SdkGlobals
                  .isLifecycleTrackerRegistered()) {
               ActivityLifecycleTracker.register(SdkGlobals
                     .getApplication(), SdkGlobals.getLifecycleTracker());
            }

            /* Handle the configuration synchronization */
            SdkGlobals.setConfigSync(new ConfigSync());

            if ((!SdkGlobals.getConfig().usesGoogleServices())) {
               DeviceInfo
                     .collect(SdkGlobals.getContext());
            } else if ((!SdkUtilityFunctions
                  .hasBackgroundLocation(SdkGlobals.getContext()))
                  && (GoogleLocationService
                  .hasPermission(GoogleLocationService
                        .getRequiredPermission()))) {

               DeviceInfo
                     .collect(SdkGlobals.getContext());
            }


            checkDeviceInfo(SdkUtilityFunctions
                  .toSeconds(System
                        .currentTimeMillis()));

            resumeDataCollection();

            registerExportReceiver();

            registerScreenReceiver();

            if (Build.VERSION.SDK_INT < 23) {
               ActivityLifecycleTracker.setup(SdkGlobals
                     .getContext());
            }

            if (reseed) {
               exportDatabase(false, true, false);
            } else {
               restartIfNoService();
            }

            return;
         } catch (Exception e) {
            SdkGlobals.setRunning(false);
            QuotaLogger
                  .error(TAG, "Cannot start SDK!", e);
            SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(),
                  false);
         }
      } catch (Exception e) {
         SdkGlobals.setRunning(false);
         QuotaLogger.error(TAG, "Error during SDK start.",
               e);
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(),
               false);
      }
   }

   private static void createPhoneStateListener() {
      if (Looper
            .myLooper() != null) {
         SdkGlobals.setPhoneStateListener(
               new TelephonyStateListener());
      }
   }

   private static void registerDscReceiver() {
      if (!dscReceiverRegistered) {
         IntentFilter filter = new IntentFilter("TU: Configuration_Refreshed");
         LocalBroadcaster.getInstance(SdkGlobals.getContext())
               .registerReceiver(dscRefreshReceiver, filter);
         dscReceiverRegistered = true;
      }
   }

   private static void unregisterDscReceiver() {
      if (dscReceiverRegistered && dscRefreshReceiver != null) {
         LocalBroadcaster.getInstance(SdkGlobals.getContext())
               .unregisterReceiver(dscRefreshReceiver);
         dscReceiverRegistered = false;
      }
   }


   private static void setupReceivers() {
      QuotaLogger.debug(TAG, "Setting up receivers and listeners");
      if (!receiversRegistered) {
         registerReceivers();
         registerHighPriorityReceiver();
         /* Setup the phone state listener */
         startPhoneStateListener();
         FeatureFlags.startLocationUpdates(ActivityLifecycleTracker.isForeground());

      }
   }

   private static void registerExportReceiver() {
      if (!exportReceiverRegistered) {
         QuotaLogger.debug(TAG,
               "register Export Complete Receiver");
         IntentFilter filter = new IntentFilter
               (TelemetryKeys.exportCompleteAction());
         LocalBroadcaster.getInstance(SdkGlobals.getContext())
               .registerReceiver(exportCompleteReceiver, filter);
         exportReceiverRegistered = true;
      }
   }

   private static void unregisterExportReceiver() {
      /* Make sure to unregister the receiver */
      if (exportReceiverRegistered && exportCompleteReceiver != null) {
         QuotaLogger.debug(TAG,
               "unregister Export Complete Receiver");
         LocalBroadcaster.getInstance(SdkGlobals.getContext())
               .unregisterReceiver(exportCompleteReceiver);
         exportReceiverRegistered = false;
      }
   }

   private static void unregisterHighPriorityReceiver() {

      if (highPriorityReceiverRegistered) {
         try {
            if (highPriorityStartReceiver != null && SdkGlobals.getContext() != null) {
               QuotaLogger
                     .debug(TAG, "UNREG: High priority SDK receiver");
               SdkGlobals.getContext().unregisterReceiver(highPriorityStartReceiver);
               highPriorityReceiverRegistered = false;
            }
         } catch (Exception e) {
            QuotaLogger
                  .error(TAG, "Error in UNREGISTERING receiver", e);
         }
      }
   }

   private static void registerHighPriorityReceiver() {

      if (!highPriorityReceiverRegistered) {
         try {
            QuotaLogger
                  .debug(TAG, "REG: High priority SDK receiver");
            IntentFilter filter = new IntentFilter
                  (TelemetryKeys.highPriorityStartAction());
            SdkGlobals.getContext().registerReceiver(highPriorityStartReceiver,
                  filter, null, TaskExecutor.getHandler());
            SdkPrefs.setRegistrationState(SdkGlobals.getContext(), -1);
            highPriorityReceiverRegistered = true;

         } catch (Exception e) {
            QuotaLogger
                  .log(190, TAG, "Error in registering receiver", e);
         }
      }


   }

   private static void sendStartRequest(String groupID, String serviceMethod, boolean flagIntentSender,
                                        Context context) {
      try {
         Intent sdkStartIntent = new Intent(
               TelemetryKeys
                     .sdkStartAction());
         sdkStartIntent.putExtra(BroadcastKeys
               .groupIdKey(), groupID);
         sdkStartIntent.putExtra(BroadcastKeys
               .serviceMethodKey(), serviceMethod);
         sdkStartIntent.putExtra(BroadcastKeys
               .flagIntentSenderKey(), flagIntentSender);
         String senderKey = TelemetryKeys.senderKey();
         String sender;
         try {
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

   private static void registerReceivers() {
      try {
         QuotaLogger.debug(TAG, "register receivers ");

         if (SdkGlobals.getConfig().wifiScanEnabled) {
            SdkGlobals.createWifiScanReceiver();
            if (SdkGlobals.getWifiScanReceiver()
                  != null) {
               IntentFilter filter = new IntentFilter(
                     "android.net.wifi.SCAN_RESULTS");
               SdkGlobals.getContext().registerReceiver(
                     SdkGlobals.getWifiScanReceiver(), filter, null, TaskExecutor.getHandler());
            }
         }
      } catch (Exception e) {
         QuotaLogger.log(190, TAG, "Error in registering wifi scan receiver", e);
      }

      try {
         ConnectivityStateTracker
               .register(SdkGlobals.getContext(), SdkGlobals.getConfig()
                     .usesGoogleServices());
      } catch (Exception e) {
         QuotaLogger
               .log(190, TAG, "Error in registering Utilities connectivity receiver", e);
      }


      try {
         /* Register the app level connection change receiver */
         if (!connectivityReceiverRegistered) {
            IntentFilter filter = new IntentFilter
                  (TelemetryKeys.connectivityChangeAction());
            LocalBroadcaster.getInstance(SdkGlobals.getContext())
                  .registerReceiver(connectivityReceiver, filter);
            connectivityReceiverRegistered = true;
         }
      } catch (Exception e) {
         QuotaLogger
               .log(190, TAG, "Error in registering app level connectivity change receiver", e);
      }

      try {
         DeviceBatteryMonitor.register(SdkGlobals.getContext());

      } catch (Exception e) {

         QuotaLogger
               .log(190, TAG, "Error in registering battery receiver", e);
      }

      try {

         registerDscReceiver();
      } catch (Exception e) {
         QuotaLogger
               .log(190, TAG, "Error in dsc refresh receiver", e);
      }

      receiversRegistered = true;
   }

   private static void startPhoneStateListener() {
      QuotaLogger
            .debug(TAG, "STARTUP PhoneStateListener");
      initTelephonyManager();
      if (SdkGlobals.getPhoneStateListener() != null) {
         SdkGlobals.getPhoneStateListener().start(SdkGlobals.getContext());
      } else {
         QuotaLogger.warn(TAG, "TU_PhoneStateListener is not initialized");
      }
   }


   private static void initTelephonyManager() {
      QuotaLogger.debug(TAG, "Init TelephonyManager");
      TelephonyStateListener.initTelephony(SdkGlobals.getContext());
   }

   static void setupLogging() {
      try {
         Context context = SdkGlobals.getContext();
         if (SdkGlobals.getDeploymentKey().equals("") &&
               SdkPrefs.getDeploymentKey(context) != null) {
            SdkGlobals.setDeploymentKey(SdkPrefs.getDeploymentKey(context));
         }

         String instanceKey = SdkGlobals
               .getDeploymentKey();
         if (instanceKey == null) {
            return;
         }

         String majorVersion = String.valueOf(SdkConfig.getSdkVersion());
         String minorVersion = String.valueOf(SdkConfig.getSdkBuild());
         String allowDebug = String.valueOf(GoogleLocationService.getDebugFlag(context));
         LogFileSet files = new LogFileSet(context,
               instanceKey, "TNATLogs", majorVersion, minorVersion, allowDebug);
         QuotaLogger.setLogWriter(Logger.createWriter(files));
         SdkGlobals.setLoggingReady(true);
      } catch (Exception e) {
         e.printStackTrace();
         SdkGlobals.setLoggingReady(false);
      }
   }

   private static void runScheduledTest(
         boolean throughPutTest, long timestamp, EventType eventCall) {
      /* Make sure only one insertion happens per time.. */
      synchronized (startLock) {
         if (SdkGlobals.isRunning()) {
            refreshCpuUsage();
            /* Run the test */
            preQosTestCheck(throughPutTest, timestamp, eventCall);
         }
      }
   }

   static void scheduleExportTimer(boolean reset, boolean bypassCheck) {

      synchronized (exportTimerLock) {
         try {
            /* If the export timer could not be reset */
            if (!cancelExportTimer()) {
               return;
            }

            final int exportRate;
            if (SdkGlobals.getConfig().exportEnabled) {
               /*Minutes, seconds, millis*/
               exportRate = SdkGlobals.getConfig().exportIntervalMinutes * 60 * 1000;
            } else {
               return;
            }

            /* Grab the time for export */
            final long exportTime = getExportDelay
                  (reset, bypassCheck);
            QuotaLogger
                  .debug(TAG,
                        "Start export timer in " +
                              String.valueOf(exportTime / 1000L)
                              + "s");

            exportAllowed = !bypassCheck;
            exportForced = bypassCheck;

            SdkGlobals.getExportTimer().schedule(
                  new TimerTask() {
                     @Override
                     public final void run() {
                        try {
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
                                 .error(TAG,
                                       "Error starting Export Timer", e);
                        }
                     }
                  }
                  /* Start at this time */, exportTime
                  /* Repeat with this frequency */, exportRate);


         } catch (IllegalStateException e) {
            QuotaLogger.error(TAG,
                  "Can't schedule Export Timer", e);

         } catch (Exception e) {
            QuotaLogger.error(TAG,
                  "Can't schedule Export Timer: " + e.getMessage(), e);

         }
      }
   }


   private static void scheduleCollectionTimer(
         final boolean throughput, final boolean serverResponse, long initialDelay) {


      timerTick = (int) (initialDelay / 1000L);
      SdkGlobals.getCollectionTimer().schedule(
            new TimerTask() {
               @Override
               public final void run() {
                  try {
                     if (timerTick == 2147483646) {
                        timerTick = 0;
                     }
                     if (throughput) {
                        if ((timerTick % SdkGlobals.getConfig().throughputInterval) == 0) {
                           runScheduledTest(true, 0L, EventType.OnThroughputTimer);
                        } else if (serverResponse && (timerTick % SdkGlobals.getConfig().serverResponseInterval) == 0) {
                           runScheduledTest(false, 0L, EventType.OnServerResponseTimer);
                        }
                     } else {
                        if (serverResponse && (timerTick % SdkGlobals.getConfig().serverResponseInterval) == 0) {
                           runScheduledTest(false, 0L, EventType.OnServerResponseTimer);
                        }
                     }

                     timerTick++;

                  } catch (Exception e) {
                     QuotaLogger.error(TAG, "Error inside data collection loop", e);
                  }
               }

            }
            /* Start at this time */, initialDelay
            /* Repeat with this frequency */, 1000L);

   }

   static void resetAndRestart(EventType eventCall, long l) {
      synchronized (timerResetLock) {

         try {
            if (!(SdkGlobals.isRunning())) {
               return;
            }

            QuotaLogger
                  .debug(TAG,
                        "Resetting timers and execution loop. Likely from connection change.");
            /* Reset all the timers */
            if (cancelCollectionTimer()) {
               /* Recreate the timer */
               restartCollection(eventCall, l);
            }
         } catch (Exception e) {
            QuotaLogger
                  .log(190, TAG,
                        "Error in resetandRestart()", e);
         }
      }
   }

   static void restartCollection(EventType eventCall, long l) {


      if (!isTimeValid()) {
         return;
      }

      boolean runQoS = false;


      if (eventCall.equals(EventType.OnStart) || eventCall.equals(EventType.OnExport) || eventCall.equals(EventType
            .ConnectionChange) || eventCall.equals(EventType.LocationChange)) {
         runScheduledTest(true, l, eventCall);
         runQoS = true;
      }


      boolean doThroughputTimer = SdkGlobals.getConfig().throughputTimerEnabled;
      boolean doServerResponseTimer = SdkGlobals.getConfig().serverResponseTimerEnabled;


      if (doThroughputTimer || doServerResponseTimer) {
         long initialDelay = 0L;
         if (runQoS) {
            if (doThroughputTimer && doServerResponseTimer) {
               if (SdkGlobals.getConfig().serverResponseInterval >= SdkGlobals.getConfig().throughputInterval) {
                  initialDelay = SdkGlobals.getConfig().throughputInterval;
               } else {
                  initialDelay = SdkGlobals.getConfig().serverResponseInterval;
               }
            } else if (doThroughputTimer) {
               initialDelay = SdkGlobals.getConfig().throughputInterval;
            } else {
               initialDelay = SdkGlobals.getConfig().serverResponseInterval;
            }
            initialDelay = initialDelay * 1000L;
         }


         scheduleCollectionTimer(doThroughputTimer, doServerResponseTimer, initialDelay);
      }
   }


   private static boolean cancelCollectionTimer() {
      synchronized (timerResetLock) {
         timerTick = 0;
         try {
            if (SdkGlobals.getCollectionTimer() != null) {
               SdkGlobals.getCollectionTimer().cancel();
               SdkGlobals.getCollectionTimer().purge();
               SdkGlobals.setCollectionTimer(new Timer());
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

   static boolean cancelExportTimer() {
      synchronized (exportTimerLock) {
         try {
            if (SdkGlobals.getExportTimer() != null) {
               SdkGlobals.getExportTimer().cancel();
               SdkGlobals.getExportTimer().purge();
               SdkGlobals.setExportTimer(new Timer());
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

   private static void preQosTestCheck(
         boolean throughPutTest, final long timestamp, EventType eventCall) {
      /* If we are on mobile connection.. */
      if ((SdkGlobals.getConnectionType() ==
            NetworkType2.MOBILE.getCode())
            || (SdkGlobals.getConnectionType()
            == NetworkType2.MOBILE_ROAMING.getCode())) {
         /* If the data usage is limited */
         if (SdkPrefs.isDataLimited(
               SdkGlobals.getContext())) {
            if (!SdkPrefs
                  .getDataUsage(SdkGlobals.getContext()).isWithinLimit()) {
               return;
            }
         }
      }


      String type = "Do TP: " + throughPutTest + ", Trigger: " + eventCall.toString();

      QuotaLogger.debug("Processing Connection", type);

      try {
         /* If we are currently midexport / midarchive */
         boolean midExport = SdkGlobals.isExporting();
         boolean midArchive = SdkGlobals.isArchiving();
         if (midExport || midArchive) {
            QuotaLogger
                  .debug(TAG, "Exit because of: midExport= " +
                        midExport
                        + " midArchive= " +
                        midArchive
                  );
            return;
         }
      } catch (Exception e) {
         QuotaLogger.warn(TAG, "Unexpected error in preQoSTestCheck while checking export/archive flags");
      }
      synchronized (qosLock) {
         try {
            QuotaLogger.debug(TAG, "Processing QOS request");
            if (DbUtilities
                  .isDatabaseOversized(SdkGlobals.getContext(), "TNData")) {
               PreferenceStore.setExportPending(SdkGlobals.getContext(), true);
               return;
            }

            long timeMillis = System
                  .currentTimeMillis();

            if (!PrefsStore.isWithinLimits
                  (false, timeMillis)) {
               fullStop(false, false);
               return;
            }

            /* If no timestamp passed, use the current time */
            long timestamp2 = (timestamp == 0L) ?
                  timeMillis : timestamp;

            checkDeviceInfo(SdkUtilityFunctions.toSeconds(timestamp2));

            /* If this connection is now changed.. */
            if (!isConnectionSame()) {
               recordConnectionInfo();
               return;
            }

            InsertDataHelper helper = new InsertDataHelper();
            runQosTests(helper, throughPutTest, eventCall, timestamp2);

            QuotaLogger.debug(TAG, "QOS REQUEST ON "
                  + NetworkType2.fromCode(SdkGlobals.getConnectionType()).name() + " connection.");

         } catch (Exception e) {
            QuotaLogger.log(190, TAG, "Error in preQoSTestCheck()" + e.getMessage(), e);
         }
      }

   }

   private static void recordConnectionInfo() {
      long systemTime = System.currentTimeMillis();
      MeasurementSnapshot testResult = ConnectivityStateTracker.capture(SdkGlobals.getContext(), systemTime,
            CellInfoUtils.getNetworkType(SdkGlobals.getContext()));
      ConnectivityStateTracker.broadcast(SdkGlobals.getContext(), testResult);
   }

   static void checkDeviceInfo(long insertTimestamp) {
      synchronized (deviceInfoLock) {

         QuotaLogger.debug(TAG, "check if should insert device info   ");


         if (DatabaseUtil.isTableEmpty(DeviceTable.TABLE)) {
            InsertDataHelper.insertDeviceInfo(updateDeviceData(SdkGlobals.getContext(), insertTimestamp),
                  insertTimestamp);
         } else if (!checkDeviceId()) {
            QuotaLogger.debug(TAG, "Device Id Could not be updated properly.");
         }

      }
   }

   private static boolean checkIfShouldInsertConnectionInfo(
         long timeMillis, boolean connect, MeasurementSnapshot connInfo, boolean endCall, boolean delayedInsert) {
      synchronized (connectionInfoLock) {
         long timestamp = timeMillis;
         /* Only continue while the device data has not changed */
         if (!hasDeviceDataChanged(SdkGlobals.getContext(), SdkUtilityFunctions
               .toSeconds(timestamp))) {

            if (handleDataSimChange(SdkGlobals.getContext(), timestamp)) {
               return false;
            }

            /* Is this insert from connection change ... */
            QuotaLogger
                  .debug(TAG, "In checkIfShouldInsertConnectionInfo(): FromConnectionChange - " + String.valueOf(connect));
            boolean connectionTableEmpty =
                  DatabaseUtil.isTableEmpty(ConditionChecker.TABLE);
            /* If this is not from a connection change and the table is not empty... */
            if (!connect &&
                  !connectionTableEmpty) {
               return false;
            }

            if (SdkGlobals.isFirstConnectionInserted()) {
               return false;
            }

            if (connectionTableEmpty) {
               SdkGlobals.setFirstConnectionInserted(true);
            }


            /* If the timestamp is newer than the newest.. */
            if (SdkGlobals.getLastConnectionTime() <= timestamp) {
               /* Record the newest */
               SdkGlobals.setLastConnectionTime(timestamp);
            }

            MeasurementSnapshot connectionOverride;
            /* if there is no pre-computed connectivity result, capture one */
            if (connInfo == null) {
               NetworkType2 type = CellInfoUtils.getNetworkType(SdkGlobals.getContext());
               connectionOverride = ConnectivityStateTracker.capture(SdkGlobals
                     .getContext(), timestamp, type);
            } else {
               connectionOverride = connInfo;
            }


            if (!connect && !connectionTableEmpty && !SdkGlobals.isFirstConnectionInserted()) {
               return false;
            }

            if (ConnectivityStateTracker.getLastUpdateTime() < timestamp) {
               ConnectivityStateTracker.updateLastConnection(timestamp,
                     connectionOverride
                           .getCellId(),
                     connectionOverride
                           .getLac(),
                     connectionOverride
                           .getTech(),
                     connectionOverride
                           .getPci(),
                     connectionOverride
                           .getPsc(),
                     connectionOverride
                           .getBssid(),
                     connectionOverride
                           .getNetworkType());
            }
            InsertDataHelper.insertConnection(connectionOverride, timestamp,
                  endCall, delayedInsert);
            return true;
         }
      }
      return false;
   }

   static void stopDataCollection() {
      /* Retain the state of no collection. */
      collectionPaused = true;

      TaskDispatcher.stop();
      Connectivity.setPaused(true);
      TaskDispatcher.cancel("THROUGHPUT_TEST");
      TaskDispatcher.cancel("SERVER_RESPONSE_TEST");
      if (qosReceiverRegistered && qosReceiver != null) {
         LocalBroadcaster.getInstance(SdkGlobals.getContext())
               .unregisterReceiver(qosReceiver);
         qosReceiverRegistered = false;
      }
   }

   static void resumeDataCollection() {
      /* Retain state that we can now start collecting data again.*/
      collectionPaused = false;
      Connectivity.setPaused(false);
      TaskDispatcher.start();


      if (!qosReceiverRegistered) {
         IntentFilter qosIntentFilter = new IntentFilter(BroadcastKeys
               .qosResultsAction());
         LocalBroadcaster.getInstance(SdkGlobals
               .getContext()).registerReceiver(qosReceiver,
               qosIntentFilter);
         qosReceiverRegistered = true;
      }
   }

   private static void runQosTests(InsertDataHelper helper, boolean throughPutTest, EventType eventCall, long timestamp2) {
      if (isLocationReady() && isTimeValid()) {
         /* Grab extra information for the connection */
         Bundle extraCellInfo = CellInfoUtils.buildCellBundle(
               SdkGlobals.getContext(),
               NetworkType2.fromCode(SdkGlobals.getConnectionType()),
               SdkGlobals.getLastCellInfo(),
               SdkGlobals.getLastConnectionTime(),
               SdkGlobals.getLastSignalInfo(),
               SdkGlobals.getLastServiceState(),
               SdkGlobals.getLastDataState(),
               SdkGlobals.getLastNetworkInfo()
         );

         extraCellInfo.putString(TelemetryKeys.locationKey(), FeatureFlags.getLocationString());

         boolean inPassive = SdkGlobals
               .getConfig().passiveMode;

         QuotaLogger
               .debug(TAG,
                     "run actual QOS tests: " +
                           " inPassiveMode " + inPassive +
                           "Trigger: " + eventCall.toString()
                           + " Do TP: " + throughPutTest);

         /* Make sure there are qos tests available for a location change */
         if (eventCall.equals(EventType.LocationChange) && !
               TestScheduler
                     .hasLocationTests(SdkGlobals
                           .getContext(), throughPutTest)) {
            return;
         }

         /* Grab the maximum connection id */
         int connectionId = getConnectionId();
         /* If we are not running in passive mode */
         if (!inPassive) {
            /* If on wifi... */
            if (CellInfoUtils.isOnWifi(SdkGlobals
                  .getContext())) {
               if ((!SdkUtilityFunctions.isWifiStateOverridden())
                     && (
                     CellInfoUtils.getBssid(SdkGlobals.getContext()).equals(
                           TUException.getIntError()
                                 + ""))) {
                  /* Insert a passive result instead */
                  runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
               } else if (!SdkUtilityFunctions
                     .isTestingRestricted(SdkGlobals.getContext(), false)) {
                  if (eventCall.equals(EventType
                        .ConnectionChange) && Logger.hasPendingLogs(SdkGlobals.getContext())) {
                     Logger.clearLogs();
                  }

                  if (throughPutTest) {
                     /* Pass to do wifi test, with a throughput test */
                     if (SdkGlobals.getConfig().wifiThroughputEnabled) {
                        helper.runQosTest(
                              true,
                              eventCall.getCode(),
                              timestamp2,
                              extraCellInfo);
                     } else if (SdkGlobals.getConfig().wifiServerResponseEnabled) {
                        /* Else do not do a throughput test. */
                        helper.runQosTest(
                              false,
                              eventCall.getCode(),
                              timestamp2,
                              extraCellInfo);
                     } else {
                        runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
                     }
                  } else {
                     /* Else do not do a throughput test. */
                     if (SdkGlobals.getConfig().wifiServerResponseEnabled) {
                        helper.runQosTest(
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
            } else if (CellInfoUtils.isOnMobile(SdkGlobals.getContext())) {
               /* If we are on a connection change event... */
               if (eventCall.equals(EventType.ConnectionChange)) {
                  if (SdkGlobals.getConfig().mobileTestOnConnectionChange) {
                     runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
                  }
               } else if (eventCall.equals(EventType.LocationChange)) {
                  if (SdkGlobals.getConfig().mobileTestOnLocationChange) {
                     runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
                  }
               } else {
                  runMobileTest(helper, throughPutTest, eventCall, timestamp2, extraCellInfo);
               }
            } else {
               runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
            }
         } else {
            runPassiveTest(timestamp2, false, eventCall, connectionId, extraCellInfo);
         }

      }
   }

   private static boolean runMobileTest(
         InsertDataHelper helper, boolean throughPutTest,
         EventType eventCall, long timestamp2, Bundle extraCellInfo) {
      QuotaLogger.debug(TAG,
            "run mobile test  doTP  " + String.valueOf(throughPutTest));
      boolean qosInProgress;
      if (SdkGlobals.getConfig().mobileThroughputEnabled && throughPutTest) {
         /* Mobile test with a throughput test */
         qosInProgress =
               helper
                     .runQosTest(
                           true,
                           eventCall.getCode(),
                           timestamp2,
                           extraCellInfo);
      } else if (SdkGlobals
            .getConfig().mobileServerResponseEnabled) {
         /* Mobile test without a throughput test */
         qosInProgress =
               helper
                     .runQosTest(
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
      insertPassiveTest(timestamp, false, passedCheck, eventCall, true, connectionID, extraConnInfo);
   }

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
         if ((SdkGlobals.getConnectionType() ==
               NetworkType2.MOBILE.getCode())
               || (SdkGlobals.getConnectionType() == NetworkType2
               .MOBILE_ROAMING.getCode())) {
            /* If the data usage is limited */
            if (SdkPrefs
                  .isDataLimited(SdkGlobals.getContext())
                  && !SdkPrefs
                  .getDataUsage(SdkGlobals
                        .getContext()).isWithinLimit()) {
               return;
            }
         }


         QuotaLogger.debug(TAG, "Processing passive insert: " + eventCall.name());

         if (!isLocationReady()) {
            return;
         }

         final String locationString = FeatureFlags.getLocationString();


         if (pauseNAT) {
            stopDataCollection();
         }
         if (DatabaseUtil.isTableEmpty(ConditionChecker.TABLE)) {
            QuotaLogger
                  .debug(TAG, "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
            return;
         }

         if (!TestScheduler.isNetworkTestAllowed(SdkGlobals
               .getContext(), SdkUtilityFunctions.toSeconds(System
               .currentTimeMillis()))) {
            QuotaLogger
                  .debug(TAG, "PassiveTest NOT passed network test and is therefore abandoned.");
            return;
         }

         final long temp = timeMillis;

         if (temp < lastPassiveTestTime) {
            QuotaLogger
                  .debug(TAG, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is " +
                        "abandoned");

            return;
         }

         lastPassiveTestTime = temp;
         long txBytes;
         long rxBytes;
         long txPackets;
         long rxPackets;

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
               .toSeconds(temp);
         int[] cellularStates = {TUException.getIntError(), TUException.getIntError()};
         int radioMode = CellInfoUtils.getRadioMode(SdkGlobals.getContext());
         Bundle networkInfo;
         if (eventCall != EventType.ConnectionEnd) {
            cellularStates = CellInfoUtils
                  .getCellularStates(SdkGlobals.getContext());

            if (extraConnInfo == null) {
               networkInfo = CellInfoUtils.buildCellBundle(
                     SdkGlobals.getContext(),
                     NetworkType2.fromCode(SdkGlobals.getConnectionType()),
                     SdkGlobals.getLastCellInfo(),
                     SdkGlobals.getLastConnectionTime(),
                     SdkGlobals.getLastSignalInfo(),
                     SdkGlobals.getLastServiceState(),
                     SdkGlobals.getLastDataState(),
                     SdkGlobals
                           .getLastNetworkInfo()
               );
            } else {
               networkInfo = extraConnInfo;
            }
         } else {
            networkInfo = new Bundle();
         }

         int trafficStart = ActivityLifecycleTracker.getAppState();

         int[] bandwidthStates = CellInfoUtils.getBandwidthStates
               (SdkGlobals.getContext());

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
                     networkInfo.getInt(TelemetryKeys.rsrpKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.rsrqKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.rssnrKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.cqiKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.timingAdvanceKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.earfcnKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.pciKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.tacKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.ciKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.bandKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.bandwidthKey(), TUException.getIntError()),
                     networkInfo.getInt(TelemetryKeys.signalLevelKey(), TUException.getIntError()),
                     networkInfo.getString(TelemetryKeys.cellIdentityKey(), String.valueOf(TUException.getIntError())),
                     locationString,
                     radioMode,
                     cellularStates[0],
                     cellularStates[1],
                     trafficStart,
                     bandwidthStates[0],
                     bandwidthStates[1]
               );

         if (((eventCall == EventType.ConnectionChange) ||
               eventCall == EventType.OnStart ||
               eventCall == EventType.OnExport)
               && (SdkGlobals.getLastConnectionTime() != temp)) {
            QuotaLogger.warn(
                  TAG,
                  "Dropping passsive test - QOS ts: " +
                        String.valueOf(temp) + " Conn SCTS: " +
                        String.valueOf(SdkGlobals.getLastConnectionTime())
            );
            return;
         } else if (eventCall == EventType.LocationChange) {
            /* Check to see if the new location is not outdated when the qos request makes it to the insertion */
            if (SdkGlobals.getLastConnectionTime() > temp) {
               QuotaLogger.warn(
                     TAG,
                     "Dropping passsive QOS location test - QOS ts: " +
                           String.valueOf(temp) + " Conn SCTS: " +
                           String.valueOf(SdkGlobals.getLastConnectionTime())
               );
               return;
            }
         }
         QuotaLogger.debug(TAG, "About to insert a passive QOS test triggered by: " + eventCall.name());
         if (SdkGlobals.getCpuUsage() >= 0.0) {
            InsertDataHelper.insertQos(config, true,
                  pauseNAT);
            refreshCpuUsage();
         } else if (eventCall != EventType.ConnectionEnd &&
               eventCall != EventType.ExportStart && Build.VERSION.SDK_INT <= 25) {
            try {
               SdkGlobals.getExecutor().execute(new Runnable() {
                  @Override
                  public final void run() {
                     SdkGlobals.setCpuUsage(PrefsStore.getCpuUsage());
                     InsertDataHelper.insertQos(config, true,
                           pauseNAT);
                  }
               });


            } catch (Exception e) {
               QuotaLogger
                     .error(TAG, "Exception while submitting runnable to executor", e);
            }
         } else {
            InsertDataHelper.insertQos(config, true,
                  pauseNAT);
         }


         TestScheduler.setLastPassiveTest(SdkGlobals
               .getContext(), timeInSeconds);
         /* Resume passive service if we had previously paused it */
         if (pauseNAT) {
            resumeDataCollection();
         }

      }

   }

   /* Returns the most recent connection ID */
   static int getConnectionId() {
      synchronized (testCountLock) {
         int testCountConnID = SdkGlobals
               .getTestCountConnectionId();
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
      QuotaLogger.debug(TAG,
            "Checking to see if app version has updated.");

      String mode = "";

      if (!eventCall &&
            SdkUtilityFunctions.getStoredSdkVersion(SdkGlobals.getContext(), "").contains("0.0.0")) {
         SdkUtilityFunctions.setStoredSdkVersion(SdkGlobals.getContext(), SdkConfig.getSdkVersion());
         PreferenceStore.onVersionChanged(SdkGlobals.getContext());
         return true;
      }
      if (!eventCall && !isUpgrade(SdkGlobals.getContext())) {
         if (isDowngrade(SdkGlobals.getContext())) {
            mode = "DOWNGRADE";
         }
      } else {
         mode = "UPGRADE";
      }

      if (mode.length() > 0) {
         QuotaLogger.info(TAG, "Handling SDK " + mode);
         PreferenceStore.onVersionChanged(SdkGlobals.getContext());
         if (eventCall) {

            DatabaseUtil.dropTables(db);
            DatabaseTables.createTables(db);
         } else {
            if (!DatabaseUtil.upgradeTables()) {
               return false;
            }
         }
         SdkPrefs.putString(SdkGlobals.getContext(),
               "DeviceCreationDate",
               "0"
         );
         LoggerBase that = Logger.getWriter("TNATLogs");
         if (that != null) {
            that.flush(false, false);
         }


         SdkUtilityFunctions.setStoredSdkVersion(SdkGlobals
               .getContext(), SdkConfig.getSdkVersion());
      }
      return true;
   }

   /**
    * Stops the SDK if it has been configured.
    */
   static void fullStop(boolean createState,
                        boolean retryError) throws TUException {
      ActivityLifecycleTracker.unregister(SdkGlobals.getApplication(), SdkGlobals.getLifecycleTracker());
      boolean preSTOP = SdkGlobals.isRunning() && createState;
      if (SdkGlobals.isConfigured()) {
         stop(preSTOP, retryError, true, false);
      }
   }


   /* Stops data collection and, if requested, records the end of the active connection. */
   protected static void stop(boolean preSTOP,
                              boolean exportAttempt, boolean FIREBroadcast, boolean publicCall) {
      try {
         checkInitialization();
         QuotaLogger.debug(TAG, "Attempting to stop NAT");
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

         if (!publicCall && SdkGlobals.getDatabase() != null) {
            int connectionId = DatabaseUtil.getConnectionIdAt
                  (SdkUtilityFunctions.toSeconds
                        (connEndTime));

            if (preSTOP) {
               insertPassiveTest(
                     connEndTime,
                     false, true, EventType.OnStop, false, connectionId, null);
            }
         }
         DeviceBatteryMonitor.unregister(SdkGlobals.getContext());

         FeatureFlags.stopLocationUpdates();

         SdkGlobals
               .setExportRunning(false);


         ConfigSync.clearConfig();

      } catch (Exception e) {
         QuotaLogger.log(LogLevel.WARNING.priority, TAG, "Error in stop(): ", e);
      }
      if (exportAttempt) {
         shutdownSdk();
      }

      if (FIREBroadcast) {
         SdkUtilityFunctions.notifyStopped(SdkGlobals.getContext(),
               true);
      }



      /* Send the pending start request */
      if (pendingStartName != null) {

         if (exportAttempt && FIREBroadcast) {
            sendStartRequest(pendingStartName, pendingStartValue,
                  pendingFlagIntentSender,
                  SdkGlobals.getContext());
            pendingStartName = null;
            pendingStartValue = null;
         }
      }


   }

   private static void stopListeners() {
      try {
         QuotaLogger.debug(TAG, "stop listener ");
         if (SdkGlobals.getPhoneStateListener() != null) {
            SdkGlobals.getPhoneStateListener().stop();
         }

      } catch (Exception e) {
         QuotaLogger.error(TAG, "Error stopping listeners", e);
      }
   }


   private static void stopReceivers() {
      /* Unregister receivers */
      if (receiversRegistered) {
         try {
            QuotaLogger
                  .debug(TAG, "stop receivers  ");
            unregisterDkCheckReceiver();
            unregisterExportReceiver();
            unregisterScreenReceiver();
            unregisterHighPriorityReceiver();
            if (SdkGlobals.getConfig().wifiScanEnabled) {
               if (SdkGlobals.getWifiScanReceiver() != null) {
                  SdkGlobals.getContext().unregisterReceiver(
                        SdkGlobals.getWifiScanReceiver());
               }
            }

            ConnectivityStateTracker.unregister(SdkGlobals.getContext());

            if (connectivityReceiverRegistered && connectivityReceiver != null) {
               LocalBroadcaster.getInstance(SdkGlobals.getContext())
                     .unregisterReceiver(connectivityReceiver);
               connectivityReceiverRegistered = false;
            }
            unregisterDscReceiver();

            unregisterArchiveReceiver();
         } catch (Exception e) {
            QuotaLogger
                  .warn(TAG, "Error stopping receivers");
         }
         stopListeners();
         receiversRegistered = false;
      }
   }

   static boolean shouldExport(boolean force, boolean
         firstRun, boolean hasExportBug) {
      boolean shouldExport;
      /* Do not allow other calls for export while routine is happening */
      synchronized (exportCheckLock) {
         if (!isExportDue(firstRun, hasExportBug) &&
               !force) {
            return false;
         }

         boolean qosEmpty = DatabaseUtil
               .isTableEmpty(QosTable.TABLE);

         File archiveFile = new File(SdkGlobals
               .getContext().getFilesDir() + "/TEMPZIP.zip");

         boolean hasWifi = (CellInfoUtils.isOnWifi(SdkGlobals
               .getContext()));
         boolean hasMobile = (CellInfoUtils
               .isOnMobile(SdkGlobals.getContext()));


         QuotaLogger.debug("AutomatedCollection-shouldExport", "isQoSEmpty: " + String.valueOf(qosEmpty) +
               ", Wifi:" + String.valueOf(hasWifi) + ", Mobile: " + String.valueOf(hasMobile));

         shouldExport = true;
         /* Check to see if there is data to be exported, qos or archive file */
         boolean dataAvailable;
         if (!qosEmpty) {
            QuotaLogger.debug("AutomatedCollection-shouldExport", "QOS for export are available.");
            dataAvailable = true;
         } else if (!archiveFile.exists() || !archiveFile.isFile() || archiveFile.length() <= 0L) {
            dataAvailable = false;
         } else {
            QuotaLogger.debug("AutomatedCollection-shouldExport", "Archive available for export.");
            dataAvailable = true;
         }


         if (dataAvailable) {
            PreferenceStore.setExportPending(SdkGlobals.getContext(), true);
            /* Unless forced, the wifi or mobile export requirement must be met */
            if (!force &&
                  (!hasWifi || !SdkGlobals.getConfig().wifiExportAllowed)
                  && (!hasMobile || !SdkGlobals.getConfig().mobileExportAllowed)) {
               QuotaLogger
                     .debug("AutomatedCollection- shouldExport", "Export not allowed. " +
                           "Wifi/Export:" + hasWifi + "/" + SdkGlobals.getConfig().wifiExportAllowed
                           + " Cell/Export:" + hasMobile + "/" + SdkGlobals.getConfig().mobileExportAllowed);
               shouldExport = false;
            }
         } else {
            shouldExport = false;
         }
      }
      return shouldExport;
   }

   static boolean isExportDue(
         boolean firstExport, boolean previousExportFail) {
      /* Time since the last export */
      long sinceLastExport = timeSinceExport(true);
      boolean lastExportFailed = PreferenceStore.isLastExportFailed(SdkGlobals.getContext());
      boolean isFirstExport = PreferenceStore.isFirstExport(
            SdkGlobals.getContext());
      long exportTime;
      if (!lastExportFailed && !firstExport && !isFirstExport && !previousExportFail) {
         exportTime = SdkGlobals
               .getConfig().exportIntervalMinutes * 60 * 1000L;
      } else {
         exportTime = SdkGlobals
               .getConfig().exportRetryMinutes * 60 * 1000L;
      }

      if (exportTime == 0L) {
         return true;
      }
      double interval = exportTime;
      return sinceLastExport >= interval * BroadcastKeys.exportThresholdFactor();
   }

   private static long timeSinceExport(boolean authCheck) {
      long lastExportTime;
      if (authCheck) {
         lastExportTime = PreferenceStore.getLastExportTime(SdkGlobals.getContext());
      } else {
         lastExportTime = PreferenceStore.getLastExportAttemptTime(SdkGlobals.getContext());
      }

      return System.currentTimeMillis() -
            lastExportTime;
   }

   private static long getExportDelay(boolean initRun, boolean firstExport) {

      if (firstExport) {
         return 0L;
      }

      long exportTime = SdkGlobals
            .getConfig().exportRetryMinutes * 60 * 1000L;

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


   static boolean exportDatabase(boolean overrideSafety, boolean connectionEndPass,
                                 boolean firstExport) {
      synchronized (exportLock) {
         try {
            if (!(shouldExport(overrideSafety, connectionEndPass, firstExport))) {
               ExportRunnable.broadcastResult(false, connectionEndPass, false);
               QuotaLogger
                     .debug(TAG, "Export rejected.");
               return false;
            }

            QuotaLogger
                  .debug("AutomatedCollection exportDb()", "shouldExport: true");
            long timestamp = System
                  .currentTimeMillis();

            /* Record the time of the export request for time checks */
            PreferenceStore.setLastExportAttemptTime(SdkGlobals.getContext(), timestamp);
            if (SdkGlobals.isRunning()) {
               QuotaLogger.debug(TAG,
                     "Adding to Queue: Export Database at time: " + String.valueOf(timestamp));
               TaskDispatcher.submit(
                     new ExportRunnable(overrideSafety, connectionEndPass, firstExport), "EXPORT_DATABASE_DATA");
               return true;
            }

            SdkGlobals.setExportRunning(true);

            /* Disable collection while exporting */
            stopDataCollection();

            DatabaseUtil.closeConnection(SdkUtilityFunctions.toSeconds(timestamp));

            if (ConditionChecker.hasOpenConnection() && ConditionChecker.findConnection(
                  SdkUtilityFunctions.toSeconds(timestamp)) == TUException.getLongError()) {
               ExportRunnable.broadcastResult(false, connectionEndPass, false);
               return false;
            }
            if (Build.VERSION.SDK_INT > 27) {
               SdkGlobals.getDatabase().close();
            }

            DbExporter
                  .export(SdkGlobals
                              .getContext(),
                        "TNData",
                        SdkGlobals.getDatabase(),
                        SdkGlobals.getDeploymentKey(), connectionEndPass);
            SdkGlobals.setExportRunning(false);
            return true;
         } catch (Exception e) {
            QuotaLogger
                  .error(TAG, "Exception happened during export request", e);
            SdkGlobals.setExportRunning(false);
            return false;
         }
      }
   }

   static boolean checkDeviceId() {
      try {
         /* Check if DeviceID exists and is legit */
         String id = DeviceTable.getDeviceId();
         if (id != null && id
               .equals(TUException.getLongError() + "")) {
            QuotaLogger
                  .warn(TAG, "Device id is error code");
            long timestamp = SdkUtilityFunctions.toSeconds(System
                  .currentTimeMillis());

            DbUtilities.clearTable(SdkGlobals.getDatabase(), DatabaseTables.DEVICE_TABLE);


            InsertDataHelper.insertDeviceInfo(updateDeviceData(SdkGlobals.getContext(), timestamp), timestamp);
            id = DeviceTable.getDeviceId();
         }



         if ((id != null) && (!id.equals("")) &&
               !id.equals(TUException.getLongError()
                     + "")) {
            /* Now enforce only one device id row only... */
            removeDuplicateDevices();
            return true;
         } else {
            QuotaLogger.warn(TAG, "Device id has wrong format2");
            boolean dealtDevice = DeviceTable
                  .update(updateDeviceData(SdkGlobals.getContext(),
                        SdkUtilityFunctions.toSeconds(System.currentTimeMillis())));
            /* Now enforce only one device id row only... */
            removeDuplicateDevices();
            return dealtDevice;
         }
      } catch (Exception e) {
         QuotaLogger.error(TAG, "Exception checking for proper device ID", e);
         return false;
      }
   }

   private static void removeDuplicateDevices() {
      SQLiteDatabase db = SdkGlobals.getDatabase();
      if (db == null) {
         return;
      }
      while (DbUtilities.countRows(db, DatabaseTables.DEVICE_TABLE) > 1
            && DatabaseUtil.deleteFirstRow(DeviceTable.TABLE, "_id")) {
      }
   }


   static boolean isQosInsertAllowed(long eventTime, int eventCall) {
      long basedOnConnectionTime = ConditionChecker.getLatestConnectionStart();
      if (basedOnConnectionTime == TUException.getLongError()) {
         return false;
      }

      if (eventTime < basedOnConnectionTime) {
         return false;
      }

      /* The time of the most recent qos record */
      long mostRecent = QosTable.getLatestQosTime();

      /* If there are no records in the qos table, allow */
      if (mostRecent == TUException.getLongError()) {
         return true;
      }

      if (eventTime < mostRecent) {
         return false;
      }

      int oldTrigger = QosTable.getLatestTrigger();
      if (oldTrigger == -1) {
         return true;
      }

      EventType oldEventCall = EventType.fromCode(oldTrigger);
      EventType newEventCall = EventType.fromCode(eventCall);

      if (oldEventCall != null && oldEventCall.equals(newEventCall)) {
         int timerTicks;
         switch (newEventCall) {
            case OnServerResponseTimer:
               timerTicks = SdkGlobals.getConfig().serverResponseInterval;
               break;
            case OnThroughputTimer:
               timerTicks = SdkGlobals.getConfig().throughputInterval;
               break;
            case LocationChange:
               timerTicks = SdkGlobals.getConfig().locationInterval;
               break;
            default:
               return true;
         }
         /* The event calls were the same, but if not enough time has elapsed, then cancel out of test. */
         long timeSinceLastQoSInsert = eventTime - mostRecent;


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
         String cId = c.getString("CID");
         String tech = c.getString("TECH");
         String locac = c.getString("LAC");
         String pcc = c.getString("PCI");
         String psc = c.getString("PSC");
         String conn = c.getString("CONN_TYPE");
         NetworkType2 connection =
               CellInfoUtils.getNetworkType(SdkGlobals.getContext());

         /* Wifi without a bssid or ssid is treated as unknown */
         if ((connection.equals(NetworkType2.WIFI)
               || connection.equals(NetworkType2.WIFI_ROAMING))
               && CellInfoUtils.getBssid(SdkGlobals.getContext()).equals(TUException.getIntError() + "")
               && CellInfoUtils.getSsid(SdkGlobals.getContext()).equals(TUException.getIntError() + "")) {
            connection = NetworkType2.UNKNOWN;
         }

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
                           SdkGlobals.getContext()).equals(bssid));
               break;
            case MOBILE:
            case MOBILE_ROAMING:
            case CALL_SERVICE_ONLY:
            case CALL_SERVICE_ONLY_ROAMING:
            case NO_SERVICE:
               /* Checks if the previous mobile Cell Info matches live data. */
               return CellInfoUtils.isSameCell(SdkGlobals.getContext(), cId, locac,
                     tech, pcc, psc, bssid);
            default:
               return true;
         }
         return sameConnection;
      } catch (Exception e) {
         QuotaLogger
               .error(TAG, "ERROR in isConnectionTheSame.", e);
         return true;
      }
   }

   /* Finds the connection that contains the given start time. */
   static int findConnectionId(long startTime, int
         identifiedConId, boolean dopreviousconnectiontest) {

      int lowestId = identifiedConId;
      if ((lowestId == -1) || (lowestId == 0)) {
         lowestId = 1;
      }
      int mostRecentId;
      if (!dopreviousconnectiontest) {
         mostRecentId = ConditionChecker.getLatestConnectionId();
      } else {
         mostRecentId = lowestId;
      }
      long conStart = -1L;
      long conEnd = -1L;
      for (int id = mostRecentId; id >= lowestId; id--) {
         conStart = ConditionChecker.getColumnValue(id, "C4");
         conEnd = ConditionChecker.getColumnValue(id, "C5");

         if (conStart == TUException.getLongError() ||
               conEnd == TUException.getLongError()) {
            QuotaLogger.debug(TAG, "QOS or ADU - no record in DB for connID: " + String.valueOf(lowestId));
            return -1;
         }
         if (conStart <= startTime && (conEnd >= startTime || conEnd == 0L)) {
            return id;
         }
      }
      QuotaLogger.debug(TAG,
            "QOS or ADU DROPPED - qosStartTime: " + new Date(startTime * 1000L).toString() +
                  " SCTS:" + new Date(conStart * 1000L).toString()
                  + " ECTS:" + new Date(conEnd * 1000L).toString());
      return -1;
   }

   private static void handleLiveDataConnection(
         MeasurementSnapshot connectionInfo) {
      try {
         if (((connectionInfo.getNetworkType() == NetworkType2.WIFI)
               || (connectionInfo.getNetworkType() == NetworkType2.WIFI_ROAMING))
               && PreferenceStore.isWifiExportPending(SdkGlobals.getContext())
               && !PreferenceStore.isLastExportFailed(SdkGlobals.getContext())) {
            scheduleExportTimer(false, true);
         }


         checkIfShouldInsertConnectionInfo(connectionInfo.getTimestamp(), true, connectionInfo, false, true);
      } catch (Exception e) {
         QuotaLogger
               .error(TAG, "Error in handleLiveDataConnection", e);
      }
   }

   static void clearDatabase() {
      QuotaLogger.debug(TAG, "Clearing db.");
      if ((!collectionPaused)
            && (qosReceiverRegistered)) {
         stopDataCollection();
      }

      DbUtilities.clearTables(SdkGlobals.getDatabase(), true);

      QuotaLogger.debug(TAG, "DB tables cleared.");
      /* Refresh the device info */
      checkDeviceInfo(SdkUtilityFunctions.toSeconds(System
            .currentTimeMillis()));
   }

   static void resumeOnForeground(Context context,
                                  String deploymentKey) throws TUException {

      if (ActivityLifecycleTracker.isForeground()) {
         QuotaLogger.debug(TAG, "resuming SDK on foreground re-entry");
         ActivityLifecycleTracker.setState(false, false);
         try {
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
      SdkControl.shutdown();
      SdkGlobals.setConfigured(false);
   }

   static boolean isLastConnectionValid() {
      int connectionId = ConditionChecker.getLatestConnectionId();
      if (connectionId == -1) {
         return true;
      }

      /* Only an open connection needs checking */
      if (ConditionChecker.getColumnValue(connectionId, "C5") == 0L) {
         /* Grab the connection table row id of the most recent qos record. */
         Bundle bundle = QosTable.getLatestQosInfo();
         int mostRecentQoSId = bundle.getInt("CID", -1);
         long qosTimestamp = bundle.getLong("CD", -1L);

         if (mostRecentQoSId != connectionId) {
            return ConditionChecker.findConnection(ConditionChecker
                  .getColumnValue(connectionId, "C4")) != TUException.getLongError();
         }
         return ConditionChecker.findConnection(qosTimestamp) != TUException.getLongError();
      }
      return true;
   }


   private static void refreshCpuUsage() {
      SdkGlobals.setCpuUsage(TUException.getIntError());
      if (Build.VERSION.SDK_INT > 25) {
         return;
      }

      try {
         SdkGlobals.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
               SdkGlobals.setCpuUsage(PrefsStore.getCpuUsage());
            }
         });
      } catch (Exception e) {
         QuotaLogger
               .error(TAG, "Exception while submitting runnable to executor(CPU1).", e);
      }

   }


   protected static boolean isLocationReady() {
      GoogleLocationService googleLocationService = SdkGlobals.getLocationService();
      if (googleLocationService == null) {
         return false;
      }

      boolean locationCheck = false;

      if (SdkUtilityFunctions.isLocationEnabled(SdkGlobals.getContext())) {
         locationCheck = GoogleLocationService
               .isLocationAvailable();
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
         QuotaLogger.debug(TAG, "Location issue! GPS connected:" + GoogleLocationService.isConnected()
               + "Lat:" + FeatureFlags.getLatitude()
               + " Long:"
               + FeatureFlags.getLongitude());
      }
      return locationCheck;
   }

   /* Restarts the location updates. */
   protected static void refreshLocation() {
      FeatureFlags.startLocationUpdates(ActivityLifecycleTracker.isForeground());
   }

   /* True if the running sdk version is newer than the stored one */
   private static boolean isUpgrade(Context context) {
      return SdkUtilityFunctions.isNewerVersion(SdkConfig.getSdkVersion(),
            SdkUtilityFunctions.getStoredSdkVersion(context, ""));
   }

   private static void registerArchiveReceiver() {
      /* Enable the archive complete receiver */
      if (!archiveReceiverRegistered) {

         IntentFilter filter = new IntentFilter(
               BroadcastKeys.archiveCompleteAction());


         LocalBroadcaster.getInstance(SdkGlobals.getContext()).registerReceiver(archiveCompleteReceiver, filter);
         archiveReceiverRegistered = true;
      }

   }

   private static void registerScreenReceiver() {
      try {
         if (!screenReceiverRegistered) {

            if (Build.VERSION.SDK_INT < 23) {
               IntentFilter filter = new IntentFilter(
                     "android.intent.action.SCREEN_ON");
               SdkGlobals.getContext().registerReceiver(screenOnReceiver, filter,
                     null, TaskExecutor.getHandler());
            } else {
               IntentFilter filter = new IntentFilter(
                     "android.os.action.DEVICE_IDLE_MODE_CHANGED");
               SdkGlobals.getContext().registerReceiver(deviceIdleReceiver, filter,
                     null, TaskExecutor.getHandler());
            }

            screenReceiverRegistered = true;
         }
      } catch (Exception e) {
         QuotaLogger.debug(TAG, "Exception while registering BroadcastReceivers.");
      }
   }

   private static void unregisterScreenReceiver() {
      try {
         if (screenReceiverRegistered) {
            if (Build.VERSION.SDK_INT < 23) {
               SdkGlobals.getContext().unregisterReceiver(screenOnReceiver);
            } else {
               SdkGlobals.getContext().unregisterReceiver(deviceIdleReceiver);
            }

            screenReceiverRegistered = false;
         }
      } catch (Exception e) {
         QuotaLogger.debug(TAG, "Exception while unregistering BroadcastReceivers.");
      }
   }

   private static void unregisterArchiveReceiver() {
      if (archiveReceiverRegistered && archiveCompleteReceiver != null) {

         LocalBroadcaster
               .getInstance(SdkGlobals.getContext())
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
      LocalBroadcaster.getInstance(context).sendBroadcast(complete);
   }

   private static boolean isScreenCheckDue() {
      return System.currentTimeMillis() >= getLastScreenCheckTime()
            + screenCheckInterval;
   }

   private static long getLastScreenCheckTime() {
      return PreferenceStore.getLong(SdkGlobals.getContext(),
            screenCheckTimeKey);
   }

   private static void setLastScreenCheckTime(long timestamp) {
      PreferenceStore.putLong(SdkGlobals.getContext(), screenCheckTimeKey,
            timestamp);
   }


   private static boolean isDowngrade(Context context) {
      /* Previous version stored is greater than the current build */
      return SdkUtilityFunctions.isOlderVersion
            (SdkConfig.getSdkVersion(), SdkUtilityFunctions
                  .getStoredSdkVersion(context, SdkConfig.getSdkVersion()));
   }


   public static boolean handleDataSimChange(Context context,
                                             long eventTime) {
      if (Build.VERSION.SDK_INT >= 21) {
         SimConfig previousConnInfo = SdkPrefs
               .getSubscriptionInfo(context);
         /* Check to see if the stored settings are not default settings */
         if (previousConnInfo.getSubscriptionId() !=
               TUException.getIntError()
               || previousConnInfo.getSimSlot() !=
               TUException.getIntError())
         {
            if (previousConnInfo.getSubscriptionId() ==
                  TUException.getLongError() &&
                  previousConnInfo.getSimSlot() ==
                        TUException.getLongError())
            {
               return false;
            }

            /* Compare the data SIM with what it is currently */
            Bundle currentPhoneIds =
                  DeviceTable.getSimInfo();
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
                        .getSimSlot())
                  || !(currentPhoneIds
                  .getInt
                        ("TD19") ==
                  previousConnInfo
                        .getSubscriptionId())) {
               if (checkDeviceId() &&
                     !DatabaseUtil.isTableEmpty
                           (QosTable.TABLE)) {
                  if (TaskDispatcher.isExportRunning()) {
                     QuotaLogger.info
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
                                 context, SdkUtilityFunctions.toSeconds(eventTime)
                           ), "ARCHIVE_DATABASE_DATA")) {
                        QuotaLogger
                              .debug(TAG, "Adding to " +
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
                        .info(TAG,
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
      String installData =
            updateDeviceData(context, eventTime);

      if (currentDeviceData == null) {
         deviceData = installData;
      } else {
         deviceData = currentDeviceData;
      }

      return !(installData.equals(deviceData));
   }


   static String updateDeviceData(Context context,
                                  long eventTime) {
      String deviceData = PreferenceStore
            .getDeviceData(context);


      if (deviceData != null &&
            DbUtilities.isDatabaseOversized(SdkGlobals.getContext(), "TNData")) {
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


         if (DbUtilities.getDatabaseState(SdkGlobals.getDatabase()) == 1) {
            return installData;

         } else if ((DatabaseUtil.isTableEmpty(
               DeviceTable.TABLE)))
         {
            return installData;
         }
         /* Check to see if we can create archive and qos is ready to be exported */
         else if (checkDeviceId() &&
               !DatabaseUtil.isTableEmpty(QosTable
                     .TABLE)) {
            if (TaskDispatcher.isExportRunning()) {
               QuotaLogger.info(TAG,
                     "Export in progress - skipping archiving");
            } else {
               /* Resumes data collection. */

               resumeDataCollection();

               /* Mark that the archive is pending */
               PreferenceStore.setArchivePending
                     (context, true);

               if (TaskDispatcher.submitIfIdle(new ArchiveTask
                           (context, eventTime),
                     "ARCHIVE_DATABASE_DATA")) {
                  QuotaLogger
                        .debug(TAG, "Adding to Queue: Archive " +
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
            QuotaLogger.info
                  (TAG,
                        "Cannot archive - no QOS - db cleared.");
         }

      }

      return installData;
   }


   static boolean isTimeValid() {
      if (!SdkUtilityFunctions.isSystemTimeValid()) {
         try {
            fullStop(false, false);
         } catch (Exception e) {
            /* Unable to stop the sdk */
            QuotaLogger.error(TAG, "Couldnt stop SDK after" +
                  " failed time validation " + e
                  .getMessage(), e);
         }
         QuotaLogger.warn(TAG, "Could not get valid system time: " +
               System
                     .currentTimeMillis());

         return false;
      }
      return true;

   }

   protected static void startDbRepair(DbErrorType request) {
      if (
            !SdkGlobals.isRepairRunning()) {
         SdkGlobals.setRepairRunning(true);
         try {
            DbAutoRepair.start(SdkGlobals.getContext(), request);
         } catch (Exception e) {
            QuotaLogger.error(TAG, "Exception while attempting to start DBAutoRepair.", e);
         }
      }
   }

   private static void initEncodedData() {
      encodedData = new byte[]{47, -90, -43, 46, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7,
            -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15,
            -27, -20, 0};
      decodeSeed = 34;
   }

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
      return new String(out, 0);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static class ArchiveTask
         implements Runnable {

      long connectionEndTime = 0L;
      Context context = null;

      ArchiveTask(Context context, long eventTime) {
         this.connectionEndTime = eventTime;
         this.context = context;
      }

      @Override
      public void run() {
         try {
            registerArchiveReceiver();
            boolean continueExport =
                  (SdkGlobals.isExporting());

            /* Only archive when no export is running */
            if (!continueExport) {

               /* Pauses data collection. */
               stopDataCollection();

               QuotaLogger
                     .debug(TAG,
                           "About to archive db file");

               if (!DatabaseUtil.isTableEmpty(QosTable
                     .TABLE)) {
                  DatabaseUtil
                        .closeConnection(connectionEndTime);
                  int mostRecentCid = DatabaseUtil
                        .getConnectionIdAt(connectionEndTime);

                  if (mostRecentCid != -1) {
                     QuotaLogger
                           .info(TAG, "Connection END on ARCHIVE.");

                     insertPassiveTest(1000L * connectionEndTime,
                           false,
                           true,
                           EventType.ConnectionEnd, false,
                           mostRecentCid, null
                     );
                  }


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
                           .warn(TAG, "ArchiveExistingDBFile failed");
                  }
               }
               LoggerBase that = Logger.getWriter("TNATLogs");
               if (that != null) {
                  that.flush(
                        true,
                        true);
               }

               if (SdkGlobals.getDatabase() != null) {
                  DbUtilities.clearTables(SdkGlobals.getDatabase(), true);
               }


            }
            Thread.sleep(500L);
            /* Notify that archiving is complete */
            sendArchiveComplete(context, continueExport);
         } catch (Exception e) {
            QuotaLogger
                  .error(TAG, "Exception in Archive runnable.", e);
         }

      }
   }
}
