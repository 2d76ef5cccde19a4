/*
 * Opens callbox.db at schema version 2 and keeps one writable connection in a static field that
 * every helper instance returns, so the many short-lived helpers CallDataManager creates all use
 * the same connection.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "callbox.db";
    private static SQLiteDatabase singleDbInstance = null;

    public  CallDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteDatabase getDbInstance() {
        return getSingleDbInstance(this);
    }

    /**
     * Synchronized, so two threads cannot both open a connection; only the first helper calls
     * getWritableDatabase, and later helpers just get the stored connection.
     */
    public static synchronized SQLiteDatabase getSingleDbInstance(CallDbHelper helper) {
        if(singleDbInstance == null) {
            singleDbInstance = helper.getWritableDatabase();
        }

        return singleDbInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CallDbData.SQL_CREATE_ENTRIES);
        db.execSQL(CallDbData.SQL_CREATE_ALL_CONTACTS);
        db.execSQL(CallDbData.SQL_CREATE_CONTACTS_CONTACTS);
        db.execSQL(CallDbData.SQL_CREATE_UNKNOWN_CONTACTS);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; this empty override lets a database with a
     * higher version open without schema changes.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Only an upgrade from version 1 does any work: it adds the selected column to the three
     * contact tables.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL(CallDbData.DATABASE_ALTER_ALL_CALLS);
                db.execSQL(CallDbData.DATABASE_ALTER_CONTACT_CALLS);
                db.execSQL(CallDbData.DATABASE_ALTER_UNKNOWN_CALLS);
                break;

        }

    }

}
