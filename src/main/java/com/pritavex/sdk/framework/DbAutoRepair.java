package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;

/**
 * Repairs the database after a logged database error: a corrupt, unopenable or read-only file is
 * deleted and created again, a full disk has its tables emptied. The outcome is broadcast.
 */
class DbAutoRepair {
    static void start(final Context context, final DbErrorType type) {
        // The repair runs on TaskExecutor, not on the caller's thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean repaired;
                try {
                    switch (type) {
                        case DB_DISK_FULL:
                            // Only measurement rows are deleted; the device table is kept.
                            DbUtilities.clearTables(SdkGlobals.getDatabase(), false);
                            repaired = true;
                            break;
                        case DB_LOCKED:
                        case DB_SQL_EXCEPTION:
                            // The file is kept, and only missing tables are created again.
                            repaired = DatabaseUtil.createAllTables(false);
                            break;
                        default:
                            repaired = DatabaseUtil.resetDatabase();
                            break;
                    }
                } catch (Exception e) {
                    // Any exception is reported as a failed repair.
                    repaired = false;
                }
                // The flag is cleared in every outcome, before the broadcast is sent.
                SdkGlobals.setRepairRunning(false);
                Intent intent = new Intent(TelemetryKeys.getAutoRepairActionKey());
                intent.putExtra(TelemetryKeys.getAutoRepairSuccessExtraKey(), repaired);
                intent.putExtra(TelemetryKeys.getAutoRepairTsExtraKey(), System.currentTimeMillis());
                LocalBroadcaster.getInstance(context).dispatch(intent);
            }
        });
    }
}
