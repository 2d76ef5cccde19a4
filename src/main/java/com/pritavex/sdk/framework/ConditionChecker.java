package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * The connection table: one row per connection, C4 its start and C5 its end in seconds
 * (0 while it is open).
 */
class ConditionChecker {
    /**
     * The three names all hold the same table name, and the queries here use TABLE.
     */
    static final String TABLE = DatabaseTables.connectionTable;
    static final String tableName = DatabaseTables.connectionTable;
    static final String connectionTable = DatabaseTables.connectionTable;
    /**
     * recordFailure adds one to this count on each call, starting from 0 when the key was never
     * set.
     */
    private static final String EXPORT_FAILURES_KEY = "TNAT: EXPORT_FAILURES";

    /**
     * The keys must match the columns listed in DatabaseTables, or the insert fails; no C2 value
     * is written, and that table has no C2 column.
     */
    static ContentValues buildConnectionValues(int cType, int cSubType, String networkName,
            long startTime, long endTime, int signalStrength, int signalLevel, String signalDetail,
            String networkLabel, long bytesDown, long bytesUp, int latency, int jitter, int sessionId,
            int lossRate, int duration, int errorCount, int packetCount, int qualityScore, int count) {
        ContentValues cv = new ContentValues();
        cv.put("C0", cType);
        cv.put("C1", cSubType);
        cv.put("C3", networkName);
        cv.put("C4", startTime);
        cv.put("C5", endTime);
        cv.put("C6", signalStrength);
        cv.put("C7", signalLevel);
        cv.put("C8", signalDetail);
        cv.put("C9", networkLabel);
        cv.put("T11", bytesDown);
        cv.put("T12", bytesUp);
        cv.put("TC15", latency);
        cv.put("TC16", jitter);
        cv.put("TC17", sessionId);
        cv.put("TC18", lossRate);
        cv.put("TC19", duration);
        cv.put("TC20", errorCount);
        cv.put("TC21", packetCount);
        cv.put("TC22", qualityScore);
        cv.put("TC23", count);
        return cv;
    }

    /** A connection may be inserted unless it starts before the newest recorded connection. */
    static boolean checkConditions(Bundle args) {
        long latestStart = getLatestConnectionStart();
        // An empty table passes the check, as does a failed read of C4, since both give the long
        // error value. An equal start passes: with a newest start of 1000, C4 = 1000 is accepted
        // and C4 = 999 is refused.
        return latestStart == TUException.getLongError() || args.getLong("C4") >= latestStart;
    }

    /** The connection id of an export is looked up by time while a connection is open. */
    static boolean isCheckEnabled() {
        return hasOpenConnection();
    }

    /** Id of the connection open at the given time (s), or TUException.getErrorValue(). */
    static int checkNetwork(long timeSeconds) {
        long id = findConnection(timeSeconds);
        // The cast loses nothing because findConnection only widens an int id.
        return id == TUException.getLongError() ? TUException.getErrorValue() : (int) id;
    }

    /** Id of the newest connection. */
    static int getNetworkType() {
        return getLatestConnectionId();
    }

    static void recordFailure() {
        PreferenceStore.setIntPreference(SdkGlobals.getAppContext(), EXPORT_FAILURES_KEY,
                PreferenceStore.getIntPreference(SdkGlobals.getAppContext(), EXPORT_FAILURES_KEY, 0) + 1);
    }

    /** Id of the connection containing the given time (s), or TUException.getLongError(). */
    static long findConnection(long timeSeconds) {
        int id = DatabaseUtil.getConnectionIdAt(timeSeconds);
        // The -1 from DatabaseUtil becomes the long error value used by the callers in this class.
        return id == -1 ? TUException.getLongError() : id;
    }

    /** A column of the connection with the given id as a number, or TUException.getLongError(). */
    static long getColumnValue(int id, String column) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return TUException.getLongError();
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[]{column}, "_id = ?", new String[]{String.valueOf(id)},
                    null, null, null);
            // A missing row and a failed query give the same error value, so callers cannot tell
            // them apart.
            return cursor.moveToFirst() ? cursor.getLong(0) : TUException.getLongError();
        } catch (Exception e) {
            return TUException.getLongError();
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    static long getFieldValue(int id, String column) {
        return getColumnValue(id, column);
    }

    /** The fields that identify the newest connection, as text; SUCCESS false without one. */
    static Bundle getLastConnectionInfo() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SUCCESS", false);
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return bundle;
        }
        Cursor cursor = null;
        try {
            // This is the newest row by _id with no filter. The column order fixes the getString
            // indices below, so both must change together.
            cursor = db.query(TABLE, new String[]{"C8", "C6", "C1", "C7", "TC18", "TC22", "C0"},
                    null, null, null, null, "_id DESC", "1");
            if (cursor.moveToFirst()) {
                bundle.putString("BSSID", cursor.getString(0));
                bundle.putString("CID", cursor.getString(1));
                bundle.putString("TECH", cursor.getString(2));
                bundle.putString("LAC", cursor.getString(3));
                bundle.putString("PCI", cursor.getString(4));
                bundle.putString("PSC", cursor.getString(5));
                bundle.putString("CONN_TYPE", cursor.getString(6));
                bundle.putBoolean("SUCCESS", true);
            }
        } catch (Exception e) {
            // A failure after some fields were written still reports SUCCESS false, and those
            // fields stay in the bundle.
            bundle.putBoolean("SUCCESS", false);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return bundle;
    }

    /** Id of the newest connection, or -1 for an empty table. */
    static int getLatestConnectionId() {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return -1;
        }
        int id = DbUtilities.getMaxId(db, TABLE);
        // getMaxId returns 0 for an empty table or a failed query, and both become -1 here.
        return id == 0 ? -1 : id;
    }

    /** Start (s) of the newest connection, or TUException.getLongError(). */
    static long getLatestConnectionStart() {
        int id = getLatestConnectionId();
        // The newest connection is chosen by _id, not by C4.
        return id == -1 ? TUException.getLongError() : getColumnValue(id, "C4");
    }

    /**
     * This is true when any row still has C5 = 0. Query exceptions are not caught here and reach
     * the caller.
     */
    static boolean hasOpenConnection() {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[]{"_id"}, "C5 = 0", null, null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }
}
