package com.pritavex.sdk.framework;

/**
 * Controls configuration of a QoS test.
 */

class TestConfig {

	private boolean enabled = false;
	private long timeoutMillis = TUException.unsetValue();
	private long intervalMillis = TUException.unsetValue();
	private boolean running = false;
	private long durationMillis = TUException.unsetValue();
	private long sampleSize = TUException.unsetValue();
	private long deadlineMillis = TUException.unsetValue();
	private long maxBytes = TUException.unsetValue();
	private int connectionType = TUException.unsetValue();
	private long totalBytes = TUException.unsetValue();
	private long totalTimeMillis = TUException.unsetValue();
	private int sampleCount = TUException.unsetValue();
	private double averageRate = TUException.unsetValue();
	private double peakRate = TUException.unsetValue();
	private double minRate = TUException.unsetValue();
	private double rateDeviation = TUException.unsetValue();
	private double meanRate = TUException.unsetValue();
	private double rateRatio = TUException.unsetValue();
	private long firstTimestamp = TUException.unsetValue();
	private long lastTimestamp = TUException.unsetValue();
	private double lossRate = TUException.unsetValue();
	private long packetCount = TUException.unsetValue();
	private long lostPackets = TUException.unsetValue();
	private double rateVariance = TUException.unsetValue();
	private int retryCount = TUException.unsetValue();
	private int errorCount = TUException.unsetValue();
	private double scoreA = TUException.unsetValue();
	private double scoreB = TUException.unsetValue();
	/**
	 * The three list fields default to "[,]" rather than null. The config-only constructor never
	 * overwrites them, so it always leaves this text in place.
	 */
	private String latencyList = "[,]";
	private String jitterList = "[,]";
	private String lossList = "[,]";
	private int signalStrength = TUException.unsetValue();
	private int signalQuality = TUException.unsetValue();
	private int cellId = TUException.unsetValue();
	private int areaCode = TUException.unsetValue();
	private int countryCode = TUException.unsetValue();
	private int networkCode = TUException.unsetValue();
	private int radioType = TUException.unsetValue();
	private int channel = TUException.unsetValue();
	private int bandwidth = TUException.unsetValue();
	private int frequency = TUException.unsetValue();
	private int rank = TUException.unsetValue();
	private int carrierCount = TUException.unsetValue();
	/**
	 * The unset sentinel converted to text, so that an unset name has the same marker as the
	 * numeric fields.
	 */
	private String networkName = TUException.unsetValue() + "";
	/**
	 * The default is a five-element text list of unset sentinels. Both constructors overwrite it
	 * with sequenceNumber, even if that is null.
	 */
	private String sequence = "[" + TUException.unsetValue() + "," + TUException.unsetValue()
			+ "," + TUException.unsetValue() + "," + TUException.unsetValue() + ","
			+ TUException.unsetValue() + "]";
	private int attempts = TUException.unsetValue();
	private int successes = TUException.unsetValue();
	private int failures = TUException.unsetValue();
	/**
	 * All three priorities default to 2. The config-only constructor sets them to 2 again, so they
	 * cannot be supplied through it.
	 */
	private int priorityA = 2;
	private int priorityB = 2;
	private int priorityC = 2;
	private int mode = 0;
	/**
	 * This field has no initializer. Both constructors assign it, so its default of 0 is never
	 * seen through them.
	 */
	private int batchSize;
	private int batchOffset = 0;

