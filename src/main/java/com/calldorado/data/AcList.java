package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The after-call cards the server wants shown, in order. */
public class AcList {

	private final List<String> cards = new ArrayList<>();

	public static List<String> getAcList(AcList list) {
		// The live list, not a copy: changes to it show in this AcList.
		return list.cards;
	}

	public static AcList fromJson(JSONObject o) throws JSONException {
		AcList l = new AcList();
		// A missing "cards" array gives an empty list.
		JSONArray a = o.optJSONArray("cards");
		for (int i = 0; a != null && i < a.length(); i++) {
			l.cards.add(a.getString(i));
		}
		return l;
	}
}
