package com.calldorado.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.ui.debugDialogItems.EventModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The statistics StatsReceiver counts (prefs calldorado_stats: event name to count). */
public class StatsDatabase {

	/**
	 * StatsReceiver writes this same file. Every value must be an int, because StatsList parses
	 * each count with Integer.parseInt.
	 */
	static final String PREFS = "calldorado_stats";

	private static StatsDatabase instance;
	private final SharedPreferences prefs;

	private StatsDatabase(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized StatsDatabase getInstance(Context context) {
		// A new instance is made only when the prefs object differs from the one held.
		if (instance == null || instance.prefs != context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)) {
			instance = new StatsDatabase(context);
		}
		return instance;
	}

	public List<EventModel> getAllEvents() {
		List<EventModel> events = new ArrayList<>();
		// TreeMap sorts by event name, so the row limit keeps the alphabetically first events.
		for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
			events.add(new EventModel(e.getKey(), String.valueOf(e.getValue())));
		}
		return events;
	}

	/** The events to send: at most rowLimit of them, within maxBytes once serialized. */
	public StatsList getStatsToSend(long maxBytes, int rowLimit) {
		StatsList list = new StatsList();
		for (EventModel event : getAllEvents()) {
			if (list.size() >= rowLimit) {
				break;
			}
			list.add(event);
			// The event that crosses maxBytes is dropped and the loop stops, so later, smaller
			// events are not tried.
			if (list.serialize().getBytes().length > maxBytes) {
				list.remove(list.size() - 1);
				break;
			}
		}
		return list;
	}

	/** Removes the counts that were sent. */
	void removeSent(StatsList sent) {
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the whole key, so that event's count starts again from 0.
		for (EventModel event : sent) {
			editor.remove(event.getName());
		}
		editor.apply();
	}
}
