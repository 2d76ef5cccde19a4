package app.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.DebugLog;
import com.calldorado.data.ScreenPriority;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the screen priorities the server sent, and the previous priority id (spid). */
public class ScreenPrioStore {

	private final SharedPreferences prefs;

	public ScreenPrioStore(Context context) {
		prefs = context.getSharedPreferences("calldorado_screen_prio", Context.MODE_PRIVATE);
	}

	/**
	 * Null when nothing was stored or the stored text no longer parses as JSON.
	 */
	public ScreenPriority getScreenPrio() {
		String json = prefs.getString("prio", null);
		if (json == null) {
			return null;
		}
		try {
			return ScreenPriority.fromJson(new JSONObject(json));
		} catch (JSONException e) {
			DebugLog.e("ScreenPrioStore", "bad stored priority: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A priority that cannot become JSON throws IllegalArgumentException and leaves the stored one
	 * unchanged.
	 */
	public void setScreenPrio(ScreenPriority prio) {
		try {
			prefs.edit().putString("prio", ScreenPriority.toJson(prio).toString()).apply();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * "0" until setLegacySpid stores a value.
	 */
	public String getLegacySpid() {
		return prefs.getString("legacySpid", "0");
	}

	public void setLegacySpid(String spid) {
		prefs.edit().putString("legacySpid", spid).apply();
	}
}
