package app.callerid;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.TelecomManager;

import com.calldorado.android.DebugLog;
import com.calldorado.util.PermissionUtils;

/**
 * Acts on the call in progress (mute, hang up) and reads the call log; also holds whether the WIC
 * offers call recording through the hosting app.
 */
public class CallManager {

	private static final String TAG = "CallManager";

	private static CallManager instance;

	private final Context context;
	private final SharedPreferences prefs;

	private CallManager(Context context) {
		this.context = context;
		// Settings live in their own private preferences file. Unset keys read as 0 or false.
		this.prefs = context.getSharedPreferences("calldorado_call_manager", Context.MODE_PRIVATE);
	}

	public static synchronized CallManager getInstance(Context context) {
		// Compares against the application context, which is one per process. An instance is made
		// only on first use or when that context differs, so passing an activity never keeps the
		// activity.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new CallManager(context.getApplicationContext());
		}
		return instance;
	}

	/** Recording type the WIC offers: 0 = none. */
	public int getRecordingType() {
		return prefs.getInt("recordingType", 0);
	}

	public boolean isCallLoadingFeatureEnabled() {
		return prefs.getBoolean("callLoadingFeature", false);
	}

	public boolean isCallLoadingDisabledInHostingApp() {
		return prefs.getBoolean("callLoadingDisabledInHost", false);
	}

	/** Logs the recording feature state at each phone-state change. */
	public void handleRecordingFeature2() {
		DebugLog.d(TAG, "recording feature enabled=" + isCallLoadingFeatureEnabled() + " type=" + getRecordingType());
	}

	/** Silences the ringing call (true) or brings the ring back (false). */
	public void muteCall2(boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			// Only STREAM_RING is adjusted, so this silences the ringer, not the call audio. Flag
			// 0 shows no volume panel.
			am.adjustStreamVolume(AudioManager.STREAM_RING, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		}
	}

	/** Ends the call (API 28+, with ANSWER_PHONE_CALLS). */
	public void hangUpCall() {
		TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		// endCall exists only from API 28 and needs ANSWER_PHONE_CALLS; otherwise nothing happens.
		// The permission can still be withdrawn after the check, hence the catch.
		if (tm != null && Build.VERSION.SDK_INT >= 28
				&& PermissionUtils.hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)) {
			try {
				tm.endCall();
			} catch (SecurityException e) {
				DebugLog.e(TAG, "hang up refused: " + e.getMessage());
			}
		}
	}

	private Cursor lastCall(String number) {
		// Returns null without READ_CALL_LOG, and callers treat null as no entry.
		if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
			return null;
		}
		// A null number drops the filter, so the newest entry of any number is read. Keep the
		// column order: readers use index 0 for DURATION and 1 for TYPE.
		String where = number == null ? null : CallLog.Calls.NUMBER + " = ?";
		String[] args = number == null ? null : new String[] {number};
		return context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER}, where, args,
				CallLog.Calls.DATE + " DESC");
	}

	/** Sets the call length from the newest call-log entry of the number, then calls back. */
	public void readCallDurationFromLog(final PhoneStateStore store, final Refresher refresher) {
		new Thread("readCallDuration") {
			@Override
			public void run() {
				Cursor c = lastCall(store.getPhoneNumber());
				// query itself may also return null.
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							// DURATION is in seconds; it is stored in milliseconds, so 75 s
							// becomes 75000.
							store.setCallLength(c.getLong(0) * 1000L);
						}
					} finally {
						c.close();
					}
				}
				// Runs on this worker thread, even when nothing was read. The refresher must cope
				// with an unchanged length and move to the main thread for any view work.
				refresher.refresh();
			}
		}.start();
	}

	/** Logs type and length of the newest call-log entry of the number. */
	public void readCallDetailsFromLog(String number, String name) {
		// Queries on the calling thread, unlike readCallDurationFromLog.
		Cursor c = lastCall(number);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				DebugLog.d(TAG, "last call with " + name + ": type " + c.getInt(1) + ", " + c.getLong(0) + " s");
			}
		} finally {
			c.close();
		}
	}
}
