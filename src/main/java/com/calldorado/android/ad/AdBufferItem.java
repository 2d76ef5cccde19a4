package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;

import java.io.Serializable;

/**
 * The result of one ad waterfall, kept in the ad buffer until a screen shows it: what triggered the
 * load, whether an ad filled, and the zone settings for the next load.
 */
public class AdBufferItem implements Serializable {

	public enum LoadTrigger {
		REBOOT, INIT_SDK, UPGRADE, TIMER, CALL, SEARCH, RECOVERED
	}

	/** The ad zone's load settings. */
	public static class ZoneConfig implements Serializable {

		private final long reloadDelayMs;

		public ZoneConfig(long reloadDelayMs) {
			this.reloadDelayMs = reloadDelayMs;
		}

		/** Milliseconds before the next timed load. */
		public long getReloadDelay(Context context, LoadTrigger trigger) {
			return reloadDelayMs;
		}
	}

	private final LoadTrigger loadTrigger;
	private final boolean fill;
	private final ZoneConfig zoneConfig;
	private final AdProfileList profiles;

	public AdBufferItem(LoadTrigger loadTrigger, boolean fill, ZoneConfig zoneConfig, AdProfileList profiles) {
		this.loadTrigger = loadTrigger;
		this.fill = fill;
		this.zoneConfig = zoneConfig;
		this.profiles = profiles;
	}

	/** Trigger, fill and each requested profile with its status, for the debug screen. */
	public String getDebugInfo(Context context) {
		StringBuilder sb = new StringBuilder("trigger=").append(loadTrigger).append(", fill=").append(fill);
		for (AdProfile profile : profiles) {
			sb.append(", ").append(profile.getProvider()).append('=').append(profile.getRequestStatus());
		}
		return sb.toString();
	}

	public LoadTrigger getLoadTrigger() {
		return loadTrigger;
	}

	public boolean hasFill() {
		return fill;
	}

	public ZoneConfig getZoneConfig() {
		return zoneConfig;
	}
}
