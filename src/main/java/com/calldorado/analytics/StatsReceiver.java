package com.calldorado.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calldorado.android.DebugLog;

/**
 * The SDK's usage statistics: the static methods broadcast one named event to this app; the
 * receiver counts each event name.
 */
public class StatsReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.calldorado.android.intent.STATS_EVENT";

	/**
	 * StatsDatabase reads and clears this same file; every count is stored as an int.
	 */
	private static final String PREFS = "calldorado_stats";

	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getStringExtra("event");
		// A broadcast without an event name is ignored.
		if (event == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Counts start at 0; the third broadcast of one event stores 3.
		prefs.edit().putInt(event, prefs.getInt(event, 0) + 1).apply();
		DebugLog.d("StatsReceiver", "event " + event);
	}

	/** How often the event was counted. */
	public static int getCount(Context context, String event) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(event, 0);
	}

	/**
	 * Sent only to this app's package. The extra is added only when not null, and onReceive does
	 * not read it.
	 */
	public static void broadcastStats(Context context, String event, String extra) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("event", event);
		if (extra != null) {
			intent.putExtra("extra", extra);
		}
		context.sendBroadcast(intent);
	}

	public static void broadcastActiveUserPing(Context context) {
		broadcastStats(context, "user_active_ping", null);
	}

	public static void broadcastInactiveUserPing(Context context) {
		broadcastStats(context, "user_inactive_ping", null);
	}

	/**
	 * These three pass the caller's event name on unchanged.
	 */
	public static void broadCastAfterCallClickEvent(Context context, String event) {
		broadcastStats(context, event, null);
	}

	public static void broadCastWicClickEvent(Context context, String event) {
		broadcastStats(context, event, null);
	}

	public static void broadCastNoShow(Context context, String event) {
		broadcastStats(context, event, null);
	}

	public static void broadCastDontStartActivity(Context context) {
		broadcastStats(context, "aftercall_dont_start", null);
	}

	public static void broadCastStartActivity(Context context) {
		broadcastStats(context, "aftercall_start", null);
	}

	public static void broadCastIdleEnd(Context context) {
		broadcastStats(context, "phonestate_idle_end", null);
	}

	public static void broadCastRinging(Context context) {
		broadcastStats(context, "phonestate_ringing", null);
	}
}
