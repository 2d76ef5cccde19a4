package com.pritavex.sdk.framework;

/**
 * Connection class of the device. The codes match NetworkType3 (Wi-Fi 0, roaming Wi-Fi 1, mobile
 * 2, roaming mobile 3, none -1, unknown -2) and add the states with cell service but no data.
 */
enum NetworkType2 {
    /**
     * Lookup is by code, not ordinal, so the codes must stay fixed while the order may change.
     */
    UNKNOWN(-2), NONE(-1), WIFI(0), WIFI_ROAMING(1), MOBILE(2), MOBILE_ROAMING(3),
    CALL_SERVICE_ONLY(4), CALL_SERVICE_ONLY_ROAMING(5), NO_SERVICE(6);

    private final int code;

    NetworkType2(int code) {
        this.code = code;
    }

    /** The type with the given code; UNKNOWN for a code no type has. */
    static NetworkType2 fromCode(int code) {
        for (NetworkType2 type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // UNKNOWN also has code -2, so -2 and an unmatched code both give UNKNOWN.
        return UNKNOWN;
    }

    int getCode() { return code; }

    /**
     * All three getters return the same code.
     */
    int getRepresentation() { return code; }

    int getValue() { return code; }
}
