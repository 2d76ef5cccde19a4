package com.calldorado.android.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdZoneList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The ad zones and the ad profiles of their waterfalls. With the custom waterfall on (set when the
 * waterfall editor saves), the zones saved in prefs calldorado.banners/adZones are used; otherwise
 * each zone runs the SDK's provider list.
 */
public class AdManager {

	private static final String TAG = "AdManager";

	private final Context context;
	private AdZoneList zones;

	public AdManager(Context context) {
		this.context = context;
	}

	public AdManager getAdConfig() {
		return this;
	}

	public synchronized AdZoneList getAdZones() {
		if (zones == null) {
			zones = CalldoradoApplication.getInstance(context).getClientConfig().isCustomWaterfallEnabled()
					? loadCustomZones() : defaultZones();
		}
		return zones;
	}

	public AdZoneList getZoneList() {
		return getAdZones();
	}

	public com.calldorado.data.AdZone getZoneConfig(String zoneName) {
		return getAdZones().getZone(zoneName);
	}

	/** Drops the zones held, so the next use reads them again. */
	public synchronized void requestAdList(String from) {
		DebugLog.d(TAG, "requestAdList from " + from);
		zones = null;
	}

	public void release() {
		requestAdList("release");
	}

	private AdZoneList loadCustomZones() {
		SharedPreferences prefs = context.getSharedPreferences("calldorado.banners", 0);
		try {
			return AdZoneList.fromJsonArray(new JSONArray(prefs.getString("adZones", "[]")));
		} catch (JSONException e) {
			DebugLog.e(TAG, "bad custom waterfall: " + e.getMessage());
			return new AdZoneList();
		}
	}

	private AdZoneList defaultZones() {
		String[] zoneNames = {AdZone.getDefaultZoneName(), "aftercall_enter_interstitial", "aftercall_exit_interstitial",
				"settings_enter_interstitial", "settings_exit_interstitial"};
		AdZoneList list = new AdZoneList();
		for (String name : zoneNames) {
			com.calldorado.data.AdZone zone = new com.calldorado.data.AdZone(name);
			String[] providers = context.getResources().getStringArray(
					name.contains("interstitial") ? R.array.interstitial_items : R.array.default_items);
			for (String provider : providers) {
				zone.getAdProfileList().add(new AdProfile(provider));
			}
			list.add(zone);
		}
		return list;
	}
}
