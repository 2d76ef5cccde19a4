package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Manages the Test Size Data Quota.
 */

class DataQuotaManager {
	/**
	 * The per-packet header overhead in bytes.
	 */
	private static final int PACKET_OVERHEAD = 40;

	/**
	 * The size in bytes of the MTU.
	 */
	private static final int MTU_SIZE = 1500;
	/**
	 * The Default Time Frame, in days, for measuring Quota usage.
	 */
	static final long defaultSampleSize = 30L;
	/**
	 * The Size of the Time Frame for measuring Quota usage.
	 */
	static long quotaPeriodMillis = defaultSampleSize * 24 * 60 * 60 * 1000;

	/**
	 * A Thread-safe lock object for checking/updating Quota.
	 */
	private static final Object quotaLock = new Object();

	/**
	 * Checks if there is enough quota for the test and, if so, records its
	 * usage.
	 * 
	 * @param context
	 *            - the application context
	 * @param networkSample
	 *            - the test's quota settings
	 * @return true if there is quota or no limit is set
	 */
	protected static boolean isQuotaAvailable(Context context,
			NetworkSample networkSample) {
		// A limit of 0 means no limit. The method returns at once, without resetting an expired
		// period or recording any usage.
		if (networkSample.getLimit() == 0) {
			return true;
		}
		// Integer.parseInt throws NumberFormatException if the network type is not numeric. That
		// exception is not caught here.
		QuotaWindow testSize = new QuotaWindow(
				NetworkTypeResolver.resolveType(Integer.parseInt(networkSample
						.getNetworkType())));

		long totalBytesTx = testSize.getUploadBytes();
		long totalBytesRx = testSize.getDownloadBytes();

		// Takes the sizes from a fresh QuotaWindow for the resolved network type, not from any
		// measured traffic, so every run on the same type is charged the same.
		return checkAndConsume(context, totalBytesTx, totalBytesRx,
				networkSample);
	}

	/**
	 * Subtracts the cost of the test from the recorded quota usage.
	 * 
	 * @param context
	 *            - the application context
	 * @param networkSample
	 *            - the test's quota settings
	 * @return - true if no errors occurred while updating the quota
	 */
	protected static boolean consumeQuota(Context context,
			NetworkSample networkSample) {
		// consumeQuota does the opposite of checkAndConsume: it takes the same estimated cost back
		// off the recorded usage. It does not check whether the limit is 0.
		QuotaWindow testSize = new QuotaWindow(
				NetworkTypeResolver.resolveType(Integer.parseInt(networkSample
						.getNetworkType())));

		long totalBytesTx = testSize.getUploadBytes();
		long totalBytesRx = testSize.getDownloadBytes();
		return applyUsage(context, totalBytesTx, totalBytesRx,
				networkSample.getKey());
	}

	/**
	 * Subtracts the cost of the given bytes from the recorded quota usage,
	 * never going below zero.
	 * 
	 * @param context
	 *            - the application context
	 * @param bytesTx
	 *            - the total number of bytes transmitted by the test
	 * @param bytesRx
	 *            - the total number of bytes received from the test
	 * @return - true if the change was applied
	 */
	private static boolean applyUsage(Context context, long bytesTx,
			long bytesRx, String key) {
		// Argument order does not matter here, because calculateCost adds the two directions
		// together.
		long usedBytes = calculateCost(bytesRx, bytesTx);
		long remaining = getQuotaUsed(context, key) - usedBytes;
		// Clamp at zero so that giving back more than was recorded, for example after a period
		// reset, cannot leave negative usage.
		remaining = remaining >= 0 ? remaining : 0;
		return QoSPreferences.setCurrentQuota(context, key, remaining);
	}

	/**
	 * Checks that the time since the test was last run is at least the
	 * threshold.
	 * 
	 * @param context
	 *            the application context
	 * @param currentTime
	 *            the current time
	 * @param networkSample
	 *            the test's quota settings
	 * @return true if the test can be run.
	 */
	static boolean isWithinLimit(Context context, long currentTime,
			NetworkSample networkSample) {
		// Long.parseLong throws NumberFormatException if the threshold is not numeric.
		long threshold = Long.parseLong(networkSample.getThreshold());
		// If the test has never run, the last-used time defaults to 0, so the difference is
		// currentTime itself and the test is allowed.
		return (currentTime - getLastUsedTime(context, networkSample.getKey(),
				0)) >= threshold;

	}

	/**
	 * Returns the last time Test of this type last used any quota.
	 * 
	 * @param context
	 *            the application context
	 * @param defaultTime
	 *            the default date
	 * @return the last time Quota was consumed by a test of this type
	 */
	private static long getLastUsedTime(Context context, String key,
			long defaultTime) {
		return QoSPreferences.getLastTestTime(context, key, defaultTime);

	}

	/**
	 * Checks if there is enough quota then consumes the quota.
	 */
	private static boolean checkAndConsume(Context context, long bytesUsed,
			long bytesRecieved, NetworkSample network) {
		// The expiry check has to run before the cost is compared with the limit. Otherwise usage
		// left from an old period could block a test in the new one.
		resetIfExpired(context, network);
		long usedBytes = calculateCost(bytesUsed, bytesRecieved);
		return tryConsume(context, usedBytes, network);

	}