	/**
	 * Creates a configuration whose result values are left unset.
	 */
	TestConfig(int connectionType, boolean enabled, long testTimeout,
			long activeInterval, boolean running, long mainWindow,
			long mainWindowSize, long subWindow, long subWindowSize,
			int subWindowCount, int signalStrength, int signalQuality,
			int cellId, int areaCode, int countryCode, int networkCode,
			int radioType, int channel, int bandwidth, int frequency,
			int networkCount, int rank, String description,
			String sequenceNumber, int totalAttempts, int failures,
			int successes, int threadCount, int batchSize, int batchNum) {
		// Field initializers run before this body, so every value assigned here replaces its
		// default. Any result field not assigned here keeps the unset sentinel.
		this.sequence = sequenceNumber;
		this.connectionType = connectionType;
		this.enabled = enabled;
		this.timeoutMillis = testTimeout;
		this.intervalMillis = activeInterval;
		this.running = running;
		this.durationMillis = mainWindow;
		this.sampleSize = mainWindowSize;
		// Several parameters are stored under different field names: subWindow goes to
		// deadlineMillis, subWindowSize to maxBytes, mainWindowSize to sampleSize, and mainWindow
		// to durationMillis.
		this.deadlineMillis = subWindow;
		this.maxBytes = subWindowSize;
		this.sampleCount = subWindowCount;
		// Total bytes and total time get unsetResultValue(), not the unsetValue() used by the
		// other result fields.
		this.totalBytes = TUException.unsetResultValue();
		this.totalTimeMillis = TUException.unsetResultValue();
		this.signalStrength = signalStrength;
		this.signalQuality = signalQuality;
		this.cellId = cellId;
		this.areaCode = areaCode;
		this.countryCode = countryCode;
		this.networkCode = networkCode;
		this.radioType = radioType;
		this.channel = channel;
		this.bandwidth = bandwidth;
		// More renamed parameters: networkCount becomes carrierCount, description becomes
		// networkName, threadCount becomes mode, and batchNum becomes batchOffset.
		this.carrierCount = networkCount;
		this.rank = rank;
		this.frequency = frequency;
		this.networkName = description;
		this.attempts = totalAttempts;
		this.successes = successes;
		this.failures = failures;
		// The priorities are fixed at 2 here, whatever the caller intended.
		this.priorityC = 2;
		this.priorityA = 2;
		this.priorityB = 2;
		this.mode = threadCount;
		this.batchSize = batchSize;
		this.batchOffset = batchNum;
	}

	/**
	 * Full constructor that also takes result values. It is positional, with many adjacent
	 * parameters of the same type, so swapping two of them compiles without any warning.
	 */
	TestConfig(int connectionType, boolean enabled, long testTimeout,
			long activeInterval, boolean running, long mainWindow,
			long mainWindowSize, long subWindow, long subWindowSize,
			long totalBytes, long totalTimeMillis, int subWindowCount,
			double averageRate, double peakRate, double minRate,
			double rateDeviation, double meanRate, double rateRatio,
			long firstTimestamp, long lastTimestamp, double lossRate,
			long packetCount, long lostPackets, double rateVariance,
			int retryCount, int errorCount, double scoreA, double scoreB,
			String latencyList, String jitterList, String lossList,
			int priorityA, int priorityB, int priorityC, int signalStrength,
			int signalQuality, int cellId, int areaCode, int countryCode,
			int networkCode, int radioType, int channel, int bandwidth,
			int frequency, int networkCount, int rank, String description,
			String sequenceNumber, int totalAttempts, int failures,
			int successes, int threadCount, int batchSize, int batchNum) {
		// Every field is assigned from a parameter, so none of the unset defaults survive this
		// constructor.
		this.sequence = sequenceNumber;
		this.connectionType = connectionType;
		this.enabled = enabled;
		this.timeoutMillis = testTimeout;
		this.intervalMillis = activeInterval;
		this.running = running;
		this.durationMillis = mainWindow;
		this.sampleSize = mainWindowSize;
		this.deadlineMillis = subWindow;
		this.maxBytes = subWindowSize;
		this.totalBytes = totalBytes;
		this.totalTimeMillis = totalTimeMillis;
		this.sampleCount = subWindowCount;
		this.averageRate = averageRate;
		this.peakRate = peakRate;
		this.minRate = minRate;
		this.rateDeviation = rateDeviation;
		this.meanRate = meanRate;
		this.rateRatio = rateRatio;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.lossRate = lossRate;
		this.packetCount = packetCount;
		this.lostPackets = lostPackets;
		this.rateVariance = rateVariance;
		this.retryCount = retryCount;
		this.errorCount = errorCount;
		this.scoreA = scoreA;
		this.scoreB = scoreB;
		this.latencyList = latencyList;
		this.jitterList = jitterList;
		this.lossList = lossList;
		this.priorityA = priorityA;
		this.priorityB = priorityB;
		this.priorityC = priorityC;
		this.signalStrength = signalStrength;
		this.signalQuality = signalQuality;
		this.cellId = cellId;
		this.areaCode = areaCode;
		this.countryCode = countryCode;
		this.networkCode = networkCode;
		this.radioType = radioType;
		this.channel = channel;
		this.bandwidth = bandwidth;
		this.frequency = frequency;
		this.rank = rank;
		this.carrierCount = networkCount;
		this.networkName = description;
		this.attempts = totalAttempts;
		this.failures = failures;
		this.successes = successes;
		// Parameters map to fields as in the other constructor: threadCount goes to mode, and
		// batchNum goes to batchOffset.
		this.mode = threadCount;
		this.batchSize = batchSize;
		this.batchOffset = batchNum;
	}

