package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Size checks, row counts, reads and clearing of the SDK database tables. */
class DbUtilities {
    private static final String TAG = "TNAT_DB_Utilities";
    /**
     * The soft-limit message is logged once, until setSizeWarningSent(false) allows it again.
     */
    private static volatile boolean sizeWarningSent = false;

    /** True once the database file reached the soft size limit, so an export is wanted. */
    static boolean checkDbSize(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        // The limit is inclusive, and a missing file never reaches it.
        boolean reached = file.exists() && file.length() >= SdkConfig.getSoftFileSizeLimit();
        if (reached && !sizeWarningSent) {
            sizeWarningSent = true;
            QuotaLogger.logInfo(TAG, "Database reached the soft size limit: " + file.length());
        }
        return reached;
    }

    /** True once the database file reached the hard size limit; nothing more is collected then. */
    static boolean isDatabaseOversized(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        // As with the soft limit, this is inclusive and false for a missing file.
        return file.exists() && file.length() >= SdkConfig.getHardFileSizeLimit();
    }

    static void setSizeWarningSent(boolean sent) {
        sizeWarningSent = sent;
    }

    /**
     * Number of SDK tables present, DatabaseHelper.RESULT_EMPTY (-1) if none is, or
     * DatabaseHelper.RESULT_ERROR (-2) when the schema cannot be read.
     */
    static int isDatabaseEmpty(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // This builds one placeholder per table, so four tables give "?,?,?,?" and the names
            // are bound, not inlined.
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < DatabaseTables.ALL.length; i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ("
                    + marks + ")", DatabaseTables.ALL);
            int tables = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            // Only SDK tables are counted, so a schema with 2 of the 4 tables returns 2, not
            // RESULT_EMPTY.
            return tables == 0 ? DatabaseHelper.RESULT_EMPTY : tables;
        } catch (Exception e) {
            return DatabaseHelper.RESULT_ERROR;
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    /** 1 when no table holds a row, 0 when data is present, -1 without an open database. */
    static int getDatabaseState(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            return -1;
        }
        for (String table : DatabaseTables.ALL) {
            // A count that fails (-1) is not above 0, so that table counts as empty.
            if (countRows(db, table) > 0) {
                return 0;
            }
        }
        return 1;
    }

    /** Deletes the rows of the measurement tables, and of the device table when asked. */
    static void clearTables(SQLiteDatabase db, boolean includeDevice) {
        if (db == null) {
            return;
        }
        for (String table : DatabaseTables.ALL) {
            // The device table is kept unless includeDevice is true.
            if (includeDevice || !table.equals(DatabaseTables.deviceTable)) {
                clearTable(db, table);
            }
        }
    }

    static void clearAllTables(SQLiteDatabase db, boolean includeDevice) {
        clearTables(db, includeDevice);
    }

    static void clearTable(SQLiteDatabase db, String table) {
        db.delete(table, null, null);
    }

    static int countRows(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            // table goes into the SQL as written, so it must be one of the names in
            // DatabaseTables.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            // -1 keeps a failed count apart from 0 rows; getRowCount turns it into 0.
            return -1;
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    static int getRowCount(SQLiteDatabase db, String table) {
        return Math.max(0, countRows(db, table));
    }

    /** Id of the newest row, 0 for an empty table. */
    static int getLastRecordId(SQLiteDatabase db, String table) {
        return getMaxId(db, table);
    }

    static int getMaxId(SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT MAX(_id) FROM " + table, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            // A failed query gives 0, the same as an empty table.
            return 0;
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
    }

    static Cursor getAllTableData(SQLiteDatabase db, String table) {
        // The caller owns the returned cursor and must close it.
        return db.query(table, null, null, null, null, null, "_id ASC");
    }

    static Cursor getRangeCursor(SQLiteDatabase db, String table, int offset, int limit) {
        // SQLite reads "offset,limit" as skip then count, so offset 100 with limit 50 gives rows
        // 101 to 150 in _id order.
        return db.query(table, null, null, null, null, null, "_id ASC", offset + "," + limit);
    }

    /** The rows of a cursor as text, the column names first. */
    static String[][] getCursorData(Cursor cursor) {
        // Row 0 holds the column names, hence count + 1. Reading starts at the cursor's current
        // position, so a cursor already moved leaves null rows at the end. NULL values stay null.
        String[][] data = new String[cursor.getCount() + 1][];
        data[0] = cursor.getColumnNames();
        int row = 1;
        while (cursor.moveToNext()) {
            String[] values = new String[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = DatabaseUtil.getStringSafe(cursor, i);
            }
            data[row++] = values;
        }
        return data;
    }
}
