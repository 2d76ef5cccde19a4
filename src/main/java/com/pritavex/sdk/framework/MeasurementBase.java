/*
 * Holds the fields shared by every measurement: network type, timestamp, and a sessionId filled
 * from SdkUtilityFunctions.getTimezoneOffsetSeconds(). Static factories build a plain, cell or
 * wifi measurement and wrap it in a MeasurementSnapshot, which copies fields according to the
 * runtime subtype.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class MeasurementBase {
    private NetworkType2 networkType;
    private long timestamp;
    private int sessionId;

    /**
     * The UNKNOWN and zero assignments are overwritten at once by the arguments.
     */
    MeasurementBase(long inputTimestamp, NetworkType2 inputType) {
        networkType = NetworkType2.UNKNOWN;
        timestamp = 0;
        sessionId = 0;
        networkType = inputType;
        timestamp = inputTimestamp;
        sessionId = SdkUtilityFunctions.getTimezoneOffsetSeconds();
    }

    void setNetworkType(NetworkType2 type) {
        this.networkType = type;
    }

    NetworkType2 getNetworkType() {
        return this.networkType;
    }

    int getSessionId() {
        return this.sessionId;
    }

    long getTimestamp() {
        return this.timestamp;
    }

    private static CellConnectionInfo buildDetailed(Context context, long inputTimestamp, NetworkType2 inputType) {
        return new CellConnectionInfo(context, inputTimestamp, inputType);
    }

    /**
     * When CellInfoUtils.isSupported is false, the wifi info gets false and NetworkType2.UNKNOWN,
     * and inputType is discarded.
     */
    private static WifiConnectionInfo buildTracked(Context context, long inputTimestamp, NetworkType2 inputType) {
        return CellInfoUtils.isSupported(context)
                ? new WifiConnectionInfo(context, inputTimestamp, true, inputType)
                : new WifiConnectionInfo(context, inputTimestamp, false, NetworkType2.UNKNOWN);
    }

    private static MeasurementBase buildBasic(long inputTimestamp, NetworkType2 inputType) {
        return new MeasurementBase(inputTimestamp, inputType);
    }

    /**
     * Callers receive only the snapshot; the built measurement object is not kept.
     */
    static MeasurementSnapshot wrapTracked(Context context, long inputTimestamp, NetworkType2 inputType) {
        return new MeasurementSnapshot(buildTracked(context, inputTimestamp, inputType));
    }

    static MeasurementSnapshot wrapDetailed(Context context, long inputTimestamp, NetworkType2 inputType) {
        return new MeasurementSnapshot(buildDetailed(context, inputTimestamp, inputType));
    }

    static MeasurementSnapshot wrapBasic(long inputTimestamp, NetworkType2 inputType) {
        return new MeasurementSnapshot(buildBasic(inputTimestamp, inputType));
    }
}