	/**
	 * Returns the LATENCY LIST
	 * 
	 * @return the LATENCY LIST
	 */
	String getLatencyList() {
		return latencyList;
	}

	/**
	 * Returns the JITTER LIST
	 * 
	 * @return the JITTER LIST
	 */
	String getJitterList() {
		return jitterList;
	}

	/**
	 * Returns the LOSS LIST
	 * 
	 * @return the LOSS LIST
	 */
	String getLossList() {
		return lossList;
	}

	/**
	 * Returns the CONNECTION TYPE
	 * 
	 * @return the CONNECTION TYPE
	 */
	int getConnectionType() {
		return connectionType;
	}

	/**
	 * Whether the test is enabled
	 * 
	 * @return the BOOLEAN value
	 */
	boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the test timeout interval
	 * 
	 * @return the test timeout interval
	 */
	long getTimeoutMillis() {
		return timeoutMillis;
	}

	/**
	 * Returns the test interval.
	 * 
	 * @return the interval
	 */
	long getIntervalMillis() {
		return intervalMillis;
	}

	/**
	 * Whether the test is running
	 * 
	 * @return the BOOLEAN value
	 */
	boolean isRunning() {
		return running;
	}

	/**
	 * The duration.
	 * 
	 * @return the duration
	 */
	long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * The sample size.
	 * 
	 * @return the sample size
	 */
	long getSampleSize() {
		return sampleSize;
	}

	/**
	 * The deadline.
	 * 
	 * @return the deadline
	 */
	long getDeadlineMillis() {
		return deadlineMillis;
	}

	/**
	 * The maximum number of bytes used by the test
	 * 
	 * @return the maximum number of bytes used by the test
	 */
	long getMaxBytes() {
		return maxBytes;
	}

	/**
	 * The Total Bytes used by the test
	 * 
	 * @return the Total Bytes used by the test
	 */
	long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * The total time taken by the test
	 * 
	 * @return the total time taken by the test
	 */
	long getTotalTimeMillis() {
		return totalTimeMillis;
	}

	/**
	 * The number of samples taken by the test
	 * 
	 * @return the number of samples taken by the test
	 */
	int getSampleCount() {
		return sampleCount;
	}

	/**
	 * The average rate of the test
	 * 
	 * @return the average rate of the test
	 */
	double getAverageRate() {
		return averageRate;
	}

	/**
	 * The Peak Rate of the test
	 * 
	 * @return the Peak Rate of the test
	 */
	double getPeakRate() {
		return peakRate;
	}

	/**
	 * The minimum rate of the test
	 * 
	 * @return the minimum rate of the test
	 */
	double getMinRate() {
		return minRate;
	}

	/**
	 * The rate deviation of the test
	 * 
	 * @return the rate deviation of the test
	 */
	double getRateDeviation() {
		return rateDeviation;
	}

	/**
	 * The mean rate of the test
	 * 
	 * @return the mean rate of the test
	 */
	double getMeanRate() {
		return meanRate;
	}

	/**
	 * The rate ratio of the test
	 * 
	 * @return the rate ratio of the test
	 */
	double getRateRatio() {
		return rateRatio;
	}

	/**
	 * The first timestamp of the test
	 * 
	 * @return the first Timestamp of the test
	 */
	long getFirstTimestamp() {
		return firstTimestamp;
	}

	/**
	 * The last timestamp of the test
	 * 
	 * @return the last timestamp of the test
	 */
	long getLastTimestamp() {
		return lastTimestamp;
	}

	/**
	 * The Loss Rate of the test
	 * 
	 * @return the loss rate of the test
	 */
	double getLossRate() {
		return lossRate;
	}

