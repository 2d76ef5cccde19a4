package app.callerid;

import java.io.Serializable;

/** Server-side settings of this client, as the server sent them. */
public class ServerSettingsItem implements Serializable {

	private final String settings;

	public ServerSettingsItem(String settings) {
		this.settings = settings;
	}

	/**
	 * Returns the server text unchanged. A null here makes ClientConfig.xjX remove the stored
	 * value.
	 */
	@Override
	public String toString() {
		return settings;
	}
}
