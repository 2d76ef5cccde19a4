/*
 * Keeps a small SQLite table of phone numbers, one row per number, with a shown count and a
 * millisecond time for each. A single shared helper is handed out by getInstance. The lookups
 * match a number exactly. isCallLogExpired compares a caller-supplied time with the stored one,
 * and updateCallLog rewrites the time and count of a row that is already present; no method here
 * inserts rows.
 */
package com.calldorado.android.ui.CardViews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.DebugLog;

public final class CallLogDbHelper extends SQLiteOpenHelper {
	/**
	 * Created lazily under the class lock in getInstance, so every caller gets the same helper.
	 */
	private static CallLogDbHelper instance;
	
	private CallLogDbHelper(Context context) {
		// Database name and schema version 1; onUpgrade is called only when this number is raised.
		super(context, "cdocalllogdb", null, 1);
	}

	public static synchronized CallLogDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CallLogDbHelper(context);
		}
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// phonenumber is the primary key, so each number has at most one row; time_stamp is read
		// back as milliseconds by isCallLogExpired.
		db.execSQL("CREATE TABLE tbl_call_log "
				+ "(phonenumber TEXT PRIMARY KEY, "
				+ "shown_count INTEGER, "
				+ "time_stamp INTEGER, "
				+ "shown_on_aftercall INTEGER, "
				+ "call_log_name TEXT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
	}
	
	/**
	 * True when a row matches the number exactly; the cursor is closed before returning. A null
	 * number goes through String.valueOf(Object) and so is matched as the text "null".
	 */
	public final boolean phoneNumberExists(final String phoneNumber) {
		SQLiteDatabase db = getReadableDatabase();
		DebugLog.log("CallLogDbHelper","Phonenumber = " + phoneNumber);
		Cursor cursor = db.rawQuery("SELECT * FROM tbl_call_log WHERE "
				+ "phonenumber = ?", new String[]{String.valueOf(phoneNumber)});
		
		DebugLog.log("CallLogDbHelper","cursor count = " + cursor.getCount());
		boolean exists = (cursor.getCount() > 0);
		cursor.close();
		DebugLog.log("CallLogDbHelper","Number exists = " + exists);
		return exists;
	}
	
	/**
	 * Returns shown_count of the matching row, or 0 when no row matches.
	 */
	public final int getShownCount(final String phoneNumber) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT shown_count FROM tbl_call_log WHERE "
				+ "phonenumber = ?", new String[]{String.valueOf(phoneNumber)});
		int shownCount = 0;
		final int shownCountColumn = cursor.getColumnIndex("shown_count");
		if (cursor.moveToFirst()) {
			shownCount = cursor.getInt(shownCountColumn);
		}
		
		return shownCount;
		
	}
	
	/**
	 * True only when stamp is at least 24 whole hours after the stored time_stamp. For example, a
	 * stored 1,000 and a stamp of 86,401,000 give a diff of 86,400,000 ms, which is 24 hours, so
	 * the result is true. With no row the stored time stays 0, so stamp is measured from zero. A
	 * stamp at or before the stored time returns false.
	 */
	public final boolean isCallLogExpired(final String phonenumber, long stamp) {
		long currentDate = 0;
		Cursor cursor = getWritableDatabase().rawQuery("SELECT time_stamp FROM"
				+ " tbl_call_log WHERE " + "phonenumber = ?", new String[]{String.valueOf(phonenumber)});
		if (cursor != null) {
			final int dateColumn = cursor.getColumnIndex("time_stamp");
			if (cursor.moveToFirst()) {
				currentDate = cursor.getLong(dateColumn);
				 
			}
		}
		cursor.close();
		DebugLog.log("CallLogDbHelper","STAMP newdate  = " + stamp);
		DebugLog.log("CallLogDbHelper","STAMP currentDate  = " + currentDate);
		long diff = stamp - currentDate;
		DebugLog.log("CallLogDbHelper", "Diff = " + diff);
		if (diff > 0) {
			// Minutes are only logged. The decision uses hours, and integer division drops the
			// remainder, so 23 h 59 min counts as 23 and gives false.
			long minutes = diff / (1000 * 60);
			DebugLog.log("CallLogDbHelper", "minutes = " + minutes);
			long hours = diff / (1000 * 60 * 60);
			DebugLog.log("CallLogDbHelper", "hours = " + hours);
			return hours >= 24;
		}
		
		return false;
	}
	
	/**
	 * Sets time_stamp to the given time and shown_count to 1 on the matching row. Returns false
	 * when no row matches, since update never adds a row.
	 */
	public final boolean updateCallLog(final String phonenumber, long timestamp) {
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("time_stamp", timestamp);
        values.put("shown_count", 1);
        int rowsAffected = db.update("tbl_call_log", values, "phonenumber = ?", new String[]{String.valueOf(phonenumber)});
		return rowsAffected > 0;
	}
}