	/**
	 * The Packet Count of the test
	 * 
	 * @return the Packet Count of the test
	 */
	long getPacketCount() {
		return packetCount;
	}

	/**
	 * The number of Lost Packets of the test
	 * 
	 * @return the Lost Packets count of the test
	 */
	long getLostPackets() {
		return lostPackets;
	}

	/**
	 * The rate variance of the test
	 * 
	 * @return the rate variance of the test
	 */
	double getRateVariance() {
		return rateVariance;
	}

	/**
	 * The retry count of the test
	 * 
	 * @return the retry count of the test
	 */
	int getRetryCount() {
		return retryCount;
	}

	/**
	 * The error count of the test
	 * 
	 * @return the error count of the test
	 */
	int getErrorCount() {
		return errorCount;
	}

	/**
	 * The Score A of the test
	 * 
	 * @return the Score A of the test
	 */
	double getScoreA() {
		return scoreA;
	}

	/**
	 * The score B of the test
	 * 
	 * @return the Score B of the test
	 */
	double getScoreB() {
		return scoreB;
	}

	/**
	 * The signal strength
	 * 
	 * @return the signalStrength
	 */
	int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * The signal quality
	 * 
	 * @return the signalQuality
	 */
	int getSignalQuality() {
		return signalQuality;
	}

	/**
	 * The cell Id
	 * 
	 * @return the cellId
	 */
	int getCellId() {
		return cellId;
	}

	/**
	 * The Area Code
	 * 
	 * @return the areaCode
	 */
	int getAreaCode() {
		return areaCode;
	}

	/**
	 * The country code
	 * 
	 * @return the countryCode
	 */
	int getCountryCode() {
		return countryCode;
	}

	/**
	 * The Network Code
	 * 
	 * @return the networkCode
	 */
	int getNetworkCode() {
		return networkCode;
	}

	/**
	 * The Radio Type
	 * 
	 * @return the radioType
	 */
	int getRadioType() {
		return radioType;
	}

	/**
	 * The channel
	 * 
	 * @return the channel
	 */
	int getChannel() {
		return channel;
	}

	/**
	 * The Bandwidth
	 * 
	 * @return the bandwidth
	 */
	int getBandwidth() {
		return bandwidth;
	}

	/**
	 * The Frequency
	 * 
	 * @return the frequency
	 */
	int getFrequency() {
		return frequency;
	}

	/**
	 * The rank
	 * 
	 * @return the rank
	 */
	int getRank() {
		return rank;
	}

	/**
	 * The carrier count
	 * 
	 * @return the carrierCount
	 */
	int getCarrierCount() {
		return carrierCount;
	}

	/**
	 * The network name
	 * 
	 * @return the network Name
	 */
	String getNetworkName() {
		return networkName;
	}

	/**
	 * The sequence
	 * 
	 * @return the sequence
	 */
	String getSequence() {
		return sequence;
	}

	/**
	 * The number of attempts to run a test
	 * 
	 * @return the attempts
	 */
	int getAttempts() {
		return attempts;
	}

	/**
	 * The number of successful runs of a test
	 * 
	 * @return the successes
	 */
	int getSuccesses() {
		return successes;
	}

	/**
	 * The number of failures
	 * 
	 * @return the failures
	 */
	int getFailures() {
		return failures;
	}

	/**
	 * The first priority of the test
	 * 
	 * @return the priorityA
	 */
	int getPriorityA() {
		return priorityA;
	}

	/**
	 * The second priority of the test
	 * 
	 * @return the priorityB
	 */
	int getPriorityB() {
		return priorityB;
	}

	/**
	 * The third priority of the test
	 * 
	 * @return the priorityC
	 */
	int getPriorityC() {
		return priorityC;
	}

	/**
	 * Gets the mode
	 * 
	 * @return the mode
	 */
	int getMode() {
		return mode;
	}

	/**
	 * Gets the batch size
	 * 
	 * @return the batchSize
	 */
	int getBatchSize() {
		return batchSize;
	}

	/**
	 * Gets the batch offset
	 * 
	 * @return the batchOffset
	 */
	int getBatchOffset() {
		return batchOffset;
	}

}
