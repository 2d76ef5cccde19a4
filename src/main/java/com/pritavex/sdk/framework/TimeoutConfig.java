/*
 * Holds the parameter values for a test, each behind a getter and setter, with setters passing
 * values through SdkUtilityFunctions.sanitizeInt and the buffer size also bounded above. The two
 * constructors leave objects in different starting states.
 */
package com.pritavex.sdk.framework;

/**
 * This class provides getters and setters for test parameters. Every value
 * except the flags is sanitized when set.
 *
 */
class TimeoutConfig {

    /**
     * Download size, upload size, packet count and packet size start at TUException's default
     * value; the other five numeric fields start at its unset value.
     */
    private int downloadSize = TUException.getDefaultValue();

    private int uploadSize = TUException.getDefaultValue();

    private int packetCount = TUException.getDefaultValue();

    private int packetSize = TUException.getDefaultValue();

    private int testDelay = TUException.getUnsetValue();

    private int bufferSize = TUException.getUnsetValue();

    private int retryCount = TUException.getUnsetValue();

    private int interval = TUException.getUnsetValue();

    private int limit = TUException.getUnsetValue();

    private int flags = 0;

    /**
     * Replaces the unset value with the default for the five fields that start unset, so after
     * this constructor every numeric field holds the default.
     */
    protected TimeoutConfig() {
        testDelay = TUException.getDefaultValue();
        bufferSize = TUException.getDefaultValue();
        retryCount = TUException.getDefaultValue();
        interval = TUException.getDefaultValue();
        limit = TUException.getDefaultValue();
    }

    /**
     * Unlike the no-argument constructor, this one leaves test delay, buffer size, retry count,
     * interval and limit at the unset value; only the two sizes are set, through their sanitizing
     * setters.
     */
    protected TimeoutConfig(int downloadSize, int uploadSize) {
        this.setDownloadSize(downloadSize);
        this.setUploadSize(uploadSize);
    }

    protected int getDownloadSize() {
        return downloadSize;
    }

    protected void setDownloadSize(int downloadSize) {
        this.downloadSize = SdkUtilityFunctions.sanitizeInt(downloadSize);
    }

    protected int getUploadSize() {
        return uploadSize;
    }

    protected void setUploadSize(int uploadSize) {
        this.uploadSize = SdkUtilityFunctions.sanitizeInt(uploadSize);
    }

    protected int getPacketCount() {
        return packetCount;
    }

    protected void setPacketCount(int packetCount) {
        this.packetCount = SdkUtilityFunctions.sanitizeInt(packetCount);
    }

    protected int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = SdkUtilityFunctions.sanitizeInt(packetSize);
    }

    public int getTestDelay() {
        return testDelay;
    }

    protected void setTestDelay(int testDelay) {
        this.testDelay = SdkUtilityFunctions.sanitizeInt(testDelay);
    }

    public int getBufferSize() {
        return bufferSize;
    }

    protected void setBufferSize(int bufferSize) {
        // Values above 511 fall back to the default value.
        if (bufferSize > 511) {
            // Example: 600 becomes the default value, which then still passes through sanitizeInt;
            // 511 itself is kept and only sanitized.
            bufferSize = TUException.getDefaultValue();
        }
        this.bufferSize = SdkUtilityFunctions.sanitizeInt(bufferSize);
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = SdkUtilityFunctions.sanitizeInt(retryCount);
    }

    protected int getInterval() {
        return interval;
    }

    protected void setInterval(int interval) {
        this.interval = SdkUtilityFunctions.sanitizeInt(interval);
    }

    protected int getLimit() {
        return limit;
    }

    protected void setLimit(int limit) {
        this.limit = SdkUtilityFunctions.sanitizeInt(limit);
    }

    protected int getFlags() {
        return flags;
    }

    /**
     * Flags are stored as given, with no sanitizing, and start at 0.
     */
    protected void setFlags(int flags) {
        this.flags = flags;
    }
}
