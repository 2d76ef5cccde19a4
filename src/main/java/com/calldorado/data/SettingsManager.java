package com.calldorado.data;

import com.calldorado.android.ClientConfig;

/** Hands out the user's current caller-ID settings. */
public class SettingsManager {

	private final ClientConfig clientConfig;

	public SettingsManager(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	public Setting getCurrentSetting() {
		// Asks the config on each call rather than keeping the setting.
		return clientConfig.getSetting();
	}
}
