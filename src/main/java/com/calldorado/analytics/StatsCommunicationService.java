package com.calldorado.analytics;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends the counted statistics to the stats server in the background; sent counts are removed. */
public final class StatsCommunicationService {

	private static final String TAG = "StatsCommunication";

	private StatsCommunicationService() {
	}

	/**
	 * Uses the application context, so the thread holds no activity. Each call starts its own
	 * thread.
	 */
	public static void enqueue(Context context) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(app);
			}
		}).start();
	}

	static void send(Context context) {
		StatsDatabase database = StatsDatabase.getInstance(context);
		// No byte cap (Long.MAX_VALUE). Only the row limit bounds one send: 500 unless stored
		// otherwise.
		StatsList stats = database.getStatsToSend(Long.MAX_VALUE,
				CalldoradoApplication.getInstance(context).getClientConfig().getStatsRowLimit());
		// With nothing counted, no connection is opened.
		if (stats.isEmpty()) {
			return;
		}
		String url = CalldoradoApplication.getInstance(context).getClientConfig().getStatsUrl();
		// Without a stored stats URL, the report path under trafficUrl is used.
		if (url == null) {
			url = CalldoradoApplication.trafficUrl + "/r/Report.ashx";
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(stats.serialize().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = connection.getResponseCode();
			connection.disconnect();
			// Counts are removed only on a 2xx reply (204 / 100 = 2). Any other reply, or an
			// exception, keeps them for the next send.
			if (code / 100 == 2) {
				database.removeSent(stats);
			}
			DebugLog.d(TAG, "sent " + stats.size() + " stats, reply " + code);
		} catch (Exception e) {
			DebugLog.e(TAG, "stats not sent: " + e);
		}
	}
}
