package com.calldorado.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.Setting;

import app.callerid.TriggerSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the server requests of the intent handlers and hands intents on to the server client. */
public final class IntentUtil {

	private IntentUtil() {
	}

	/**
	 * The request bundle of one kind ("init", "search", "review", "spam-add", "trigger"): the kind
	 * under "request" and this client's state as JSON under "client"; "spam-add" adds the spam
	 * reports not sent yet under "spam".
	 */
	public static Bundle loadBundle(Context context, String key) {
		CalldoradoApplication app = CalldoradoApplication.getInstance(context);
		ClientConfig cfg = app.getClientConfig();
		Bundle bundle = new Bundle();
		bundle.putString("request", key);
		try {
			JSONObject client = new JSONObject();
			client.put("clid", cfg.getClid());
			// putOpt leaves out null values, so these keys are absent rather than JSON null.
			client.putOpt("accountId", cfg.getAccountId());
			client.putOpt("appId", cfg.getAppId());
			client.putOpt("storeId", cfg.getStoreId());
			client.put("package", context.getPackageName());
			client.put("sdkVersion", app.getSdkVersion());
			client.putOpt("referrer", cfg.getInstallReferrer());
			client.put("optin", cfg.isOptinAccepted());
			client.put("settings", Setting.toJson(cfg.getSetting()));
			client.put("settingsUpdates", cfg.getSettingsUpdateCount());
			if ("review".equals(key)) {
				// The rating the user gave on the after-call screen.
				client.put("review", new JSONObject().putOpt("number", cfg.getReviewNumber())
						.put("rating", cfg.getReviewRating()));
			}
			// Stored as text because the bundle carries strings. buildRequestObject parses it back
			// into an object.
			bundle.putString("client", client.toString());
			if ("spam-add".equals(key)) {
				JSONArray spam = new JSONArray();
				// Takes every SPAM event the DAO returns. Nothing here marks them as sent.
				for (EventModel e : EventDao.getInstance(context).getEvents(EventModel.EventType.SPAM)) {
					spam.put(new JSONObject().put("number", e.getNumber()).put("status", e.getStatus())
							.put("screen", e.getEventStatus().name()).put("date", e.getDate()));
				}
				bundle.putString("spam", spam.toString());
			}
		} catch (JSONException e) {
			// JSONException is rethrown unchecked, so callers never get a half-built bundle.
			throw new IllegalStateException(e);
		}
		return bundle;
	}

	/** A client asked for a trigger send: sends this client's state. */
	public static void logMessage(Context context, String from) {
		DebugLog.d("IntentUtil", "trigger send from " + from);
		TriggerSender.triggerSend(context, from);
	}

	/** Hands an init intent on to the server client: the config handshake. */
	public static void forwardIntent(Context context, Intent intent, boolean enabled) {
		Intent service = new Intent(context, CalldoradoCommunicationService.class);
		service.putExtras(loadBundle(context, "init"));
		// A null intent, as UpgradeUtil passes, gives a null "from".
		service.putExtra("from", intent == null ? null : intent.getStringExtra("from"));
		service.putExtra("enabled", enabled);
		try {
			// From API 26, startService can throw while the app is in the background. The request
			// is then logged and dropped.
			context.startService(service);
		} catch (Exception e) {
			DebugLog.e("IntentUtil", "could not start the communication service: " + e);
		}
	}

	/** Forgets the searches of the last call. */
	public static void clearState(Context context) {
		ClientConfig cfg = CalldoradoApplication.getInstance(context).getClientConfig();
		// Both searches are cleared together, so the next call starts with neither.
		cfg.setServerSearch(null);
		cfg.setContactSearch(null);
	}
}
