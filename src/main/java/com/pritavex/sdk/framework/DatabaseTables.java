package com.pritavex.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

/** Table names of the SDK database "TNData" and the SQL that creates them. */
class DatabaseTables {
    static final String connectionTable = "TNAT_DBTABLE_Connection";
    static final String deviceTable = "TNAT_DBTABLE_Device";
    static final String qosTable = "TNAT_DBTABLE_QoS";
    static final String wifiVisibilityTable = "TNAT_DBTABLE_WifiVisibility";
    /**
     * This is the same name as deviceTable.
     */
    static final String DEVICE_TABLE = deviceTable;

    /**
     * Drop, clear, count and the schema check all iterate this array, so a new table has to be
     * added here.
     */
    static final String[] ALL = {connectionTable, deviceTable, qosTable, wifiVisibilityTable};

    /**
     * These columns must match the keys in ConditionChecker.buildConnectionValues.
     */
    private static final String CONNECTION_COLUMNS = "C0, C1, C3, C4, C5, C6, C7, C8, C9, T11, T12, "
            + "TC15, TC16, TC17, TC18, TC19, TC20, TC21, TC22, TC23";
    private static final String DEVICE_COLUMNS = "UID, D0, D1, D3, T7, T8, T9, CD, TD10, TD11, TD12, "
            + "TD13, TD14, TD16, TD17, TD18, TD19, TD20, TD21, TD22, TD23, TD24, TD25, TD26";
    private static final String QOS_COLUMNS = "CID, Q0, Q1, Q2, Q3, Q4, Q5, Q6, T1, T2, T3, T4, T5, T6, "
            + "T10, CD, TQ11, TQ13, TQ14, TQ15, TQ16, TQ17, TQ18, TQ19, TQ20, TQ21, TQ22, TQ23, TQ24, "
            + "TQ25, TQ26, TQ27, TQ28, TQ29, TQ30, TQ31, TQ32, TQ33, TQ34, TQ35, TQ36, TQ37, TQ38, TQ39, "
            + "TQ40, TQ41, TQ42, TQ43, TQ44, TQ45, TQ46, TQ47";
    private static final String WIFI_COLUMNS = "TIMESTAMP, BSSID, SSID, RSSI, FREQUENCY, LOCATION, "
            + "CAPABILITIES";

    /** Creates the four tables where they are missing (columns are untyped, as SQLite allows). */
    static void createTables(SQLiteDatabase db) {
        create(db, connectionTable, CONNECTION_COLUMNS);
        create(db, deviceTable, DEVICE_COLUMNS);
        create(db, qosTable, QOS_COLUMNS);
        create(db, wifiVisibilityTable, WIFI_COLUMNS);
    }

    private static void create(SQLiteDatabase db, String table, String columns) {
        // IF NOT EXISTS leaves an existing table's columns unchanged, so new columns reach it only
        // after the tables are dropped. AUTOINCREMENT never reuses an id, so MAX(_id) is the
        // newest row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
    }
}