	/**
	 * Gets the current period start time, starting a new period if none is
	 * stored.
	 * 
	 * @param context
	 *            the application context
	 * @return the current period start time
	 */
	private static long getOrStartPeriod(Context context,
			NetworkSample networkSample) {
		// Passes the current time as the default, so getting that same value back means nothing
		// was stored. The period then starts now and is saved.
		long currentTime = System.currentTimeMillis();
		long start = QoSPreferences.getQuotaStartTime(context,
				networkSample.getKey(), currentTime);
		// A stored start that happens to equal the current millisecond is simply written again,
		// which leaves the result the same.
		if (start == currentTime) {
			QoSPreferences.setQuotaStartTime(context, networkSample.getKey(),
					currentTime);
		} else {
			currentTime = start;
		}
		return currentTime;
	}

	/**
	 * Sets the start time.
	 * 
	 * @param context
	 *            the application context
	 */
	private static void markPeriodStart(Context context, String key) {
		QoSPreferences.setQuotaStartTime(context, key,
				System.currentTimeMillis());
	}

	/**
	 * Checks if a quota reset is required and performs one.
	 * 
	 * @param context
	 *            the application context
	 * @return true if Quota was reset
	 */
	private static boolean resetIfExpired(Context context,
			NetworkSample networkSample) {

		long start = getOrStartPeriod(context, networkSample);
		// 30 days is 30 * 86,400,000 = 2,592,000,000 ms. The multiplication stays in long
		// arithmetic because defaultSampleSize is a long, so it does not overflow an int.
		if ((System.currentTimeMillis() - start) >= quotaPeriodMillis) {

			// Starts the new period before clearing usage. Both are per-test entries, so other
			// tests keep their own periods.
			markPeriodStart(context, networkSample.getKey());
			clearUsage(context, networkSample.getKey());
			return true;
		}
		return false;
	}

	/**
	 * Returns the current total quota used.
	 * 
	 * @param context
	 *            the application context
	 * @return the total quota used in bytes
	 */
	private static long getQuotaUsed(Context context, String key) {
		return QoSPreferences.getCurrentQuota(context, key, 0);
	}

	/**
	 * Tries to use some quota.
	 * 
	 * @param context
	 *            the application context
	 * @param usedBytes
	 *            the number of bytes used
	 * @return true if quota was successfully used
	 */
	private static boolean tryConsume(Context context, long usedBytes,
			NetworkSample networkSample) {
		// The remaining-quota check and the update happen under one lock, so two tests using this
		// class cannot both pass against the same leftover quota. apply() makes the new value
		// visible in memory at once, even before it reaches disk.
		synchronized (quotaLock) {
			if (getRemainingQuota(context, networkSample) >= usedBytes) {
				addUsage(context, usedBytes, networkSample.getKey());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the remaining amount of quota.
	 * 
	 * @param context
	 *            the application context
	 * @return the remaining amount of quota
	 */
	private static long getRemainingQuota(Context context,
			NetworkSample networkSample) {
		// This can be negative if the stored usage is greater than the limit. The >= check in
		// tryConsume then fails for any cost above zero.
		return networkSample.getLimit() - getQuotaUsed(context, networkSample.getKey());
	}

	/**
	 * Adds additional usage to the current quota usage.
	 * 
	 * @param context
	 *            the application context
	 * @param totalDataUsed
	 *            the amount of data to add
	 */
	private static void addUsage(Context context, long totalDataUsed, String key) {

		// Read-modify-write. It is only correct while the caller holds quotaLock, as tryConsume
		// does.
		QoSPreferences.setCurrentQuota(context, key,
				getQuotaUsed(context, key) + totalDataUsed);
	}

	/**
	 * Sets the usage back to zero.
	 * 
	 * @param context
	 *            the application context
	 */
	private static void clearUsage(Context context, String key) {
		QoSPreferences.setCurrentQuota(context, key, 0);
	}

	/**
	 * Calculates the quota that will be consumed by sending and receiving the
	 * specified number of bytes.
	 * 
	 * @param totalBytesTx
	 *            the number of bytes sent
	 * @param totalBytesRx
	 *            the number of bytes received
	 * @return the quota cost
	 */
	private static long calculateCost(long totalBytesTx, long totalBytesRx) {
		return calculatePacketBytes(totalBytesTx)
				+ calculatePacketBytes(totalBytesRx);
	}

	/**
	 * Calculates how the number of bytes, if broken up into separate packets,
	 * would be impacted by the size of the transport overhead data.
	 * 
	 * @param bytes
	 *            the total number of bytes
	 * @return the number of bytes after adding overhead.
	 */
	private static long calculatePacketBytes(long bytes) {
		// Zero bytes cost nothing. Without this check, the division below would divide by zero.
		if (bytes == 0) {
			return bytes;
		}
		long packetCount;
		// Payloads smaller than the MTU are treated as a single packet of their own size. Larger
		// payloads use MTU-sized packets.
		long largestPacketSize = (bytes > MTU_SIZE) ? MTU_SIZE : bytes;
		/*
		 * Divide the number of bytes by the MTU using integer division to
		 * determine how many full packets will be required, and add 1 to cover
		 * the last packet that will be smaller than the MTU.
		 */
		packetCount = (bytes / largestPacketSize) + 1;
		/*
		 * Allow for 3 extra packets.
		 */
		packetCount += 3;
		/*
		 * Add on the overhead values and multiply by the number of packets to
		 * get the total number of bytes.
		 */
		long returnBytes = (largestPacketSize + PACKET_OVERHEAD)
				* packetCount;
		// Example: 3000 bytes gives 3000/1500 + 1 = 3 packets, plus 3 is 6, and (1500 + 40) * 6 =
		// 9240. For 100 bytes: 100/100 + 1 + 3 = 5 packets, and 140 * 5 = 700. An exact multiple
		// of the packet size still gets the extra +1 packet.
		return returnBytes;
	}

}
