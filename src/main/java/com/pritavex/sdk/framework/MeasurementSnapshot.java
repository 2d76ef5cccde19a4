/*
 * Flat record of one measurement as seen by the rest of the SDK. Fields start at
 * TUException.getDefaultValue(), with technology at NetworkType.UNKNOWN's code. The package
 * constructor copies the base fields and then, by runtime type, the cell or wifi fields from a
 * MeasurementBase. A plain base of UNKNOWN type instead switches the non-base fields to
 * TUException.getUnsetValue(). The protected all-fields constructor sets every field directly, and
 * only bytesDown and bytesUp can change afterwards.
 */
package com.pritavex.sdk.framework;

public class MeasurementSnapshot {

    /**
     * Defaults use getDefaultValue(); resetDefaults replaces them with getUnsetValue(), so the two
     * sentinels mark different cases.
     */
    private NetworkType2 networkType = NetworkType2.UNKNOWN;
    private int technology = NetworkType.UNKNOWN.getCode();
    private String label = "";
    private long timestamp = TUException.getDefaultValue();
    private int signalStrength = TUException.getDefaultValue();
    private int signalLevel = TUException.getDefaultValue();
    /**
     * The id fields are Strings, so they hold the numeric sentinel's decimal text.
     */
    private String primaryId = String.valueOf(TUException.getDefaultValue());
    private String secondaryId = String.valueOf(TUException.getDefaultValue());
    private long bytesDown = TUException.getDefaultValue();
    private long bytesUp = TUException.getDefaultValue();
    private int latency = TUException.getDefaultValue();
    private int jitter = TUException.getDefaultValue();
    private int sessionId = TUException.getDefaultValue();
    private int lossRate = TUException.getDefaultValue();
    private int duration = TUException.getDefaultValue();    
    private int errorCount = TUException.getDefaultValue();
    private int packetCount = TUException.getDefaultValue();
    private int qualityScore = TUException.getDefaultValue();
    private int count = TUException.getDefaultValue();

    protected MeasurementSnapshot() {
    }

    /**
     * copyBase runs first so networkType is known before the branch. A plain base whose type is
     * not UNKNOWN keeps the getDefaultValue sentinels in all other fields. Example: wrapBasic(t,
     * UNKNOWN) ends with every non-base field unset and technology at UNKNOWN's code.
     */
    MeasurementSnapshot(MeasurementBase inputTrackedInfo) {
	copyBase(inputTrackedInfo);
	if (inputTrackedInfo instanceof CellConnectionInfo) {
	    copyCell((CellConnectionInfo) inputTrackedInfo);
	} else if (inputTrackedInfo instanceof WifiConnectionInfo) {
	    copyWifi((WifiConnectionInfo) inputTrackedInfo);
	} else if (inputTrackedInfo.getNetworkType() == NetworkType2.UNKNOWN) {
	    resetDefaults();
	}
    }

    /**
     * Arguments fill fields strictly by position, not by name. For example, inputSsid fills
     * primaryId, inputStartTime fills bytesDown, inputPsc fills sessionId and inputCellId fills
     * count.
     */
    protected MeasurementSnapshot(NetworkType2 inputType, int inputSubType, String inputName, long inputTimestamp, int inputStrength, int inputLevel,
	    String inputSsid, String inputBssid, long inputStartTime, long inputEndTime, int inputRssi, int inputBer, int inputPsc, int inputWifiEcno,
	    int inputCellEcno, int inputWifiRscp, int inputCellRscp, int inputLac, int inputCellId) {
	this.networkType = inputType;
	this.technology = inputSubType;
	this.label = inputName;
	this.timestamp = inputTimestamp;
	this.signalStrength = inputStrength;
	this.signalLevel = inputLevel;
	this.primaryId = inputSsid;
	this.secondaryId = inputBssid;
	this.bytesDown = inputStartTime;
	this.bytesUp = inputEndTime;
	this.latency = inputRssi;
	this.jitter = inputBer;
	this.sessionId = inputPsc;
	this.lossRate = inputWifiEcno;
	this.duration = inputCellEcno;
	this.errorCount = inputWifiRscp;
	this.packetCount = inputCellRscp;
	this.qualityScore = inputLac;
	this.count = inputCellId;
    }

