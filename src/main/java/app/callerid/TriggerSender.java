package app.callerid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calldorado.android.DebugLog;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.util.IntentUtil;

/**
 * Sends this client's state (identity, settings, opt-in) to the server: at once with triggerSend,
 * or only when it changed since the last send.
 */
public class TriggerSender {

	private static final String PREFS = "calldorado_trigger";

	public static void triggerSend(Context context, String from) {
		Intent intent = new Intent(context, CalldoradoCommunicationService.class);
		android.os.Bundle bundle = IntentUtil.loadBundle(context, "trigger");
		intent.putExtras(bundle);
		intent.putExtra("from", from);
		DebugLog.d("TriggerSender", "trigger send from " + from);
		try {
			context.startService(intent);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("lastSent", bundle.getString("client")).apply();
		} catch (Exception e) {
			DebugLog.e("TriggerSender", "could not start the communication service: " + e);
		}
	}

	/** Sends the client state when it differs from the last one sent. */
	public static void checkForChanges(Context context, String from) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String now = IntentUtil.loadBundle(context, "trigger").getString("client");
		if (!now.equals(prefs.getString("lastSent", null))) {
			triggerSend(context, from);
		}
	}

	/** Sends what changed while nothing was sent (for example after another SDK app was removed). */
	public static void sendPendingConfig(Context context) {
		checkForChanges(context, "pending");
	}
}
