package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * This class holds cell connection data to pass between data retrieval and storage.
 *
 */
class CellConnectionInfo extends MeasurementBase {

  private static final String TAG = "TUConnection_Cell_Info";
  /**
   * Every metric starts as the unset value. An early return or a caught exception leaves the
   * fields in that state, not as zero.
   */
  private int technology = TUException.getUnsetValue();
  private String networkOperator = "";
  private int cellId = TUException.getUnsetValue();

  private int lac = TUException.getUnsetValue();
  private int rssi = TUException.getUnsetValue();
  private int ber = TUException.getUnsetValue();
  private int psc = TUException.getUnsetValue();
  private int cellSignal = TUException.getUnsetValue();
  private int ecNo = TUException.getUnsetValue();
  private int rscp = TUException.getUnsetValue();
  private int ecio = TUException.getUnsetValue();
  private int[] cellValues = new int[]{TUException.getUnsetValue(), TUException.getUnsetValue()};

  /**
   * Instantiate an instance of CellConnectionInfo.
   *
   * @param context the context from which the call is made
   */
  @SuppressLint("MissingPermission")
  CellConnectionInfo(final Context context, final long inputTimestamp,
      final NetworkType2 inputType) {
    super(inputTimestamp, inputType);
    TelephonyManager telManager = (TelephonyManager) context.
        getSystemService(Context.TELEPHONY_SERVICE);
    // Without a TelephonyManager the object keeps only the base-class data and the unset metrics.
    if (telManager == null) {
      return;
    }
    try {
      List<CellInfo> tempCellInfoList = null;
      final boolean coarseLocationGranted = SdkUtilityFunctions.isLocationPermissionGranted(context);
      // getAllCellInfo is only asked for with location permission. Otherwise the list stays null
      // and is passed on as null.
      if (coarseLocationGranted) {
        try {
          tempCellInfoList = telManager.getAllCellInfo();
        } catch (final Exception e) {
          QuotaLogger.logAtLevel(LogLevel.INFO.priority, TAG,
              "TelephonyManager.getAllCellInfo() threw exception: ",
              e);
        }
      }
      int networkType;
      TimeoutConfig cellMetricTuple;
      if (SdkPrefs.hasMultipleSdks(context)) {
        // API 28 and above query a TelephonyManager bound to the configured subscription. Older
        // levels read the SIM-specific values through SimConfig instead.
        if(Build.VERSION.SDK_INT > 27){
          int subId = SdkPrefs.getSdkManager(context).getDefaultDataSubscriptionId();
          TelephonyManager telephonyManager = telManager.createForSubscriptionId(subId);
          // If no subscription-bound manager is returned, construction stops and the metrics stay
          // unset.
          if (telephonyManager == null) {
            return;
          }
          networkType = telephonyManager.getNetworkType();
          networkOperator = CellInfoUtils.getNetworkOperator(telephonyManager);
          cellValues =
              CellInfoUtils.getCellValues(telephonyManager, coarseLocationGranted,
                  CellInfoUtils.toNetworkType(networkType), false, null);
          cellMetricTuple = CellInfoUtils.buildCellMetrics(tempCellInfoList, telephonyManager,
              coarseLocationGranted, cellValues[0], cellValues[1],
              CellInfoUtils.toNetworkType(networkType), false);
        } else {
          final SimConfig simConfig = SdkPrefs.getSdkConfig(context);
          networkOperator = CellInfoUtils.getNetworkOperatorWithSim(context, telManager, simConfig);
          // With cell collection off, an empty tuple and type 0 are used. Only the operator is
          // filled in.
          if(SdkPrefs.getSdkManager(context).isSubscriptionSupported()){
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE));
            if(connectivityManager == null){
              return;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The active network's subtype is preferred. A missing network or subtype 0 falls back
            // to the SIM's network type.
            if(networkInfo != null){
              networkType = networkInfo.getSubtype();
            } else {
              networkType = 0;
            }
            if(networkType == 0){
              networkType = CellInfoUtils.getNetworkTypeFromSim(telManager, simConfig);
            }
            cellValues = CellInfoUtils.getCellValues(telManager, coarseLocationGranted,
                CellInfoUtils.toNetworkType(networkType), true, simConfig);
            cellMetricTuple = CellInfoUtils.buildCellMetrics(tempCellInfoList, telManager,
                coarseLocationGranted, cellValues[0], cellValues[1],
                CellInfoUtils.toNetworkType(networkType), true);
          } else {
            cellMetricTuple = new TimeoutConfig();
            networkType = 0;
          }
        }
      } else {
        networkOperator = CellInfoUtils.getNetworkOperator(telManager);
        networkType = telManager.getNetworkType();
        cellValues = CellInfoUtils.getCellValues(telManager, coarseLocationGranted,
            CellInfoUtils.toNetworkType(networkType), false, null);
        cellMetricTuple = CellInfoUtils.buildCellMetrics(tempCellInfoList, telManager,
            coarseLocationGranted, cellValues[0], cellValues[1],
            CellInfoUtils.toNetworkType(networkType), false);
      }
      // The tuple getter names do not match the fields. This fixed pairing decides which value
      // lands in which field, so keep it when editing either side.
      cellId = cellMetricTuple.getPacketCount();
      lac = cellMetricTuple.getPacketSize();
      psc = cellMetricTuple.getTestDelay();
      ecio = cellMetricTuple.getBufferSize();
      rscp = cellMetricTuple.getLimit();
      cellSignal = cellMetricTuple.getInterval();
      ecNo = cellMetricTuple.getDownloadSize();
      rssi = cellMetricTuple.getUploadSize();
      ber = cellMetricTuple.getRetryCount();
      // The stored network type is the tuple's flags combined with the representation of the
      // derived type, not the raw platform code.
      technology = CellInfoUtils.combineFlags(cellMetricTuple.getFlags(), CellInfoUtils
          .toNetworkType(networkType).getCode());
    } catch (final Exception e) {
      // Any failure keeps whatever was assigned so far and leaves the rest unset.
      Logger.log(LogLevel.WARNING.priority, TAG,
          "Could not retrieve cell info when creating TUCell_Connection_Info object",
          e);
    }
  }


  /**
   * Gets the network type that is being used for connectivity.
   *
   * @return the network type that is being used for connectivity
   */
  int getTechnology() {
    return technology;
  }

  /**
   * Gets the MNC or operator.
   *
   * @return the MNC or operator
   */
  String getNetworkOperator() {
    return networkOperator;
  }

  /**
   * Gets the cell id reported.
   *
   * @return the cell id reported
   */
  int getCellId() {
    return cellId;
  }

  /**
   * Gets the local area code reported.
   *
   * @return the local area code reported
   */
  int getLac() {
    return lac;
  }

  /**
   * Gets the RSSI, or signal strength.
   *
   * @return the RSSI, or signal strength
   */
  int getRssi() {
    return rssi;
  }

  /**
   * Gets the bit error rate.
   *
   * @return the bit error rate
   */
  int getBer() {
    return ber;
  }

  /**
   * Gets the primary scrambling code.
   *
   * @return the primary scrambling code
   */
  int getPsc() {
    return psc;
  }

  /**
   * Gets reported cell signal strength.
   *
   * @return reported cell signal strength
   */
  int getCellSignal() {
    return cellSignal;
  }

  /**
   * Gets measured EcNo.
   *
   * @return the measured EcNo
   */
  int getEcNo() {
    return ecNo;
  }

  /**
   * Gets measured RSCP.
   *
   * @return the measured RSCP
   */
  public int getRscp() {
    return rscp;
  }

  /**
   * Gets measured ECIO.
   *
   * @return the measured ECIO
   */
  public int getEcio() {
    return ecio;
  }

}
