package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A number with the name the server knows it by. */
public class NameItem implements Serializable {

	private String number;
	private String name;

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * Missing keys leave number or name null.
	 */
	public static NameItem fromJson(JSONObject o) {
		NameItem n = new NameItem();
		n.number = o.optString("number", null);
		n.name = o.optString("name", null);
		return n;
	}

	public static JSONObject toJson(NameItem n) {
		try {
			// putOpt skips null fields, so a null value survives a round trip through fromJson.
			return new JSONObject().putOpt("number", n.number).putOpt("name", n.name);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
