package com.pritavex.sdk.framework;

/**
 * The Class TestConfigStore.
 */
class TestConfigStore {

    /**
     * Sets the server response test packets.
     *
     * @param numberOfServerResponseTestPackets the new server response test packets
     */
    static void setServerResponseTestPackets(final int numberOfServerResponseTestPackets) {
        // The preference key text is used as it stands, and each setter has to use the same key as
        // its getter.
        PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getNumberOfServerResponseTestPackets()",
                numberOfServerResponseTestPackets);
    }

    /**
     * Gets the server response test packets.
     *
     * @return the server response test packets
     */
    static int getServerResponseTestPackets() {
        // The broadcast default applies until a value has been stored.
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getNumberOfServerResponseTestPackets()",
                BroadcastKeys.DEFAULT_SERVER_RESPONSE_TEST_PACKETS);
    }

    /**
     * Sets the server response test packet size.
     *
     * @param sizeInBytes the new server response test packet size
     */
    static void setServerResponseTestPacketSize(final int sizeInBytes) {
            PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                    "TTQoSSDK.getServerResponseTestPacketSize()", sizeInBytes);
    }

    /**
     * Gets the server response test packet size.
     *
     * @return the server response test packet size
     */
    static int getServerResponseTestPacketSize() {
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getServerResponseTestPacketSize()",
                BroadcastKeys.DEFAULT_SERVER_RESPONSE_TEST_PACKET_SIZE);
    }

    /**
     * Sets the server response test time out.
     *
     * @param timeOutValueMs the new server response test time out
     */
    static void setServerResponseTestTimeOut(final int timeOutValueMs) {
            PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                    "TTQoSSDK.getServerResponseTestTimeOut()", timeOutValueMs);
    }

    /**
     * Gets the server response test time out.
     *
     * @return the server response test time out
     */
    static int getServerResponseTestTimeOut() {
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getServerResponseTestTimeOut()",
                BroadcastKeys.DEFAULT_SERVER_RESPONSE_TEST_TIMEOUT);
    }

    /**
     * Sets the server response test delay.
     *
     * @param delayTimeMs the new server response test delay
     */
    static void setServerResponseTestDelayBetweenPackets(final int delayTimeMs) {
            PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                    "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", delayTimeMs);
    }

    /**
     * Gets the server response test delay.
     *
     * @return the server response test delay
     */
    static int getServerResponseTestDelayBetweenPackets() {
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getServerResponseTestDelayBetweenPackets()",
                BroadcastKeys.DEFAULT_SERVER_RESPONSE_DELAY_BETWEEN_PACKETS);
    }

    /**
     * Sets the throughput test download time out.
     *
     * @param timeOutValueMs the new throughput test download time out
     */
    static void setThroughputTestDownloadTimeOut(final int timeOutValueMs) {
            PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                    "TTQoSSDK.getThroughputTestDownloadTimeOut()", timeOutValueMs);
    }

    /**
     * Gets the throughput test download time out.
     *
     * @return the throughput test download time out
     */
    static int getThroughputTestDownloadTimeOut() {
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getThroughputTestDownloadTimeOut()",
                BroadcastKeys.DEFAULT_THROUGHPUT_DOWNLOAD_TIMEOUT);
    }

    /**
     * Sets the throughput test upload time out.
     *
     * @param timeOutValueMs the new throughput test upload time out
     */
    static void setThroughputTestUploadTimeOut(final int timeOutValueMs) {
            PreferenceStore.setIntPreference(SdkGlobals.getAppContext(),
                    "TTQoSSDK.getThroughputTestUploadTimeOut()", timeOutValueMs);
    }

    /**
     * Gets the throughput test upload time out.
     *
     * @return the throughput test upload time out
     */
    static int getThroughputTestUploadTimeOut() {
        return PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getThroughputTestUploadTimeOut()",
                BroadcastKeys.DEFAULT_THROUGHPUT_UPLOAD_TIMEOUT);
    }

    /**
     * Sets the throughput test size.
     *
     * @param size the new throughput test size
     */
    static void setThroughputTestSize(NetworkTypeResolver size) {
        final int val = size.getValue();
        // Stores only the int value, and fromValue turns it back into a NetworkTypeResolver on
        // read.
        PreferenceStore.setIntPreference(SdkGlobals.getAppContext(), "TTQoSSDK.getThroughputTestSize()", val);
    }

    /**
     * Gets the throughput test size.
     *
     * @return the throughput test size
     */
    static NetworkTypeResolver getThroughputTestSize() {
        int val = PreferenceStore.getIntPreference(SdkGlobals.getAppContext(),
                "TTQoSSDK.getThroughputTestSize()",
                BroadcastKeys.DEFAULT_THROUGHPUT_TEST_SIZE.getValue());
        // An unknown stored int goes straight to fromValue; what that returns for it is decided
        // there.
        return NetworkTypeResolver.fromValue(val);
    }

    /**
     * Sets the dynamic test string.
     *
     * @param dynamicTestString the new dynamic test string
     */
    static void setDynamicTestString(final String dynamicTestString) {
        PreferenceStore.setStringPreference(SdkGlobals.getAppContext(),
                "TNAT_SDK_SystemConfiguration.getDynamicTestString", dynamicTestString);
    }

    /**
     * Gets the dynamic test string.
     *
     * @return the dynamic test string
     */
    static String getDynamicTestString() {
        // Returns null when no dynamic test string has been stored.
        return PreferenceStore.getStringPreference(SdkGlobals.getAppContext(),
                "TNAT_SDK_SystemConfiguration.getDynamicTestString", null);
    }
}
