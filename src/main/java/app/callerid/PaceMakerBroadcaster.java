package app.callerid;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.PackageEntry;
import com.calldorado.data.PackageGroup;

/**
 * Sends this client's heartbeat (HEARTBEAT with its clid) to the other apps of its package group,
 * so each can tell which apps carrying the SDK are alive. Sends on construction.
 */
public class PaceMakerBroadcaster {

	public PaceMakerBroadcaster(Context context, String from) {
		ClientConfig config = CalldoradoApplication.getInstance(context).getClientConfig();
		PackageGroup group = config.getPackageGroup();
		// Counts broadcasts handed to the system, not ones received.
		int sent = 0;
		if (group != null && group.getPackages() != null) {
			for (PackageEntry entry : group.getPackages()) {
				// Skips entries with no name and this app's own package, so an app never sends
				// itself a heartbeat.
				if (entry.getName() != null && !entry.getName().equals(context.getPackageName())) {
					Intent intent = new Intent("com.calldorado.android.intent.HEARTBEAT");
					// An explicit package sends the broadcast to that app alone, which manifest
					// receivers need from API 26 on.
					intent.setPackage(entry.getName());
					intent.putExtra("clid", config.getClid());
					intent.putExtra("from", from);
					context.sendBroadcast(intent);
					sent++;
				}
			}
		}
		DebugLog.d("PaceMakerBroadcaster", "heartbeat from " + from + " sent to " + sent + " apps");
	}

	/**
	 * The third argument is ignored.
	 */
	public PaceMakerBroadcaster(Context context, String from, Object unused) {
		this(context, from);
	}
}
