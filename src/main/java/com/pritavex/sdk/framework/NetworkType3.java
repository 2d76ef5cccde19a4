package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * Network connection categories, each carrying an int code. A static table maps codes back to
 * constants, and the class fails to load if two constants share a code.
 */
enum NetworkType3 {

    None(-1),
    Wifi(0),
    WifiRoaming(1),
    Mobile(2),
    MobileRoaming(3),
    Unknown(-2);

    /**
     * *********
     * Private vars            *
     * **********
     */
    private final int value;

    private static final SparseArray<NetworkType3> byValue;

    static {
        NetworkType3[] values = NetworkType3.values();
        byValue = new SparseArray<>(values.length);
        for (NetworkType3 value : values) {
            // A duplicate code throws during static initialization, so the enum cannot load at
            // all.
            if (byValue.get(value.value) != null) {
                throw new RuntimeException("Duplicate representation number " + value.value + " for "
                        + value.name() + ", already assigned to " + byValue.get(value.value).name());
            }
            byValue.put(value.value, value);
        }
    }

    NetworkType3(int value) {
        this.value = value;
    }

    protected static NetworkType3 fromValue(int value) {
        // Codes not listed return null, not Unknown: fromValue(3) gives MobileRoaming and
        // fromValue(7) gives null.
        return byValue.get(value);
    }

    protected final int getValue() {
        return value;
    }
}