    private void copyBase(MeasurementBase measurement) {
	this.networkType = measurement.getNetworkType();
	this.timestamp = measurement.getTimestamp();
	this.sessionId = measurement.getSessionId();
    }

    /**
     * Wifi values fill primaryId, secondaryId, bytesDown, bytesUp and errorCount (from getRssi);
     * the cell-only fields keep their defaults.
     */
    private void copyWifi(WifiConnectionInfo measurement) {
	this.primaryId = measurement.getSsid();
	this.secondaryId = measurement.getBssid();
	this.bytesDown = measurement.getStartTime();
	this.bytesUp = measurement.getEndTime();
	this.errorCount = measurement.getRssi();
    }

    /**
     * Cell readings go into the generic slots in the order below, e.g. getCellId into
     * signalStrength, getPsc into lossRate and getRscp into count. Readers must follow this
     * mapping rather than the field names.
     */
    private void copyCell(CellConnectionInfo measurement) {
	this.technology = measurement.getTechnology();
	this.label = measurement.getNetworkOperator();
	this.signalStrength = measurement.getCellId();
	this.signalLevel = measurement.getLac();
	this.latency = measurement.getRssi();
	this.jitter = measurement.getBer();
	this.lossRate = measurement.getPsc();
	this.packetCount = measurement.getEcNo();
	this.duration = measurement.getCellSignal();
	this.qualityScore = measurement.getEcio();
	this.count = measurement.getRscp();
    }

    /**
     * networkType, timestamp and sessionId stay as copyBase set them. The label and the String ids
     * get the unset sentinel's text form.
     */
    private void resetDefaults() {
	primaryId = String.valueOf(TUException.getUnsetValue());
	secondaryId = String.valueOf(TUException.getUnsetValue());
	bytesDown = TUException.getUnsetValue();
	bytesUp = TUException.getUnsetValue();
	errorCount = TUException.getUnsetValue();
	label = String.valueOf(TUException.getUnsetValue());
	signalStrength = TUException.getUnsetValue();
	signalLevel = TUException.getUnsetValue();
	latency = TUException.getUnsetValue();
	jitter = TUException.getUnsetValue();
	lossRate = TUException.getUnsetValue();
	packetCount = TUException.getUnsetValue();
	duration = TUException.getUnsetValue();
	qualityScore = TUException.getUnsetValue();
	count = TUException.getUnsetValue();
	technology = NetworkType.UNKNOWN.getCode();
    }

    protected NetworkType2 getNetworkType() {
	return networkType;
    }

    protected int getTechnology() {
	return technology;
    }

    protected String getLabel() {
	return label;
    }

    protected long getTimestamp() {
	return timestamp;
    }

    protected int getSignalStrength() {
	return signalStrength;
    }

    protected int getSignalLevel() {
	return signalLevel;
    }

    protected String getPrimaryId() {
	return primaryId;
    }

    protected String getSecondaryId() {
	return secondaryId;
    }

    protected long getBytesDown() {
	return bytesDown;
    }

    protected long getBytesUp() {
	return bytesUp;
    }

    protected int getLatency() {
	return latency;
    }

    protected int getJitter() {
	return jitter;
    }

    protected int getSessionId() {
	return sessionId;
    }

    protected int getLossRate() {
	return lossRate;
    }

    public int getQualityScore() {
	return qualityScore;
    }

    public int getCount() {
	return count;
    }

    protected int getDuration() {
	return duration;
    }

    protected int getErrorCount() {
	return errorCount;
    }

    protected int getPacketCount() {
	return packetCount;
    }

    /**
     * These two setters are the only way to change a snapshot after construction.
     */
    protected void setBytesDown(long bytesDown) {
	this.bytesDown = bytesDown;
    }

    protected void setBytesUp(long bytesUp) {
	this.bytesUp = bytesUp;
    }
}
