package com.pritavex.sdk.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/** Reads the device's connection class, Wi-Fi link and serving cell for the measurements. */
@SuppressLint("MissingPermission")
class CellInfoUtils {
    private static final String NONE = String.valueOf(TUException.getIntError());

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Connection class of the active network; NONE without a connected one. */
    static NetworkType2 getNetworkType(Context context) {
        try {
            NetworkInfo info = activeNetwork(context);
            if (info == null || !info.isConnected()) {
                return NetworkType2.NONE;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return info.isRoaming() ? NetworkType2.WIFI_ROAMING : NetworkType2.WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return info.isRoaming() ? NetworkType2.MOBILE_ROAMING : NetworkType2.MOBILE;
                default:
                    return NetworkType2.UNKNOWN;
            }
        } catch (Exception e) {
            return NetworkType2.UNKNOWN;
        }
    }

    static NetworkType2 getCurrentNetworkType(Context context) {
        return getNetworkType(context);
    }

    static boolean isMobileNetwork(Context context) {
        NetworkType2 type = getNetworkType(context);
        return type == NetworkType2.MOBILE || type == NetworkType2.MOBILE_ROAMING;
    }

    static boolean isOnMobile(Context context) {
        return isMobileNetwork(context);
    }

    static boolean isOnWifi(Context context) {
        NetworkType2 type = getNetworkType(context);
        return type == NetworkType2.WIFI || type == NetworkType2.WIFI_ROAMING;
    }

    static boolean isWifiConnected(Context context) {
        return isOnWifi(context);
    }

