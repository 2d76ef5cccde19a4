package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Opening, creating and resetting the SDK database, and the connection-table helpers. */
class DatabaseUtil {
    private static final String TAG = "TNAT_DB_Util";

    static boolean isTableEmpty(String table) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        return db == null || DbUtilities.countRows(db, table) <= 0;
    }

    /** Opens the database through DatabaseHelper and publishes the handle in SdkGlobals. */
    static void initDatabases(boolean writable) {
        Context context = SdkGlobals.getAppContext();
        if (context == null) {
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SdkGlobals.setDatabaseHelper(helper);
        SdkGlobals.setDatabase(writable ? helper.getWritableDatabase() : helper.getReadableDatabase());
    }

    /** Opens the database and makes sure every table exists; with reset the tables start empty. */
    static boolean createAllTables(boolean reset) {
        try {
            SQLiteDatabase db = SdkGlobals.getDatabase();
            if (db == null) {
                return false;
            }
            if (reset) {
                dropTables(db);
            }
            DatabaseTables.createTables(db);
            return true;
        } catch (Exception e) {
            QuotaLogger.logError(TAG, "Could not create the tables", e);
            return false;
        }
    }

    /** Recreates the tables for the current version. */
    static boolean upgradeTables() {
        return createAllTables(true);
    }

    static void dropTables(SQLiteDatabase db) {
        for (String table : DatabaseTables.ALL) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /** Deletes the database file and opens a fresh one. */
    static boolean resetDatabase() {
        try {
            Context context = SdkGlobals.getAppContext();
            DatabaseHelper.closeDatabase();
            SdkGlobals.setDatabase(null);
            context.deleteDatabase("TNData");
            initDatabases(true);
            return createAllTables(false);
        } catch (Exception e) {
            QuotaLogger.logError(TAG, "Could not reset the database", e);
            return false;
        }
    }

    /** Prepares the tables for an export at the given time (s): the open connection ends then. */
    static void resetDatabase(long timeSeconds) {
        closeConnection(timeSeconds);
    }

    /** Ends every open connection (C5 = 0) at the given time in seconds. */
    static void closeConnection(long timeSeconds) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("C5", timeSeconds);
        db.update(DatabaseTables.connectionTable, values, "C5 = 0", null);
    }

    /** Id of the latest connection that was open at the given time (s), or -1. */
    static int getConnectionIdAt(long timeSeconds) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            String t = String.valueOf(timeSeconds);
            cursor = db.query(DatabaseTables.connectionTable, new String[]{"_id"},
                    "C4 <= ? AND (C5 >= ? OR C5 = 0)", new String[]{t, t}, null, null, "_id DESC", "1");
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            closeCursor(cursor);
        }
    }

    /** Seconds from the given time (s) until now. */
    static long getElapsedValue(long timeSeconds) {
        return System.currentTimeMillis() / 1000L - timeSeconds;
    }

    static boolean deleteFirstRow(String table, String idColumn) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        if (db == null) {
            return false;
        }
        return db.delete(table, idColumn + " = (SELECT MIN(" + idColumn + ") FROM " + table + ")",
                null) > 0;
    }

    static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    static String getStringSafe(Cursor cursor, int index) {
        if (cursor == null || index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }
}
