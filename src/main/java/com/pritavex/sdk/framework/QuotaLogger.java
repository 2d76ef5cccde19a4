package com.pritavex.sdk.framework;

/**
 * The Class QuotaLogger.
 */
class QuotaLogger {

    /** The Constant DEFAULT_QUOTA_DAYS. */
    private static final int DEFAULT_QUOTA_DAYS = 1;

    /** The Constant DEFAULT_RETRY_LIMIT. */
    private static final int DEFAULT_RETRY_LIMIT = 3;

    /** The Constant MILLIS_PER_DAY. */
    private static final long MILLIS_PER_DAY = 86400000L;

    /** The logger. */
    private static LoggerBase logger;

    /** The quota exceeded. */
    private static boolean quotaExceeded;

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    private static LoggerBase getLogger() {
        while (logger == null) {
            AutomatedCollector.setupLogging();
        }
        return logger;
    }

    /**
     * Sets the logger.
     *
     * @param logger the new logger
     */
    static void setLogger(final LoggerBase logger) {
        // Setting the logger also routes Logger callbacks into logAtLevel, so every level logged
        // through Logger is counted against the quota.
        QuotaLogger.logger = logger;
        QuotaLogger.registerErrorCallback();
    }

    /**
     * Register error callback.
     */
    private static void registerErrorCallback() {
        Logger.setCallback(new Logger.LogCallback() {
            @Override
            public final void logAtLevel(final int priority, final String tag, final String msg,
                    final Exception e) {
                QuotaLogger.logAtLevel(priority, tag, msg, e);
            }
        });
    }

    /**
     * Gets the retry limit.
     *
     * @return the retry limit
     */
    static int getRetryLimit() {
        int retryLimit = QuotaLogger.getLogger().getRetryLimit(SdkGlobals.getAppContext());
        // Both the MIN_VALUE sentinel and the SDK error code mean the stored limit could not be
        // read, so the default of 3 is used instead.
        if (retryLimit == Integer.MIN_VALUE || retryLimit == TUException.getErrorCode()) {
            retryLimit = DEFAULT_RETRY_LIMIT;
        }
        return retryLimit;
    }

