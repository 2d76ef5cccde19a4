package com.calldorado.data;

import org.json.JSONObject;

import java.io.Serializable;

public class Phone implements Serializable {

	private String number;
	private String cleanNumber;
	private String formattedNumber;
	private String type;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setCleanNumber(String cleanNumber) {
		this.cleanNumber = cleanNumber;
	}

	/** The server's formatted number, else the number as it is. */
	public String getFormattedNumber() {
		return formattedNumber != null ? formattedNumber : number;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static Phone fromJson(JSONObject o) {
		Phone p = new Phone();
		p.number = o.optString("number", null);
		// The JSON keys are "clean" and "formatted", not the field names; toJson uses the same
		// keys.
		p.cleanNumber = o.optString("clean", null);
		p.formattedNumber = o.optString("formatted", null);
		p.type = o.optString("type", null);
		return p;
	}

	public static JSONObject toJson(Phone p) {
		JSONObject o = new JSONObject();
		try {
			// Null fields are left out, so after a round trip getFormattedNumber still falls back
			// to number.
			o.putOpt("number", p.number).putOpt("clean", p.cleanNumber).putOpt("formatted", p.formattedNumber)
					.putOpt("type", p.type);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	@Override
	public String toString() {
		return "Phone{number=" + number + ", type=" + type + "}";
	}
}
