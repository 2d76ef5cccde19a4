/*
 * Holds one global numeric log level and three flags derived from it, and setLogLevel keeps the
 * flags in step whenever the level changes.
 */
package com.zenrelix.lib.log;

public class LogConfig {

    public static int LOGLEVEL = 3;

    /**
     * With the default level of 3, all three flags start as true.
     */
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean INFO = LOGLEVEL > 1;
    public static boolean DEBUG = LOGLEVEL > 2;
    public static int WARN_LOGLEVEL = 1;
    public static int INFO_LOGLEVEL = 2;
    public static int ERROR_LOGLEVEL = 0;
    public static int DEBUG_LOGLEVEL = 3;

    public static void setLogLevel(int logLevel) {
        LOGLEVEL = logLevel;
        WARN = LOGLEVEL > 0;
        INFO = LOGLEVEL > 1;
        DEBUG = LOGLEVEL > 2;
    }
}
