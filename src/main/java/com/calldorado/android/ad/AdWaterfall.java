package com.calldorado.android.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

import app.callerid.AdListener2;

/**
 * Runs the ad profiles of the default zone in order until one fills, then hands the result (with
 * or without fill) to the listener. Each request's progress goes out as AD_DEBUG_BROADCAST_ACTION.
 */
public class AdWaterfall {

	private static final String TAG = "AdWaterfall";

	/** Default delay before a timed reload, 30 minutes. */
	static final long RELOAD_DELAY_MS = 30L * 60L * 1000L;

	private final Context context;
	private final AdListener2 listener;
	private final AdBufferItem.LoadTrigger trigger;
	private final AdProfileList profiles;
	private int index = -1;

	public AdWaterfall(Context context, AdListener2 listener, AdBufferItem.LoadTrigger trigger) {
		this.context = context;
		this.listener = listener;
		this.trigger = trigger;
		String zoneName = AdZone.getDefaultZoneName();
		AdZone.setCurrentZone(zoneName);
		com.calldorado.data.AdZone zone = CalldoradoApplication.getInstance(context).getAdManager().getZoneConfig(zoneName);
		profiles = zone == null ? new AdProfileList() : zone.getAdProfiles();
		profiles.resetAll();
		next();
	}

	private void next() {
		index++;
		if (index >= profiles.size()) {
			DebugLog.d(TAG, "waterfall exhausted without fill");
			context.getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE).edit()
					.putString("INVESTIGATION_KEY_WATERFALL_ERROR", "no fill").apply();
			finish(false);
			return;
		}
		final AdProfile profile = profiles.get(index);
		if (!profile.isValid() && !profile.isUseTestAdunit()) {
			DebugLog.w(TAG, "skipping invalid profile " + profile.getProvider());
			next();
			return;
		}
		AdLoader.load(context, profile, AdLoader.LoadedFrom.values()[trigger.ordinal()], new AdLoadedCallback() {
			@Override
			public void onSuccess() {
				sendDebugBroadcast(profile);
				finish(true);
			}

			@Override
			public void onFailed() {
				sendDebugBroadcast(profile);
				next();
			}
		});
	}

	private void sendDebugBroadcast(AdProfile profile) {
		Intent intent = new Intent("AD_DEBUG_BROADCAST_ACTION");
		intent.putExtra("AD_DEBUG_BROADCAST_EXTRA", profile);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void finish(boolean fill) {
		listener.onAdReceived(new AdBufferItem(trigger, fill, new AdBufferItem.ZoneConfig(RELOAD_DELAY_MS), profiles));
	}
}
