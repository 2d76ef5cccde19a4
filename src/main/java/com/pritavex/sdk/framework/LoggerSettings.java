/*
 * Holds one process-wide set of network test results as static fields: jitter, latency, packet
 * loss, discards, out-of-sequence counts and throughput. Every field starts at the value returned
 * by BroadcastKeys.getUnsetValue() and keeps it until its setter runs. Each field has one static
 * getter and one static setter, and nothing else reads or changes the fields.
 */
package com.pritavex.sdk.framework;

/**
 * Static holder for logger configuration values, all starting out unset.
 */
class LoggerSettings
{
	/**
	 * The same unset value is assigned to both the double and the int fields, so it must be an
	 * integer. The double fields hold it widened, so comparing a double getter's result with that
	 * value still matches exactly while the field is unset.
	 */
	private static double averageJitter = BroadcastKeys.getUnsetValue();
	private static double maxJitter = BroadcastKeys.getUnsetValue();
	private static double minJitter = BroadcastKeys.getUnsetValue();
	private static double averageLatency = BroadcastKeys.getUnsetValue();
	private static double maxLatency = BroadcastKeys.getUnsetValue();
	private static double minLatency = BroadcastKeys.getUnsetValue();
	private static double lostPacketPercentage = BroadcastKeys.getUnsetValue();
	private static double discardedPercentage = BroadcastKeys.getUnsetValue();
	/**
	 * The counts are kept apart from the percentages. lostPacketPercentage is never computed here
	 * from lostPackets and packetCount; each one holds only what its own setter stored.
	 */
	private static int packetCount = BroadcastKeys.getUnsetValue();
	private static int lostPackets = BroadcastKeys.getUnsetValue();
	private static double downloadThroughput = BroadcastKeys.getUnsetValue();
	private static double uploadThroughput = BroadcastKeys.getUnsetValue();
	private static int outOfSequence = BroadcastKeys.getUnsetValue();
	private static int discardedPackets = BroadcastKeys.getUnsetValue();

	/**
	 * Setters store the value as given, with no range check. Nothing puts a field back to unset
	 * except a caller passing the unset value.
	 */
	static void setLostPackets(int value)
	{
		lostPackets = value;
	}

	static void setOutOfSequence(int value)
	{
		outOfSequence = value;
	}

	static void setUploadThroughput(double value)
	{
		uploadThroughput = value;
	}

	static double getAverageJitter()
	{
		return averageJitter;
	}

	static void setAverageJitter(double value)
	{
		averageJitter = value;
	}

	static double getMaxJitter()
	{
		return LoggerSettings.maxJitter;
	}

	static void setMaxJitter(double value)
	{
		maxJitter = value;
	}

	static double getMinJitter()
	{
		return LoggerSettings.minJitter;
	}

	static void setMinJitter(double value)
	{
		minJitter = value;
	}

	static double getAverageLatency()
	{
		return LoggerSettings.averageLatency;
	}

	static void setAverageLatency(double value)
	{
		averageLatency = value;
	}

	static double getMaxLatency()
	{
		return LoggerSettings.maxLatency;
	}

	static void setMaxLatency(double value)
	{
		maxLatency = value;
	}

	static double getMinLatency()
	{
		return LoggerSettings.minLatency;
	}

	static void setMinLatency(double value)
	{
		minLatency = value;
	}

	static double getLostPacketPercentage()
	{
		return LoggerSettings.lostPacketPercentage;
	}

	static void setLostPacketPercentage(double value)
	{
		lostPacketPercentage = value;
	}

	static double getDiscardedPercentage()
	{
		return LoggerSettings.discardedPercentage;
	}

	static void setDiscardedPercentage(double value)
	{
		discardedPercentage = value;
	}

	static int getPacketCount()
	{
		return LoggerSettings.packetCount;
	}

	static void setPacketCount(int value)
	{
		packetCount = value;
	}

	static int getLostPackets()
	{
		return LoggerSettings.lostPackets;
	}

	static double getDownloadThroughput()
	{
		return LoggerSettings.downloadThroughput;
	}

	static void setDownloadThroughput(double value)
	{
		downloadThroughput = value;
	}

	static int getOutOfSequence()
	{
		return LoggerSettings.outOfSequence;
	}

	static double getUploadThroughput()
	{
		return LoggerSettings.uploadThroughput;
	}

	static int getDiscardedPackets()
	{
		return LoggerSettings.discardedPackets;
	}

	static void setDiscardedPackets(int value)
	{
		discardedPackets = value;
	}
}