    static boolean isWifiAvailable(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    static boolean isCellAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Wi-Fi details can be read (the app holds ACCESS_WIFI_STATE). */
    static boolean isSupported(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** BSSID of the Wi-Fi link, or the error value as text. */
    static String getBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null || bssid.equals("02:00:00:00:00:00") ? NONE : bssid;
    }

    /** SSID of the Wi-Fi link without quotes, or the error value as text. */
    static String getSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return NONE;
        }
        return ssid.replace("\"", "");
    }

    /** True when the live cell (and link) still matches the recorded connection values. */
    static boolean isSameCell(Context context, String cid, String lac, String tech, String pci,
                              String psc, String bssid) {
        MeasurementSnapshot now = ConnectivityStateTracker.createConnectionInfo(context,
                System.currentTimeMillis(), getNetworkType(context));
        return String.valueOf(now.getSignalStrength()).equals(cid)
                && String.valueOf(now.getSignalLevel()).equals(lac)
                && String.valueOf(now.getTechnology()).equals(tech)
                && String.valueOf(now.getLossRate()).equals(pci)
                && String.valueOf(now.getQualityScore()).equals(psc)
                && String.valueOf(now.getPrimaryId()).equals(bssid);
    }

    /** Phone type (GSM, CDMA, SIP or none). */
    static int getRadioMode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? TUException.getIntError() : tm.getPhoneType();
    }

    /** Mobile data state and data activity. */
    static int[] getCellularStates(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return new int[]{TUException.getIntError(), TUException.getIntError()};
        }
        return new int[]{tm.getDataState(), tm.getDataActivity()};
    }

    /** Estimated down- and uplink bandwidth (kbps) of the active network. */
    static int[] getBandwidthStates(Context context) {
        int[] result = {TUException.getIntError(), TUException.getIntError()};
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                result[0] = caps.getLinkDownstreamBandwidthKbps();
                result[1] = caps.getLinkUpstreamBandwidthKbps();
            }
        } catch (Exception e) {
            // stays at the error values
        }
        return result;
    }

    /**
     * Radio values of the serving LTE cell for a test record, under the TelemetryKeys keys; the
     * last recorded connection values stand in where the cell cannot be read.
     */
    static Bundle buildCellBundle(Context context, NetworkType2 type, int lastCell, long lastConnTime,
                                  int lastSignal, int lastService, int lastData, String lastNetworkInfo) {
        int err = TUException.getIntError();
        Bundle b = new Bundle();
        b.putInt(TelemetryKeys.getRsrpKey(), err);
        b.putInt(TelemetryKeys.getRsrqKey(), err);
        b.putInt(TelemetryKeys.getRssnrKey(), err);
        b.putInt(TelemetryKeys.getCqiKey(), err);
        b.putInt(TelemetryKeys.getTimingAdvanceKey(), err);
        b.putInt(TelemetryKeys.earfcnKey(), err);
        b.putInt(TelemetryKeys.getPciKey(), err);
        b.putInt(TelemetryKeys.tacKey(), err);
        b.putInt(TelemetryKeys.ciKey(), lastCell);
        b.putInt(TelemetryKeys.getBandKey(), err);
        b.putInt(TelemetryKeys.bandwidthKey(), err);
        b.putInt(TelemetryKeys.getSigLevelKey(), lastSignal);
        b.putString(TelemetryKeys.cellIdentityKey(), lastNetworkInfo == null ? NONE : lastNetworkInfo);
        if (type != NetworkType2.MOBILE && type != NetworkType2.MOBILE_ROAMING) {
            return b;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cells = SdkUtilityFunctions.isLocationPermissionGranted(context)
                    ? tm.getAllCellInfo() : null;
            if (cells == null) {
                return b;
            }
            for (CellInfo cell : cells) {
                if (cell.isRegistered() && cell instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                    CellSignalStrengthLte s = ((CellInfoLte) cell).getCellSignalStrength();
                    b.putInt(TelemetryKeys.getRsrpKey(), s.getRsrp());
                    b.putInt(TelemetryKeys.getRsrqKey(), s.getRsrq());
                    b.putInt(TelemetryKeys.getRssnrKey(), s.getRssnr());
                    b.putInt(TelemetryKeys.getCqiKey(), s.getCqi());
                    b.putInt(TelemetryKeys.getTimingAdvanceKey(), s.getTimingAdvance());
                    b.putInt(TelemetryKeys.getSigLevelKey(), s.getLevel());
                    b.putInt(TelemetryKeys.earfcnKey(), id.getEarfcn());
                    b.putInt(TelemetryKeys.getPciKey(), id.getPci());
                    b.putInt(TelemetryKeys.tacKey(), id.getTac());
                    b.putInt(TelemetryKeys.ciKey(), id.getCi());
                    b.putInt(TelemetryKeys.bandwidthKey(), id.getBandwidth());
                    b.putString(TelemetryKeys.cellIdentityKey(), id.getMccString() + id.getMncString()
                            + "-" + id.getTac() + "-" + id.getCi());
                    break;
                }
            }
        } catch (Exception e) {
            // the stand-in values stay
        }
        return b;
    }

    /** Keeps the cell values of a recorded connection and, on Wi-Fi, asks for a scan. */
    static void recordCellInfo(Context context, MeasurementSnapshot snapshot, boolean wifi,
                               boolean force, long lastSample) {
        if (!force && snapshot.getTimestamp() < lastSample) {
            return;
        }
        SdkGlobals.setCellMetricA(snapshot.getSignalStrength());
        SdkGlobals.setCellMetricB(snapshot.getSignalLevel());
        SdkGlobals.setNetworkOperator(snapshot.getLabel());
        if (wifi && SdkGlobals.getProbe() != null && SdkGlobals.getProbe().wifiScanEnabled) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wm.startScan();
            }
        }
    }

    static String getNetworkOperator(TelephonyManager tm) {
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    private static TelephonyManager forSim(TelephonyManager tm, SimConfig sim) {
        if (sim != null && Build.VERSION.SDK_INT >= 24 && sim.getSubscriptionId() >= 0
                && sim.getSubscriptionId() != TUException.getIntError()) {
            return tm.createForSubscriptionId(sim.getSubscriptionId());
        }
        return tm;
    }

    static String getNetworkOperatorWithSim(Context context, TelephonyManager tm, SimConfig sim) {
        return tm == null ? "" : getNetworkOperator(forSim(tm, sim));
    }

    static int getNetworkTypeFromSim(TelephonyManager tm, SimConfig sim) {
        return tm == null ? 0 : forSim(tm, sim).getNetworkType();
    }

    /** Ec/No (LTE: RSRQ) and signal strength (dBm) of the serving cell. */
    static int[] getCellValues(TelephonyManager tm, boolean locationGranted, NetworkType type,
                               boolean useSim, SimConfig sim) {
        int[] values = {TUException.getIntError(), TUException.getIntError()};
        try {
            SignalStrength ss = (useSim ? forSim(tm, sim) : tm).getSignalStrength();
            if (ss != null) {
                for (CellSignalStrength s : ss.getCellSignalStrengths()) {
                    values[1] = s.getDbm();
                    if (s instanceof CellSignalStrengthLte) {
                        values[0] = ((CellSignalStrengthLte) s).getRsrq();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // stays at the error values
        }
        return values;
    }

    /** Identity and signal of the registered cell packed into the measurement tuple. */
    static TimeoutConfig buildCellMetrics(List<CellInfo> cells, TelephonyManager tm, boolean locationGranted,
                                          int ecNo, int rssi, NetworkType type, boolean useSim) {
        TimeoutConfig metrics = new TimeoutConfig(ecNo, rssi);
        if (!locationGranted || cells == null) {
            return metrics;
        }
        for (CellInfo cell : cells) {
            if (!cell.isRegistered()) {
                continue;
            }
            if (cell instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cell;
                metrics.setPacketCount(lte.getCellIdentity().getCi());
                metrics.setPacketSize(lte.getCellIdentity().getTac());
                metrics.setTestDelay(lte.getCellIdentity().getPci());
                metrics.setInterval(lte.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoWcdma) {
                CellInfoWcdma w = (CellInfoWcdma) cell;
                metrics.setPacketCount(w.getCellIdentity().getCid());
                metrics.setPacketSize(w.getCellIdentity().getLac());
                metrics.setTestDelay(w.getCellIdentity().getPsc());
                metrics.setInterval(w.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoGsm) {
                CellInfoGsm g = (CellInfoGsm) cell;
                metrics.setPacketCount(g.getCellIdentity().getCid());
                metrics.setPacketSize(g.getCellIdentity().getLac());
                metrics.setInterval(g.getCellSignalStrength().getDbm());
            }
            metrics.setFlags(1);
            break;
        }
        return metrics;
    }

    /** The tuple's flags in the high half, the technology code in the low half. */
    static int combineFlags(int flags, int typeCode) {
        return (flags << 16) | (typeCode & 0xFFFF);
    }

    /** Technology of a TelephonyManager network type. */
    static NetworkType toNetworkType(int telephonyType) {
        NetworkType type = NetworkType.fromCode(telephonyType);
        return type == null ? NetworkType.UNKNOWN : type;
    }

    static int[] getMccMnc(Context context, TelephonyManager tm) {
        String operator = getNetworkOperator(tm);
        try {
            if (operator.length() > 3) {
                return new int[]{Integer.parseInt(operator.substring(0, 3)), Integer.parseInt(operator.substring(3))};
            }
        } catch (NumberFormatException e) {
            // falls through to the error values
        }
        return new int[]{TUException.getErrorValue(), TUException.getErrorValue()};
    }

    static String getCarrierName(TelephonyManager tm) {
        CharSequence name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name.toString();
    }
}