    /**
     * Check quota exceeded.
     *
     * @return true, if successful
     */
    private static boolean checkQuotaExceeded() {

        // Read the time once so the rollover check and any later reset see the same instant.
        final long currentTime = System.currentTimeMillis();

        // Once the flag is set, no count is kept and no rollover is checked here; the flag is
        // cleared only by rollOverIfDue, which this path skips while exceeded.
        if (!isQuotaExceeded()) {
            rollOverIfDue(currentTime);

            // The count grows before the limit check, so with a limit of 3 the third error in a
            // period trips the kill switch.
            final int currentCount = incrementCount();

            if (currentCount >= QuotaLogger.getRetryLimit()) {
                // Setting the flag comes first, so a failure in the kill switch or stop call still
                // blocks further logging.
                try {
                    setQuotaExceeded(true);
                    PreferenceStore.setKillSwitchActivated(SdkGlobals.getAppContext(), true);
                    AutomatedCollector.fullStop(false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isQuotaExceeded();
    }

    /**
     * Starts a new period and clears the error count and kill switch if the current period has
     * elapsed.
     *
     * @param currentTime the current time
     * @return true, if the period had elapsed
     */
    static boolean rollOverIfDue(final long currentTime) {
        // Rollover clears the in-memory flag, the period start, the count and the stored kill
        // switch together, so a new period starts with nothing carried over.
        final boolean rollover = QuotaLogger.isPeriodElapsed(currentTime);
        if (rollover) {
            setQuotaExceeded(false);
            QuotaLogger.saveLastResetTime(currentTime);
            resetCount();
            PreferenceStore.setKillSwitchActivated(SdkGlobals.getAppContext(), false);
        }
        return rollover;
    }

    /**
     * Is quota exceeded? true for yes.
     *
     * @param exceeded the new quota exceeded
     */
    protected static void setQuotaExceeded(final boolean exceeded) {
        quotaExceeded = exceeded;
    }

    /**
     * Checks if is quota exceeded.
     *
     * @return true, if is quota exceeded
     */
    private static boolean isQuotaExceeded() {
        return quotaExceeded;
    }

    /**
     * Increment count.
     *
     * @return the new count
     */
    static int incrementCount() {
        // Read and write are separate calls, so two threads counting at once can lose an
        // increment.
        final int count = PreferenceStore.getErrorCountInPeriod(SdkGlobals.getAppContext()) + 1;
        return PreferenceStore.setErrorCountInPeriod(SdkGlobals.getAppContext(), count);
    }

    /**
     * Reset count.
     *
     * @return the int
     */
    static int resetCount() {
        return PreferenceStore.setErrorCountInPeriod(SdkGlobals.getAppContext(), 0);
    }

    /**
     * Save last reset time.
     *
     * @param time the time
     */
    static void saveLastResetTime(final long time) {
        PreferenceStore.setErrorPeriodStartTime(SdkGlobals.getAppContext(), time);
    }

    /**
     * Checks if is period elapsed.
     *
     * @param currentTime the current time
     * @return true, if is period elapsed
     */
    static boolean isPeriodElapsed(final long currentTime) {
        final long periodStartTime = PreferenceStore.getErrorPeriodStartTime(SdkGlobals
                .getAppContext());
        // With one quota day the period ends 86,400,000 ms after its start. A start time of 0
        // makes any current time count as elapsed.
        final long periodEndTime = periodStartTime
                + QuotaLogger.getQuotaDays() * MILLIS_PER_DAY;
        return currentTime >= periodEndTime;
    }

    /**
     * Logs a message at the given level. For levels accepted by {@link LogLevel#isLoggable(int)}
     * the error quota is checked and the tag is suffixed with the number of errors in the current
     * period. Database errors found in the throwable start an automatic repair.
     *
     * @param priority The log level of the message coming in
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     * @param throwable The throwable to log, may be null
     * @return True if number of errors is now over limit, False otherwise
     */
    protected static boolean logAtLevel(final int priority, final String tag,
            final String message, final Throwable throwable) {

        // Every entry point returns without logging when isOptedOut is false, so logging happens
        // only while it is true.
        if (!SdkGlobals.isOptedOut()) {
            return false;
        }

        // Only levels accepted by isLoggable count towards the quota
        final boolean resetFlag = LogLevel.isLoggable(priority) && checkQuotaExceeded();

        // Once the quota is exceeded the message is dropped, and no database repair is started.
        if (!resetFlag) {
            String newName = tag;

            // Add the error count to the tag for the same levels
            if (LogLevel.isLoggable(priority)) {
                final int count = PreferenceStore.getErrorCountInPeriod(SdkGlobals
                        .getAppContext());
                // The tag carries the count after this error was added, e.g. "Net: 2" for the
                // second error in the period.
                newName = tag + ": " + count;
            }

            getLogger().log(priority, newName, message, throwable);

            // check for database errors now that we have found an error
            if (throwable != null) {
                final DbErrorType type = SdkUtilityFunctions.getDbErrorType(throwable);
                if (type != DbErrorType.NOT_DB_ERROR) {
                    AutomatedCollector.startDbRepair(type);
                }
            }
        }

        return resetFlag;
    }

    /**
     * Logs a debug message with the error count of the current period appended to the tag.
     *
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     * @param stackTrace The stack trace text
     * @return True if number of errors is now over limit, False otherwise
     */
    protected static boolean logMessage(final String tag, final String message,
            final String stackTrace) {

        if (!SdkGlobals.isOptedOut()) {
            return false;
        }

        // Unlike logAtLevel, debug messages here always count towards the quota, whatever the
        // level.
        final boolean resetFlag = checkQuotaExceeded();

        if (!resetFlag) {
            final int count = PreferenceStore.getErrorCountInPeriod(SdkGlobals
                    .getAppContext());
            final String newName = tag + ": " + count;
            getLogger().debug(newName, message, stackTrace);
        }

        return resetFlag;
    }

    /**
     * Logs an error with the error count of the current period appended to the tag. Database
     * errors found in the throwable start an automatic repair.
     *
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     * @param throwable The throwable to log, may be null
     * @return True if number of errors is now over limit, False otherwise
     */
    protected static boolean logError(final String tag, final String message,
            final Throwable throwable) {

        if (!SdkGlobals.isOptedOut()) {
            return false;
        }

        // Every call counts as one error, even when throwable is null.
        final boolean resetFlag = checkQuotaExceeded();

        if (!resetFlag) {
            final int count = PreferenceStore.getErrorCountInPeriod(SdkGlobals
                    .getAppContext());
            final String newName = tag + ": " + count;
            getLogger().log(newName, message, throwable);

            // check for database errors now that we have found an error
            if (throwable != null) {
                final DbErrorType type = SdkUtilityFunctions.getDbErrorType(throwable);
                if (type != DbErrorType.NOT_DB_ERROR) {
                    AutomatedCollector.startDbRepair(type);
                }
            }
        }

        return resetFlag;
    }

    /**
     * Logs an info message.
     *
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     */
    static void logInfo(final String tag, final String message) {

        if (!SdkGlobals.isOptedOut()) {
            return;
        }

        // Info, debug and warning below skip the quota, so they neither count nor get dropped.
        getLogger().info(tag, message);
    }

    /**
     * Logs a debug message.
     *
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     */
    protected static void logDebug(final String tag, final String message) {
        if (!SdkGlobals.isOptedOut()) {
            return;
        }

        getLogger().debug(tag, message);
    }

    /**
     * Logs a warning message.
     *
     * @param tag The string tag to use for identifiers in the log
     * @param message The log message
     */
    protected static void logWarning(final String tag, final String message) {
        if (!SdkGlobals.isOptedOut()) {
            return;
        }

        getLogger().warning(tag, message);
    }

    /** Time (ms) the host app started the SDK. */
    private static long appStartTime;

    static void setAppStartTime(final long time) {
        appStartTime = time;
    }

    /**
     * Gets the quota days.
     *
     * @return the quota days
     */
    static int getQuotaDays() {
        return DEFAULT_QUOTA_DAYS;
    }
}
