package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Which of the apps carrying the SDK shows its screens first; dated, with a priority id (spid). */
public class ScreenPriority implements Serializable {

	private final String spid;
	private final Date date;
	private final List<ScreenPriorityEntry> entries = new ArrayList<>();

	public ScreenPriority(String spid, Date date) {
		this.spid = spid;
		this.date = date;
	}

	public String getSpid() {
		return spid;
	}

	public Date getDate() {
		return date;
	}

	public List<ScreenPriorityEntry> getEntries() {
		return entries;
	}

	public static ScreenPriority fromJson(JSONObject o) throws JSONException {
		// A missing spid stays null and a missing date becomes new Date(0).
		ScreenPriority p = new ScreenPriority(o.optString("spid", null), new Date(o.optLong("date")));
		JSONArray a = o.optJSONArray("entries");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i);
			// Each entry needs package and priority; a missing one throws JSONException and fails
			// the whole parse.
			p.entries.add(new ScreenPriorityEntry(e.getString("package"), e.getInt("priority")));
		}
		return p;
	}

	public static JSONObject toJson(ScreenPriority p) throws JSONException {
		JSONArray a = new JSONArray();
		for (ScreenPriorityEntry e : p.entries) {
			a.put(new JSONObject().put("package", e.getPackageName()).put("priority", e.getPriority()));
		}
		// spid is left out when null; date must not be null, or getTime throws.
		return new JSONObject().putOpt("spid", p.spid).put("date", p.date.getTime()).put("entries", a);
	}
}
