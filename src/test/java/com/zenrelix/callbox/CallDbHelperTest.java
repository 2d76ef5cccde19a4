package com.zenrelix.callbox;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallDbHelperTest {

    @Test
    public void freshDatabaseStoresAndReadsACallRow() {
        // getDbInstance opens through the helper, so the current schema is built from scratch.
        SQLiteDatabase db = new CallDbHelper(RuntimeEnvironment.getApplication()).getDbInstance();
        ContentValues row = new ContentValues();
        row.put(CallDbData.CallboxTable.COLUMN_FULL_PATH, "/sdcard/mycallbox/allcalls/a.mp3");
        row.put(CallDbData.CallboxTable.COLUMN_NAME_PHONE, "+4412345");
        row.put(CallDbData.CallboxTable.COLUMN_NAME_SIZE, 2048);
        db.insertOrThrow(CallDbData.CallboxTable.TABLE_NAME, null, row);

        Cursor c = db.query(CallDbData.CallboxTable.TABLE_NAME, null,
                CallDbData.CallboxTable.COLUMN_FULL_PATH + "=?", new String[]{"/sdcard/mycallbox/allcalls/a.mp3"},
                null, null, null);
        c.moveToFirst();
        assertEquals("+4412345", c.getString(c.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_PHONE)));
        assertEquals(2048, c.getInt(c.getColumnIndexOrThrow(CallDbData.CallboxTable.COLUMN_NAME_SIZE)));
        c.close();
    }

    @Test
    public void upgradeFromVersionOneDefaultsContactsSelectedButUnknownCallersNot() {
        // In-memory database holding only the version-one tables, none of which has a selected
        // column yet.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + CallDbData.AllContactsTable.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER)");
        db.execSQL("CREATE TABLE " + CallDbData.ContactsTable.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER)");
        db.execSQL("CREATE TABLE " + CallDbData.UnknownContactsTable.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER)");
        for (String table : new String[]{CallDbData.ContactsTable.TABLE_NAME, CallDbData.UnknownContactsTable.TABLE_NAME}) {
            ContentValues v = new ContentValues();
            v.put("userid", 7);
            db.insert(table, null, v);
        }

        // Runs every upgrade step from version 1 up to the current version against the hand-built
        // schema.
        new CallDbHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, CallDbHelper.DATABASE_VERSION);

        // Existing contact rows come out selected (1); existing unknown-caller rows come out
        // unselected (0).
        assertEquals(1, selected(db, CallDbData.ContactsTable.TABLE_NAME));
        assertEquals(0, selected(db, CallDbData.UnknownContactsTable.TABLE_NAME));
    }

    private static int selected(SQLiteDatabase db, String table) {
        // Reads the first row only; each table here holds exactly one row.
        Cursor c = db.rawQuery("SELECT selected FROM " + table, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }
}
