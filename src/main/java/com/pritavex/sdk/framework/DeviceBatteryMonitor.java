/*
 * Keeps the latest battery readings from the platform's battery-changed broadcasts and returns
 * them as a Bundle. registerReceiver and unregisterReceiver add and remove one shared
 * BatteryReceiver, guarded by the registered flag; broadcasts are delivered on TaskExecutor's
 * handler. The receiver stores level, scale and status, and sends a local broadcast whenever the
 * level ratio changes. getBatteryStatus reads the receiver's fields and maps the status to a
 * BatteryState code.
 */
package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Device battery monitoring will store or provide battery information including
 * battery level (level divided by scale) and the current battery state.
 * Battery level changes are sent as local broadcasts.
 */
class DeviceBatteryMonitor {

    public static final String BATTERY_LEVEL_KEY = "BATTERY_LEVEL";

    public static final String BATTERY_STATE_KEY = "BATTERY_STATE";

    private static final String TAG = "TUDeviceBatteryReceiver";

    private static BatteryReceiver batteryReceiver;

    /**
     * Prevents registering twice, and prevents unregistering when nothing is registered.
     */
    private static boolean registered = false;

    protected static void registerReceiver(Context context) {
        try {
            if (!registered) {
                if (batteryReceiver == null) {
                    batteryReceiver = new BatteryReceiver();
                }

                IntentFilter filter = new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED);

                context.registerReceiver(batteryReceiver, filter,
                        null, TaskExecutor.getHandler());

                registered = true;
            }
        }
        catch (Exception e) {

            Logger.log(LogLevel.WARNING.altCode,
                    TAG, "Error during registering battery receiver.", e);
        }
    }

    protected static void unregisterReceiver(Context context) {
        try {
            if (registered) {
                context.unregisterReceiver(batteryReceiver);
                // Dropping the receiver means a later getBatteryStatus builds a fresh one whose
                // fields hold the error value.
                batteryReceiver = null;
                registered = false;
            }
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    TAG, "Error during removing battery receiver.", e);
        }
    }

    protected static Bundle getBatteryStatus() {
        Bundle statusBundle = new Bundle();
        // Before any broadcast arrives, the receiver's fields hold TUException.getErrorValue(), so
        // the level is reported as that value and the status as unknown.
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
        }

        int batteryStatus;
        try {
            // retrieve battery level and status
            statusBundle.putDouble(BATTERY_LEVEL_KEY, batteryReceiver.batteryLevel);
            batteryStatus = batteryReceiver.status;
        }
        catch (Exception e) {
            statusBundle.putDouble(BATTERY_LEVEL_KEY,
                    TUException.getErrorValue());
            batteryStatus = TUException.getErrorValue();
        }
        // Status codes 1 to 5 follow the platform's battery status values (unknown, charging,
        // discharging, not charging, full) and are mapped to BatteryState codes. An error value is
        // treated as 1; any other value is stored unchanged.
        if (batteryStatus == TUException.getErrorValue()) {
            batteryStatus = 1;
        }
        if (batteryStatus == 1)
            batteryStatus = BatteryState.TUDeviceBatteryStateUnknown.getCode();
        else if (batteryStatus == 2)
            batteryStatus = BatteryState.TUDeviceBatteryStateCharging.getCode();
        else if (batteryStatus == 3)
            batteryStatus = BatteryState.TUDeviceBatteryStateDischarging.getCode();
        else if (batteryStatus == 4)
            batteryStatus = BatteryState.TUDeviceBatteryStateNotCharging.getCode();
        else if (batteryStatus == 5)
            batteryStatus = BatteryState.TUDeviceBatteryStateFull.getCode();

        statusBundle.putLong(BATTERY_STATE_KEY, batteryStatus);
        return statusBundle;
    }

    private static class BatteryReceiver extends BroadcastReceiver {
        /**
         * level and scale are static, while status and batteryLevel belong to the instance, so a
         * new receiver starts with error values only in the latter two.
         */
        private static int scale = TUException.getErrorValue();
        private static int level = TUException.getErrorValue();
        private int status = TUException.getErrorValue();
        private double batteryLevel = TUException.getErrorValue();

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra("level",
                    TUException.getErrorValue());
            scale = intent.getIntExtra("scale",
                    TUException.getErrorValue());
            status = intent.getIntExtra("status", TUException.getErrorValue());

            // Only broadcast when the battery level of the device has changed
            double newLevel = ((float) level / (float) scale);
            if (batteryLevel != newLevel) {
                batteryLevel = newLevel;
                Intent batteryIntent = new Intent();
                batteryIntent.setAction(TelemetryKeys.getBatteryChangeKey());
                batteryIntent.putExtra(TelemetryKeys.getBatteryLevelKey(),
                        batteryLevel);
                LocalBroadcaster.getInstance(context)
                        .dispatch(batteryIntent);
            }
        }
    }
}
