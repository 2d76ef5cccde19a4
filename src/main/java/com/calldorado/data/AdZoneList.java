package com.calldorado.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** The ad zones of a waterfall configuration. */
public class AdZoneList extends ArrayList<AdZone> {

	/** Reads the array toJson writes; a null array gives an empty list. */
	public static AdZoneList fromJsonArray(JSONArray jsonArray) {
		AdZoneList list = new AdZoneList();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			try {
				list.add(AdZone.fromJsonObject(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static JSONArray toJson(Context context, AdZoneList list) {
		JSONArray array = new JSONArray();
		for (AdZone zone : list) {
			array.put(AdZone.toJson(context, zone));
		}
		return array;
	}

	/** The zone of that name, or null. */
	public AdZone getZone(String name) {
		for (AdZone zone : this) {
			// A null name never matches; with duplicate names the first zone wins.
			if (name != null && name.equals(zone.getName())) {
				return zone;
			}
		}
		return null;
	}
}
