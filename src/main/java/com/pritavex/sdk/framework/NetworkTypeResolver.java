package com.pritavex.sdk.framework;

/** Size class of a throughput test; the value is the one stored in settings and test configs. */
enum NetworkTypeResolver {
    SMALL_TEST(1), MEDIUM_TEST(2), LARGE_TEST(3), CONTINUOUS_TEST(4);

    private final int value;

    NetworkTypeResolver(int value) {
        this.value = value;
    }

    int getValue() { return value; }

    /** The size with the given value; SMALL_TEST for any other value. */
    static NetworkTypeResolver fromValue(int value) {
        for (NetworkTypeResolver size : values()) {
            if (size.value == value) {
                return size;
            }
        }
        // Example: 0 or 5 gives SMALL_TEST.
        return SMALL_TEST;
    }

    /** Test configs name the size by the same number as their id. */
    static NetworkTypeResolver fromId(int id) {
        // A plain alias of fromValue.
        return fromValue(id);
    }

    static NetworkTypeResolver resolveType(int type) {
        // A plain alias of fromValue.
        return fromValue(type);
    }
}
