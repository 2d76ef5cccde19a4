/*
 * Listens for Wi-Fi supplicant, Wi-Fi network and connectivity broadcasts, times each Wi-Fi join,
 * and publishes a snapshot of the current connection as a local broadcast. The join time runs from
 * association or authentication to the start of IP acquisition, and from there to connected. All
 * state is static and shared. The receiver's handlers record start times and phase flags. The
 * CONNECTED, COMPLETED and connectivity paths turn them into two durations, copy those into a
 * MeasurementSnapshot, clear them with resetTimers and hand the snapshot to onNetworkStateChanged.
 * That method compares it under stateLock with the last stored type, connection id and five
 * levels, and dispatches only on a difference. startListening must run before events arrive;
 * stopListening forgets the stored type, id, levels and sample time, so the next event counts as
 * the first.
 */
package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Tracks connectivity changes as well as the time spent connecting to Wi-Fi and obtaining an IP
 * address. These values are put into the ConnectionInfo that is broadcast on a change.
 */

class ConnectivityStateTracker {
    private static final String TAG = "TUConnectivityReceiver";
    private static final Object stateLock = new Object();
    /**
     * Start times are wall-clock milliseconds from System.currentTimeMillis() and hold the unset
     * value between joins; resetTimers clears each of them.
     */
    private static long connectStartMillis = TUException.getUnsetValue();
    private static long authStartMillis = TUException.getUnsetValue();
    private static long ipStartMillis = TUException.getUnsetValue();
    /**
     * authToIpDuration is IP-acquisition start minus authentication start, or minus connect start
     * when no authentication was seen. connectionDuration is connected time minus IP-acquisition
     * start. Both travel with the snapshot through setBytesUp and setBytesDown.
     */
    private static long authToIpDuration = TUException.getUnsetValue();
    private static long connectionDuration = TUException.getUnsetValue();
    /**
     * authenticating and ipAddressObtained keep the first AUTHENTICATING and OBTAINING_IPADDR
     * times from being overwritten by repeated events. connecting and supplicantCompleted decide
     * which path reports connectionDuration, and connected lets a Wi-Fi connectivity event pass
     * without a primary id.
     */
    private static boolean authenticating;
    private static boolean connected;
    private static boolean connecting;
    private static boolean supplicantCompleted;
    private static boolean ipAddressObtained;
    /**
     * Primary id of the last reported Wi-Fi snapshot. Other types store an empty string here, so
     * the next Wi-Fi snapshot compares as a new connection.
     */
    private static String currentConnectionId =
            String.valueOf(TUException.getUnavailableValue());
    /**
     * Passed unchanged to CellInfoUtils.recordCellInfo on every recording; set through
     * startListening or setForceReport.
     */
    private static boolean forceReport = false;
    /**
     * Last five values reported for a mobile-like type, compared all together to suppress repeat
     * broadcasts; a Wi-Fi report resets them to unset.
     */
    private static int lastLevelA = TUException.getUnsetValue();
    private static int lastLevelB = TUException.getUnsetValue();
    private static int lastLevelC = TUException.getUnsetValue();
    private static int lastLevelD = TUException.getUnsetValue();
    private static int lastLevelE = TUException.getUnsetValue();
    /**
     * Timestamp of the last dispatched snapshot, read by getLastSampleTime and overwritten by
     * restoreState.
     */
    private static long lastSampleTime = TUException.getUnsetValue();
    /**
     * UNKNOWN means nothing has been reported since class load or stopListening; several paths
     * then mark both durations unavailable instead of computing them.
     */
    private static NetworkType2 currentNetworkType = NetworkType2.UNKNOWN;
    /**
     * Prevents double registration in startListening and unregistering an unregistered receiver in
     * stopListening.
     */
    private static boolean receiverRegistered = false;
    /**
     * Wi-Fi details copied from the "wifiInfo" extra of any received intent. They are reset to
     * unavailable when a connectivity change reports a non-Wi-Fi type.
     */
    private static String bssid = String.valueOf(TUException.getUnavailableValue());
    private static String ssid = String.valueOf(TUException.getUnavailableValue());
    private static int frequency = TUException.getUnavailableValue();
    /**
     * Handles connectivity changes, Wi-Fi network state changes and Wi-Fi supplicant state changes.
     * They are used to keep track of the network type we are connected to as well as of the Wi-Fi
     * connection events, so that authentication and IP address acquisition times can be recorded.
     */
    private static BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {

                @Override
                public final void onReceive(final Context context, final Intent intent) {
                    // Every exception in the handling is caught and logged below, so a malformed
                    // intent only loses this one event.
                    try {
                        final String action = intent.getAction();

                        // Details are captured only when isWifiInfoRestricted() is false;
                        // otherwise bssid, ssid and frequency keep their previous values.
                        if (!SdkUtilityFunctions.isWifiInfoRestricted()) {
                            if (intent.getExtras() != null) {
                                final Object wifiInfo = intent.getExtras().get("wifiInfo");

                                if (wifiInfo != null) {
                                    final WifiInfo w = (WifiInfo) wifiInfo;
                                    bssid = w.getBSSID();
                                    ssid = w.getSSID();
                                    // WifiInfo.getFrequency() exists from API 21, so older devices
                                    // keep whatever frequency was stored before.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        frequency = w.getFrequency();
                                    }
                                }
                            }
                        }

                        // One timestamp per intent, so every duration derived from this event uses
                        // the same instant.
                        final long currentMillis = System.currentTimeMillis();

                        switch (action) {
                            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                                {
                                    // Both the raw supplicant state and its mapped DetailedState
                                    // are passed on, because handleWifiDetailedState tests
                                    // combinations such as CONNECTING with ASSOCIATED.
                                    final SupplicantState newState =
                                            intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                                    final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(newState);
                                    handleWifiDetailedState(context, state, newState, currentMillis);
                                    break;
                                }
                            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                                {
                                    final NetworkInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                                    // A network-state intent without NetworkInfo is ignored
                                    // entirely.
                                    if (wifiInfo == null) {
                                        break;
                                    }

                                    final android.net.NetworkInfo.State wifiState = wifiInfo.getState();
                                    handleNetworkState(context, wifiState, currentMillis);
                                    break;
                                }
                            case ConnectivityManager.CONNECTIVITY_ACTION:
                                {
                                    // The snapshot is built for the type CellInfoUtils reports
                                    // now, not for the type carried in the intent.
                                    final MeasurementSnapshot ci =
                                            createConnectionInfo(context, currentMillis, CellInfoUtils.getCurrentNetworkType(context));

                                    if (ci.getNetworkType() == NetworkType2.WIFI || ci.getNetworkType() == NetworkType2.WIFI_ROAMING) {
                                        // See if we can report connection duration times now.
                                        if (!ci.getPrimaryId().equals(String.valueOf(TUException.getUnavailableValue())) || connected) {
                                            // connectionDuration is computed here only if no
                                            // earlier path already set it (unset or zero). For
                                            // example, ipStartMillis 1000 and currentMillis 1800
                                            // give 800.
                                            if (connectionDuration == TUException.getUnsetValue() || connectionDuration == 0) {
                                                if (ipStartMillis != TUException.getUnsetValue()) {
                                                    connectionDuration = currentMillis - ipStartMillis;
                                                } else {
                                                    connectionDuration = TUException.getUnsetValue();
                                                }
                                            }

                                            // No previous network type known, the durations are marked unavailable
                                            if (currentNetworkType == NetworkType2.UNKNOWN) {
                                                connectionDuration = TUException.getUnavailableValue();
                                                authToIpDuration = TUException.getUnavailableValue();
                                            }

                                            // The durations are attached before resetTimers clears
                                            // them, so the same join is reported once. resetTimers
                                            // also clears connected, so the next Wi-Fi event
                                            // without an id is dropped again.
                                            ci.setBytesUp(authToIpDuration);
                                            ci.setBytesDown(connectionDuration);
                                            resetTimers();
                                        } else {
                                            return;
                                        }
                                    } else {
                                        // Any non-Wi-Fi type, including a Wi-Fi snapshot that
                                        // createConnectionInfo downgraded to UNKNOWN, clears the
                                        // cached Wi-Fi details.
                                        bssid = String.valueOf(TUException.getUnavailableValue());
                                        ssid = String.valueOf(TUException.getUnavailableValue());
                                        frequency = TUException.getUnavailableValue();
                                    }

                                    final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                                    // The snapshot is forwarded when the intent's NetworkInfo is
                                    // CONNECTED, or for call-service-only, NONE and no-service
                                    // types in any state. Other states, or a missing NetworkInfo,
                                    // produce no dispatch.
                                    if (networkInfo != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED))
                                    {
                                        onNetworkStateChanged(context, ci);
                                    }else if(networkInfo!=null && (ci.getNetworkType()==NetworkType2.CALL_SERVICE_ONLY|| ci.getNetworkType()==NetworkType2.NONE|| ci.getNetworkType()==NetworkType2.CALL_SERVICE_ONLY_ROAMING|| ci.getNetworkType()==NetworkType2.NO_SERVICE))
                                    {
                                        onNetworkStateChanged(context, ci);

                                    }
                                }
                        }
                    } catch (final Exception e) {
                        Logger.log(LogLevel.ERROR.value, TAG, "Error in conn receiver: " + e.getMessage(), e);
                    }
                }
            };

    protected static String getBssid() {
        return bssid;
    }
    protected static String getSsid() {
        return ssid;
    }
    protected static int getFrequency(){return frequency;}
    /**
     * Registration happens once: later calls, even with another forceReport value, do nothing
     * until stopListening runs. Callbacks are delivered on the handler from
     * TaskExecutor.getHandler() rather than the main thread.
     */
    protected static void startListening(final Context context, final boolean forceReport) {
        if (!receiverRegistered) {
            setForceReport(forceReport);
            final IntentFilter networkChange = new IntentFilter();
            networkChange.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            networkChange.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            networkChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Register the connectivity receiver to get notifications when connectivity changes and
            // handle connectivity change when it occurs
            context.registerReceiver(connectivityReceiver, networkChange,null,TaskExecutor.getHandler());
            receiverRegistered = true;
        }
    }

    /**
     * Forgets the reported type, id, levels and sample time so the next event after a restart is
     * treated as the first. The join timers are left as they are.
     */
    protected static void stopListening(final Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver);
            currentNetworkType = NetworkType2.UNKNOWN;
            currentConnectionId = String.valueOf(TUException.getUnavailableValue());
            resetSignalLevels();
            lastSampleTime = TUException.getUnsetValue();
            receiverRegistered = false;
        }
    }

    /**
     * Takes effect on the next recordCellInfo call, because forceReport is read at each recording.
     */
    protected static void setForceReport(final boolean reportImmediately) {
        forceReport = reportImmediately;
    }

    /**
     * Marks all signal levels as not set.
     */
    private static void resetSignalLevels() {
        lastLevelA = TUException.getUnsetValue();
        lastLevelB = TUException.getUnsetValue();
        lastLevelC = TUException.getUnsetValue();
        lastLevelD = TUException.getUnsetValue();
        lastLevelE = TUException.getUnsetValue();
    }

    /**
     * Argument order matches the callers' order: technology, signal strength, signal level, loss
     * rate, quality score.
     */
    private static void setSignalLevels(
            final int levelA, final int levelB, final int levelC, final int levelD, final int levelE) {
        lastLevelA = levelA;
        lastLevelB = levelB;
        lastLevelC = levelC;
        lastLevelD = levelD;
        lastLevelE = levelE;
    }

    /**
     * When the network state is changed, we will handle recording cell information as well as Wi-Fi
     * connection information as well as sending connection changes to the app.
     *
     * @param ci the network state change details
     */
    protected static void onNetworkStateChanged(final Context context, final MeasurementSnapshot ci) {
        // The lock makes the compare-then-update of type, id and levels atomic for all callers,
        // since this method is also reachable outside the receiver.
        synchronized (stateLock) {
            try {
                final NetworkType2 nt = ci.getNetworkType();
                // lastNT is captured before the first-event branch may overwrite
                // currentNetworkType. For example, a first WIFI event sees lastNT UNKNOWN, which
                // differs from WIFI, so the Wi-Fi branch still broadcasts.
                final NetworkType2 lastNT = currentNetworkType;

                // No previous network type known; an unknown type is not reported
                if (lastNT == NetworkType2.UNKNOWN) {
                    currentNetworkType = nt;

                    if (nt == NetworkType2.UNKNOWN) {
                        return;
                    }
                }

                switch (nt) {
                    // Reached only when an earlier type was known. The change to UNKNOWN is always
                    // broadcast, and its levels are stored.
                    case UNKNOWN:
                        {
                            currentNetworkType = nt;
                            currentConnectionId = ci.getPrimaryId();
                            setSignalLevels(ci.getTechnology(), ci.getSignalStrength(), ci.getSignalLevel(), ci.getLossRate(), ci.getQualityScore());
                            broadcastConnection(context, ci);
                            lastSampleTime = ci.getTimestamp();
                            return;
                        }
                    case WIFI:
                    case WIFI_ROAMING:
                        {
                            final String id = ci.getPrimaryId();

                            // A Wi-Fi snapshot is broadcast only on a type change or a new primary
                            // id. WIFI followed by WIFI with the same id returns silently even if
                            // the signal changed.
                            if ((lastNT != nt) || currentConnectionId == null || !currentConnectionId.equals(id)) {
                                currentNetworkType = nt;
                                currentConnectionId = id;
                                // Levels are cleared so a later return to a mobile type broadcasts
                                // even if its values equal the old ones.
                                resetSignalLevels();

                                broadcastConnection(context, ci);
                                lastSampleTime = ci.getTimestamp();
                                // Wi-Fi snapshots are recorded with the flag true; mobile ones
                                // below pass false.
                                CellInfoUtils.recordCellInfo(context,ci, true, forceReport, lastSampleTime);
                            }

                            return;
                        }
                    case MOBILE:
                    case MOBILE_ROAMING:
                    case NO_SERVICE:
                    case CALL_SERVICE_ONLY:
                    case CALL_SERVICE_ONLY_ROAMING:
                        {
                            final int levelA = ci.getTechnology();
                            final int levelB = ci.getSignalStrength();
                            final int levelC = ci.getSignalLevel();
                            final int levelD = ci.getLossRate();
                            final int levelE = ci.getQualityScore();

                            // A mobile-like type is suppressed only when the type and all five
                            // levels match. One changed level, such as signal strength going from
                            // -95 to -97, triggers a broadcast.
                            if (lastNT == nt
                                    && lastLevelB == levelB
                                    && lastLevelA == levelA
                                    && lastLevelC == levelC
                                    && lastLevelD == levelD
                                    && lastLevelE == levelE) {
                                return;
                            }

                            currentNetworkType = nt;
                            setSignalLevels(levelA, levelB, levelC, levelD, levelE);
                            // An empty id guarantees that the next Wi-Fi snapshot differs from
                            // this one.
                            currentConnectionId = "";
                            broadcastConnection(context, ci);
                            lastSampleTime = ci.getTimestamp();

                            // Only MOBILE and MOBILE_ROAMING are recorded; no-service and
                            // call-service-only changes are broadcast but not recorded.
                            if (nt == NetworkType2.MOBILE || nt == NetworkType2.MOBILE_ROAMING) {
                                CellInfoUtils.recordCellInfo(context, ci, false, forceReport, lastSampleTime);
                            }

                            return;
                        }
                    default:
                        {
                            // Remaining types, such as NONE, are broadcast only when the type
                            // changes, and the stored levels are left untouched.
                            if ((lastNT == nt)) {
                                return;
                            }

                            currentNetworkType = nt;
                            currentConnectionId = "";
                            broadcastConnection(context, ci);
                            lastSampleTime = ci.getTimestamp();
                            return;
                        }
                }
            } catch (final Exception ex) {
                Logger.log(LogLevel.ERROR.value, TAG, "Error in conn receiver: check conn state: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Turns supplicant transitions into join timings. It resets on a new association or a
     * disconnect, starts the connect timer on CONNECTING with ASSOCIATED, and keeps the first
     * authentication and IP-acquisition times. On COMPLETED it may compute connectionDuration and
     * report.
     */
    private static void handleWifiDetailedState(final Context context, final NetworkInfo.DetailedState state, final SupplicantState newState, final long currentMillis) {
        // Resets at association and disconnect stop start times left by an aborted attempt from
        // leaking into the next join.
        if (state == NetworkInfo.DetailedState.CONNECTING
                && newState == SupplicantState.ASSOCIATING) {
            resetTimers();
        }

        if (state == NetworkInfo.DetailedState.DISCONNECTED
                && newState == SupplicantState.DISCONNECTED) {
            resetTimers();
        }

        if (state == NetworkInfo.DetailedState.CONNECTING
                && newState == SupplicantState.ASSOCIATED) {
            // Store the time when Wi-Fi tries to connect
            resetTimers();
            connectStartMillis = currentMillis;
            authenticating = false;
            Logger.log(LogLevel.DEBUG.priority, TAG, "CONNECTING: " + String.valueOf(currentMillis), null);
        } else if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
            // Store the time when Wi-Fi tries to authenticate
            if (!authenticating) {
                authStartMillis = currentMillis;
                authenticating = true;
                Logger.log(LogLevel.DEBUG.priority, TAG, "AUTHENTICATING: " + String.valueOf(currentMillis), null);
            }
        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            authenticating = false;

            if (!ipAddressObtained) {
                ipAddressObtained = true;

                // Store the time when Wi-Fi tries to acquire an IP Address
                ipStartMillis = currentMillis;
                Logger.log(LogLevel.DEBUG.priority, TAG, "OBTAINING IP ADDRESS: " + String.valueOf(currentMillis), null);

                // Calculate the time from authentication (or connection) start
                // until IP address acquisition started
                if (authStartMillis != TUException.getUnsetValue()) {
                    // Example: authentication at 5000 and IP acquisition at 5300 give 300. With no
                    // authentication seen but a connect at 4800, the result is 500.
                    authToIpDuration = ipStartMillis - authStartMillis;
                } else {
                    if (connectStartMillis != TUException.getUnsetValue()) {
                        authToIpDuration = ipStartMillis - connectStartMillis;
                    } else {
                        authToIpDuration = TUException.getUnsetValue();
                    }
                }
            }
        }

        // COMPLETED reports only while no NetworkInfo CONNECTING has been seen. Once connecting is
        // set, the CONNECTED path in handleNetworkState reports instead.
        if (newState == SupplicantState.COMPLETED) {
            Logger.log(LogLevel.DEBUG.priority, TAG, "SupplicantState.COMPLETED: " + String.valueOf(currentMillis), null);
            supplicantCompleted = true;

            // Calculate the time it took to get the connection up
            // after IP address acquisition started
            if (!connecting) {
                if (currentNetworkType == NetworkType2.UNKNOWN) {
                    connectionDuration = TUException.getUnavailableValue();
                    authToIpDuration = TUException.getUnavailableValue();
                } else {
                    if (ipStartMillis != TUException.getUnsetValue()) {
                        connectionDuration = currentMillis - ipStartMillis;
                    } else {
                        connectionDuration = TUException.getUnsetValue();
                    }
                }

                final NetworkType2 netType =
                        CellInfoUtils.getCurrentNetworkType(context);

                // A report is sent only if the current type is Wi-Fi; the snapshot builder queries
                // the type a second time.
                if (netType == NetworkType2.WIFI
                        || netType == NetworkType2.WIFI_ROAMING) {
                    final MeasurementSnapshot ci =
                            createConnectionInfo(context, currentMillis, CellInfoUtils.getCurrentNetworkType(context));
                    ci.setBytesUp(authToIpDuration);
                    ci.setBytesDown(connectionDuration);
                    // resetTimers runs before dispatch and clears supplicantCompleted. A later
                    // CONNECTED without connecting set therefore falls into the branch that clears
                    // the flags and reports nothing.
                    resetTimers();
                    onNetworkStateChanged(context, ci);
                }
            }
        }
    }

    /**
     * Tracks the Wi-Fi NetworkInfo state: disconnects mark connectionDuration unavailable,
     * CONNECTING sets the connecting flag, and CONNECTED reports the join if a connection attempt
     * or a completed supplicant state came first.
     */
    private static void handleNetworkState(final Context context, final NetworkInfo.State newState, final long currentMillis) {
        if (newState == NetworkInfo.State.DISCONNECTING
                || newState == NetworkInfo.State.DISCONNECTED) {
            // Lost a connection
            Logger.log(LogLevel.DEBUG.priority, TAG, "NetworkInfo.State.CONNECTING: ", null);
            // The start timers are kept; only a supplicant reset or a report clears them.
            connected = false;
            connecting = false;
            connectionDuration = TUException.getUnavailableValue();
        }

        if (newState == NetworkInfo.State.CONNECTING) {
            // Attempting to connect
            Logger.log(LogLevel.DEBUG.priority, TAG, "NetworkInfo.State.CONNECTING: ", null);
            // Setting connecting here suppresses reporting on a later supplicant COMPLETED.
            if (!connecting) {
                connecting = true;
            }
        }

        if (newState == NetworkInfo.State.CONNECTED) {
            // We connected to a network
            Logger.log(LogLevel.DEBUG.priority, TAG, "NetworkInfo.State.CONNECTED: ", null);

            // Only handled after a connection attempt or a completed supplicant state
            if (connecting || supplicantCompleted) {
                // connected stays true only for a non-Wi-Fi type; the Wi-Fi branch below clears it
                // again through resetTimers.
                connected = true;

                // We connected, calculate the time it took to get the connection
                // up after IP address acquisition started
                if (currentNetworkType == NetworkType2.UNKNOWN) {
                    connectionDuration = TUException.getUnavailableValue();
                    authToIpDuration = TUException.getUnavailableValue();
                } else {
                    if (ipStartMillis != TUException.getUnsetValue()) {
                        // Example: IP acquisition started at 2000 and CONNECTED arrives at 2650,
                        // giving 650.
                        connectionDuration = currentMillis - ipStartMillis;
                    } else {
                        connectionDuration = TUException.getUnsetValue();
                    }
                }

                final NetworkType2 netType =
                        CellInfoUtils.getCurrentNetworkType(context);

                if (netType == NetworkType2.WIFI || netType == NetworkType2.WIFI_ROAMING) {
                    final MeasurementSnapshot ci =
                            createConnectionInfo(context, currentMillis, netType);
                    ci.setBytesUp(authToIpDuration);
                    ci.setBytesDown(connectionDuration);
                    resetTimers();
                    onNetworkStateChanged(context, ci);
                }
            } else {
                // A CONNECTED state with no prior attempt or completion is not timed; both flags
                // are cleared.
                connected = false;
                connecting = false;
            }
        }
    }

    /** Clear all the timers used for calculating connectivity times */
    private static void resetTimers() {
        // Every phase flag is cleared as well, so each report or reset leaves the next join
        // starting from nothing.
        connectStartMillis = TUException.getUnsetValue();
        authStartMillis = TUException.getUnsetValue();
        authToIpDuration = TUException.getUnsetValue();
        ipStartMillis = TUException.getUnsetValue();
        connectionDuration = TUException.getUnsetValue();
        authenticating = false;
        connected = false;
        connecting = false;
        supplicantCompleted = false;
        ipAddressObtained = false;
    }

    /**
     * Sends a local broadcast with the connection details.
     *
     * @param connectionInfo the connection info bean
     */
    static void broadcastConnection(final Context context, final MeasurementSnapshot connectionInfo) {
        // The intent goes through LocalBroadcaster, not a system-wide broadcast.
        final Intent intent = buildConnectionIntent(connectionInfo);
        LocalBroadcaster.getInstance(context).dispatch(intent);
    }

    /**
     * This formats the connection information.
     *
     * @param connectionInfo the connection info bean
     * @return the formatted connection information intent
     */
    private static Intent buildConnectionIntent(
            final MeasurementSnapshot connectionInfo) {

        final Intent intent = new Intent();
        // Each extra reads the snapshot getter as written. The connectivity-time key carries
        // getBytesUp, which callers fill with authToIpDuration, and the DHCP-response key carries
        // getBytesDown, which holds connectionDuration.
        intent.setAction(TelemetryKeys.getConnectivityChangeKey());

        intent.putExtra(
                TelemetryKeys.getConnectivityTypeKey(),
                connectionInfo.getNetworkType().getRepresentation());
        intent.putExtra(TelemetryKeys.getConnectivityTimeKey(), connectionInfo.getBytesUp());
        intent.putExtra(TelemetryKeys.getAuthenticationTimeKey(), connectionInfo.getCount());
        intent.putExtra(TelemetryKeys.getBssidKey(), connectionInfo.getPrimaryId());
        intent.putExtra(TelemetryKeys.getCidKey(), connectionInfo.getSignalStrength());
        intent.putExtra(TelemetryKeys.getDhcpResponseTimeKey(), connectionInfo.getBytesDown());
        intent.putExtra(TelemetryKeys.getLacKey(), connectionInfo.getSignalLevel());
        intent.putExtra(TelemetryKeys.getMncKey(), connectionInfo.getJitter());
        intent.putExtra(TelemetryKeys.getMccKey(), connectionInfo.getLatency());
        intent.putExtra(TelemetryKeys.getMobileChannelKey(), connectionInfo.getDuration());
        intent.putExtra(TelemetryKeys.getPciKey(), connectionInfo.getLossRate());
        intent.putExtra(TelemetryKeys.getBandKey(), connectionInfo.getLabel());
        intent.putExtra(TelemetryKeys.getSsidKey(), connectionInfo.getSecondaryId());
        intent.putExtra(TelemetryKeys.getTechKey(), connectionInfo.getTechnology());
        intent.putExtra(TelemetryKeys.getTimezoneKey(), connectionInfo.getSessionId());
        intent.putExtra(TelemetryKeys.getWifiFreqKey(), connectionInfo.getErrorCount());
        intent.putExtra(TelemetryKeys.getBsicKey(), connectionInfo.getTimestamp());
        intent.putExtra(TelemetryKeys.getPscKey(), connectionInfo.getQualityScore());
        intent.putExtra(TelemetryKeys.getServiceProviderKey(), connectionInfo.getPacketCount());
        return intent;
    }
    /**
     * The parameter order (levelB, levelC, levelA, levelD, levelE) differs from setSignalLevels,
     * so callers must follow this signature. The join timers are cleared as part of the restore.
     */
    protected static void restoreState(
            final long ts,
            final int levelB,
            final int levelC,
            final int levelA,
            final int levelD,
            final int levelE,
            final String connId,
            final NetworkType2 type) {
        lastSampleTime = ts;
        setSignalLevels(levelA, levelB, levelC, levelD, levelE);
        currentConnectionId = connId;
        currentNetworkType = type;
        resetTimers();
    }

    protected static long getLastSampleTime() {
        return lastSampleTime;
    }

    protected static MeasurementSnapshot createConnectionInfo(
            final Context context, final long ts, final NetworkType2 type) {
        // The SDK manager is refreshed before every snapshot is built.
        SdkPrefs.getSdkManager(context).refresh();
        MeasurementSnapshot ci = null;
        if (type == NetworkType2.WIFI || type == NetworkType2.WIFI_ROAMING) {
            ci = MeasurementBase.wrapTracked(context, ts, type);

            // A Wi-Fi snapshot with both ids unavailable becomes a basic UNKNOWN snapshot, which
            // then follows the UNKNOWN paths in the receiver and in onNetworkStateChanged.
            if (ci.getSecondaryId()
                    .equals(String.valueOf(TUException.getUnavailableValue()))
                    && ci.getPrimaryId()
                    .equals(String.valueOf(TUException.getUnavailableValue()))) {
                ci = MeasurementBase.wrapBasic(ts, NetworkType2.UNKNOWN);
            }
        } else if (type == NetworkType2.MOBILE
                || type == NetworkType2.CALL_SERVICE_ONLY
                || type == NetworkType2.MOBILE_ROAMING
                || type == NetworkType2.CALL_SERVICE_ONLY_ROAMING
                || type == NetworkType2.NO_SERVICE)
        {
            // Mobile, call-service-only and no-service types get the detailed builder; NONE and
            // other types get the basic one.
            ci = MeasurementBase.wrapDetailed(context, ts, type);
        } else {
            ci = MeasurementBase.wrapBasic(ts, type);
        }
        return ci;
    }
}
