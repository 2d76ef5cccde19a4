/*
 * Tracks telephony state for the SDK. Callbacks store the latest signal strength with its time,
 * the service state and, on newer API levels, the duplex mode in static fields that any caller can
 * read. Cell-location and network-type changes outside Wi-Fi become a MeasurementSnapshot passed
 * to ConnectivityStateTracker. init must set the shared TelephonyManager before start can
 * register. The listening flag lets the first cell-location callback after start pass unreported,
 * and service-state changes are reported only after that.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

class TelephonyStateListener extends PhoneStateListener {

    private static final String TAG                   = "TU_PhoneStateListener";

    private static SignalStrength signalStrength        = null;
    /**
     * Both hold the unset value until the first service-state callback, and duplexMode stays unset
     * below API 28.
     */
    private static int            serviceState          = TUException.getUnsetValue();
    private static int            duplexMode            = TUException.getUnsetValue();
    private static long           signalStrengthTime    = 0L;

    private static TelephonyManager telephonyManager = null;

    private Context context = null;
    /**
     * True until the first cell-location callback clears it; onServiceStateChanged reports nothing
     * while it is true.
     */
    private boolean listening = true;

    protected TelephonyStateListener() {  }

    private static void setTelephonyManager (final TelephonyManager tm) {
        telephonyManager = tm;
    }


    protected static void init (final Context c) {
        // Only the first call sets the manager, so later contexts passed here are ignored.
        if (telephonyManager == null) {
            setTelephonyManager ((TelephonyManager) c.getSystemService (Context.TELEPHONY_SERVICE));
        }
    }


    /**
     * Called when the serving cell changes. Unless connected over Wi-Fi, a new connection
     * snapshot is created and reported. The first callback after starting the listener is ignored.
     * @param location Location of Cell Tower
     */
    @Override
    public void onCellLocationChanged (final CellLocation location) {
        // Registration delivers an initial cell-location callback, and this guard consumes it.
        // With a null context every call returns here, because the flag is cleared but the context
        // check still fails.
        if (context == null || listening) {
            listening = false;
            if (context == null) {
                Logger.log (LogLevel.WARNING.priority, TAG, "Context is null in TU_PhoneStateListener", null);
            }
            return;
        }
        final NetworkType2 networkConnection = CellInfoUtils.getNetworkType (context);
        // Wi-Fi and Wi-Fi roaming produce no snapshot, since a serving-cell change matters only on
        // a cellular connection.
        if (networkConnection != NetworkType2.WIFI && networkConnection != NetworkType2.WIFI_ROAMING) {
            final MeasurementSnapshot newSnapshot = ConnectivityStateTracker.createConnectionInfo ( context, System.currentTimeMillis (), networkConnection);
            ConnectivityStateTracker.onNetworkStateChanged (context, newSnapshot);
        }
    }


	@Override
    public void onSignalStrengthsChanged (final SignalStrength signalStrength) {
		setSignalStrength (signalStrength);
	}

	/**
	 * Update the global service state
	 */
    @Override
	public void onServiceStateChanged (final ServiceState s) {
        // The service state is stored before the context check, so it updates even when this
        // listener was never started.
        setServiceState (s.getState());
        // ServiceState.getDuplexMode exists only from API 28, hence the above-27 check.
        if (Build.VERSION.SDK_INT > 27) {
            setDuplexMode (s.getDuplexMode());
        }

        if (context == null) return;
        // Check if change is valid first
        final NetworkType2 c = CellInfoUtils.getNetworkType (context);
        // A snapshot is made only after the first cell callback and only when the network type
        // differs from the code in SdkGlobals.
        if (!listening && c.getRepresentation() != SdkGlobals.getNetworkTypeCode()) {

            if (c == NetworkType2.WIFI || c == NetworkType2.WIFI_ROAMING) {
                return;
            }

            // network type changed, log the event
            final MeasurementSnapshot newSnapshot = ConnectivityStateTracker.createConnectionInfo (context, System.currentTimeMillis (), c);
            ConnectivityStateTracker.onNetworkStateChanged (context, newSnapshot);
        }
	}

	/**
	 * Starts the telephony listener.
	 * @param context
	 */
    protected void start (final Context context) {
        this.context = context;
        try {
            if (telephonyManager != null && SdkUtilityFunctions.isLocationPermissionGranted (this.context)) {
                final int events;
                // On API 28+ or when several SDKs are present, signal strengths are not
                // subscribed, so getSignalStrength keeps returning whatever was stored earlier, or
                // null.
                if (Build.VERSION.SDK_INT > 27 || SdkPrefs.hasMultipleSdks (context)) {
                    events = LISTEN_CELL_LOCATION | LISTEN_SERVICE_STATE;
                } else {
                    events = LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTHS | LISTEN_SERVICE_STATE;
                }

                telephonyManager.listen (this, events);
            }
            // Set even when registration was skipped for a missing manager or permission, but not
            // when listen throws.
            listening = true;
        } catch (final Exception e) {
            Logger.log (LogLevel.WARNING.priority, TAG, "Start Telephony Listener failed: " + e.getMessage (), e);
        }
    }

	 /**
     * Stops the telephony listener.
	 */
    protected void stop () {
		try {
            if (telephonyManager != null) {
                // LISTEN_NONE removes every subscription this listener holds.
                telephonyManager.listen (this, LISTEN_NONE);
            }
        } catch (final Exception e) {
            Logger.log (LogLevel.WARNING.priority, TAG, "Stop Telephony Listener failed: " + e.getMessage (), e);
        }
    }


    /**
     * @param time
     *
     * @return the last SignalStrength if it was updated at or after the given time, null otherwise
     */
    protected static SignalStrength getSignalStrength (final long time) {
        // The value is returned only if it arrived at or after the given time. For an update at
        // 1000 ms, a query with 900 returns it and a query with 1100 returns null.
        return time <= signalStrengthTime ? signalStrength : null;
    }


    private static void setSignalStrength (final SignalStrength ss) {
        // Before any callback the time is 0, so any positive query time yields null.
        signalStrengthTime = System.currentTimeMillis ();
        signalStrength = ss;
    }


    /**
     * @return last reported service state
     */
    static int getServiceState () {
        return serviceState;
    }

    /**
     * @param i service state
     */
    private static void setServiceState (final int i) {
        serviceState = i;
    }


    /**
     * @return current duplex mode
     */
    static int getDuplexMode () {
        return duplexMode;
    }

    /**
     * @param i duplexMode
     */
    private static void setDuplexMode (final int i) {
        duplexMode = i;
    }

}
