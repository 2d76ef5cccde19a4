package app.callerid;

import android.content.Context;

import com.calldorado.data.PackageGroup;

/** Brings the apps of a package group up to date after the server sent the group. */
public class ConfigSync {

	public static void sync(Context context, PackageGroup group) {
		// Constructing sends the heartbeat. The group must be non-null and only names the sender;
		// recipients come from the client config.
		new PaceMakerBroadcaster(context, "ConfigSync " + group.getPackageId());
	}
}
