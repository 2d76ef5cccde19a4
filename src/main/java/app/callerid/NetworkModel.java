package app.callerid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One network event the ad loader recorded; its text form is read back by NetworkModelList. */
public class NetworkModel {

	private final String id;
	private final String callbackType;
	private final String networkInfo;
	private final String additionalInfo;
	private final long timestamp;

	public NetworkModel(String id, String callbackType, String networkInfo, String additionalInfo, long timestamp) {
		this.id = id;
		this.callbackType = callbackType;
		this.networkInfo = networkInfo;
		this.additionalInfo = additionalInfo;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String toFormattedString() {
		// A new SimpleDateFormat each call, because one is not thread-safe. Uses the device time
		// zone, and a null additionalInfo drops the third line.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp)) + " "
				+ callbackType + "\n" + networkInfo + (additionalInfo == null ? "" : "\n" + additionalInfo);
	}

	@Override
	public String toString() {
		// timestamp is printed raw, in milliseconds since the epoch.
		return "NetworkModel{id='" + id + "', callbackType='" + callbackType + "', networkInfo='" + networkInfo
				+ "', additionalInfo='" + additionalInfo + "', timestamp='" + timestamp + "'}";
	}
}
