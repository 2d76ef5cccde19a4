package com.calldorado.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calldorado.android.ClientConfig;
import com.calldorado.data.ReEngagement;

import java.util.ArrayList;
import java.util.List;

/** The SDK's event store: call and spam events, and the server's re-engagements. */
public class EventDao extends SQLiteOpenHelper {

	private static EventDao instance;

	private final Context appContext;

	private EventDao(Context context) {
		super(context, "calldorado_events.db", null, 1);
		appContext = context;
	}

	public static synchronized EventDao getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new EventDao(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_status TEXT, business INTEGER,"
				+ " in_contacts INTEGER, blocked INTEGER, event_type TEXT, date TEXT, status TEXT, number TEXT)");
		db.execSQL("CREATE TABLE reengagements (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
				+ " message TEXT, start_date INTEGER, end_date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertEvent(EventModel e) {
		ContentValues v = new ContentValues();
		v.put("event_status", e.getEventStatus().name());
		v.put("business", e.isBusiness() ? 1 : 0);
		v.put("in_contacts", e.isInContacts() ? 1 : 0);
		v.put("blocked", e.isBlocked() ? 1 : 0);
		v.put("event_type", e.getEventType().name());
		v.put("date", e.getDate());
		v.put("status", e.getStatus());
		v.put("number", e.getNumber());
		getWritableDatabase().insert("events", null, v);
	}

	/** The stored events of one type, oldest first. */
	public List<EventModel> getEvents(EventModel.EventType type) {
		List<EventModel> list = new ArrayList<>();
		Cursor c = getReadableDatabase().query("events", null, "event_type = ?", new String[] {type.name()}, null,
				null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new EventModel(EventModel.EventStatus.valueOf(c.getString(1)), c.getInt(2) == 1,
						c.getInt(3) == 1, c.getInt(4) == 1, EventModel.EventType.valueOf(c.getString(5)),
						c.getString(6), c.getString(7), c.getString(8)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Removes the events of one type once the server has them. */
	public int removeEvents(EventModel.EventType type) {
		return getWritableDatabase().delete("events", "event_type = ?", new String[] {type.name()});
	}

	/** Drops the events and re-engagements of the previous database generation. */
	public void clearDatabase(ClientConfig config) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("events", "1", null);
		db.delete("reengagements", "1", null);
	}

	public void insertReEngagement(ReEngagement r) {
		ContentValues v = new ContentValues();
		v.put("name", r.getName());
		v.put("url", r.getUrl());
		v.put("message", r.getMessage());
		v.put("start_date", r.getStartDate());
		v.put("end_date", r.getEndDate());
		getWritableDatabase().insert("reengagements", null, v);
	}

	/** The stored re-engagements, oldest first. */
	public List<ReEngagement> getReEngagements() {
		List<ReEngagement> list = new ArrayList<>();
		Cursor c = getReadableDatabase().rawQuery("SELECT name, url, message, start_date, end_date FROM reengagements", null);
		try {
			while (c.moveToNext()) {
				org.json.JSONObject o = new org.json.JSONObject();
				o.put("name", c.getString(0));
				o.put("url", c.getString(1));
				o.put("message", c.getString(2));
				o.put("start_date", c.getLong(3));
				o.put("end_date", c.getLong(4));
				list.add(ReEngagement.fromJson(o));
			}
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return list;
	}

	public int countReEngagements() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reengagements", null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Removes all re-engagements; returns how many there were. */
	public int removeAllReEngagements() {
		return getWritableDatabase().delete("reengagements", "1", null);
	}
}
