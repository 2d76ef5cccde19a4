package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** The user's caller-ID screen settings: which screens show, for contacts and for others. */
public class Setting implements Serializable {

	/**
	 * Order must match values and the constructor; toJson and fromJson go by index. The "redial"
	 * keys carry the noAnswer values.
	 */
	private static final String[] KEYS = {"wic", "wic_in_contacts", "redial", "redial_in_contacts", "missed_call",
			"missed_call_in_contacts", "completed_call", "completed_call_in_contacts", "unknown_caller",
			"location_enabled", "tutorials_enabled"};

	private final boolean[] values;

	public Setting(boolean wic, boolean wicInContacts, boolean noAnswer, boolean noAnswerInContacts,
			boolean missedCall, boolean missedCallInContacts, boolean completedCall, boolean completedCallInContacts,
			boolean unknownCaller, boolean locationEnabled, boolean tutorialsEnabled) {
		values = new boolean[] {wic, wicInContacts, noAnswer, noAnswerInContacts, missedCall, missedCallInContacts,
				completedCall, completedCallInContacts, unknownCaller, locationEnabled, tutorialsEnabled};
	}

	public boolean isWic() {
		return values[0];
	}

	public boolean isWicInContacts() {
		return values[1];
	}

	public boolean isNoAnswer() {
		return values[2];
	}

	public boolean isNoAnswerInContacts() {
		return values[3];
	}

	public boolean isMissedCall() {
		return values[4];
	}

	public boolean isMissedCallInContacts() {
		return values[5];
	}

	public boolean isCompletedCall() {
		return values[6];
	}

	public boolean isCompletedCallInContacts() {
		return values[7];
	}

	public boolean isUnknownCaller() {
		return values[8];
	}

	public boolean isLocationEnabled() {
		return values[9];
	}

	public boolean isTutorialsEnabled() {
		return values[10];
	}

	/** True when no caller-ID screen is on (location and tutorials are no screens). */
	public boolean isAllDisabled() {
		// Indexes 0 to 8 are the screens; adding a screen key means moving this bound.
		for (int i = 0; i < 9; i++) {
			if (values[i]) {
				return false;
			}
		}
		return true;
	}

	public static JSONObject toJson(Setting setting) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length; i++) {
				o.put(KEYS[i], setting.values[i]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static Setting fromJson(JSONObject o) {
		boolean[] v = new boolean[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// A missing key reads as true, so an empty object turns every screen on.
			v[i] = o.optBoolean(KEYS[i], true);
		}
		// Expects exactly 11 keys; a new key needs a new constructor argument too.
		return new Setting(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
	}

	@Override
	public String toString() {
		// Prints the JSON form, with every key.
		return toJson(this).toString();
	}
}
