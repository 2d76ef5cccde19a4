package com.calldorado.analytics;

import com.calldorado.android.ui.debugDialogItems.EventModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Statistics events on their way to the stats server. */
public class StatsList extends ArrayList<EventModel> {

	/** JSON array of {"event": name, "count": n}. */
	public String serialize() {
		// An empty list gives "[]". A count that is not an integer throws NumberFormatException.
		JSONArray array = new JSONArray();
		try {
			for (EventModel event : this) {
				array.put(new JSONObject().put("event", event.getName()).put("count", Integer.parseInt(event.getCount())));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array.toString();
	}
}
