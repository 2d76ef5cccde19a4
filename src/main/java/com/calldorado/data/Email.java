package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Email implements Serializable {

	private String address;
	private String type;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Keys missing from the JSON leave address or type null, not empty.
	 */
	public static Email fromJson(JSONObject o) {
		Email e = new Email();
		e.address = o.optString("address", null);
		e.type = o.optString("type", null);
		return e;
	}

	public static JSONObject toJson(Email e) {
		try {
			// putOpt leaves null fields out, which fromJson reads back as null.
			return new JSONObject().putOpt("address", e.address).putOpt("type", e.type);
		} catch (JSONException x) {
			throw new IllegalStateException(x);
		}
	}
}
