package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * TestScheduler decides whether the passive and active tests of the SDK may run.
 * <UL>
 * <LI>Filter Configuration Network</LI>
 * <LI>Filter Configuration Location</LI>
 * </UL>
 */
class TestScheduler {

    /** The Constant TAG. */
    private static String TAG = "TNAT_SDK_NetworkFilter";

    /**
     * Matches network filter.
     *
     * @param tc the tc
     * @return true, if successful
     */
    static boolean matchesNetworkFilter(NetworkSample tc) {
        try {
            final int networkType = SdkGlobals.getNetworkTypeCode();
            // WifiRoaming is matched against the SSID filter in the same way as plain Wifi.
            final boolean wifi = networkType == NetworkType2.WIFI.getCode()
                    || networkType == NetworkType2.WIFI_ROAMING.getCode();

            // NetworkType.None is treated as mobile, so the operator filters apply even when there
            // is no connection.
            final boolean mobile = networkType == NetworkType2.MOBILE.getCode()
                    || networkType == NetworkType2.NONE.getCode()
                    || networkType == NetworkType2.MOBILE_ROAMING.getCode();
            if (wifi) {
                final ArrayList<String> ssidFilterList = ConfigSync
                        .splitFilter(tc.getSsidFilter());
                // An empty or null SSID filter lets every Wi-Fi network through.
                if (ssidFilterList == null || ssidFilterList.isEmpty()) {
                    return true;
                }

                // The SSID list is compared with the lowercased operator name, so the filter
                // entries must be lowercase to match.
                return listContains(ssidFilterList, SdkGlobals.getOperatorName().toLowerCase());
            } else if (mobile) {
                final ArrayList<String> mncmccOperatorShortList = ConfigSync
                        .splitFilter(tc.getShortOperatorFilter());
                final ArrayList<String> mncmccOperatorLongList = ConfigSync
                        .splitFilter(tc.getFullOperatorFilter());

                // If splitFilter returned null here, the isEmpty call throws and the catch returns
                // false.
                final boolean shortOk = !mncmccOperatorShortList.isEmpty();
                final boolean longOk = !mncmccOperatorLongList.isEmpty();

                if (shortOk && longOk) {
                    // The short filter is matched against the text before the first "|" in the
                    // network operator; the long filter against the full string.
                    return listContains(mncmccOperatorShortList, SdkGlobals
                            .getNetworkOperator().split("\\|")[0])
                            || listContains(mncmccOperatorLongList, SdkGlobals
                                    .getNetworkOperator());
                } else if (!shortOk && longOk) {
                    return listContains(mncmccOperatorLongList, SdkGlobals
                            .getNetworkOperator());
                } else if (shortOk && !longOk) {
                    return listContains(mncmccOperatorShortList, SdkGlobals
                            .getNetworkOperator().split("\\|")[0]);
                } else {
                    // With no operator filters at all, every mobile network is allowed.
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // This failure counts against the error quota through logError.
            QuotaLogger.logError(TAG, "Error during network ssid/mccmnc filtering.", e);
            return false;
        }
    }

    /**
     * List contains.
     *
     * @param list the list
     * @param id the id
     * @return true, if successful
     */
    private static boolean listContains(ArrayList<String> list, String id) {
        return list.contains(id);
    }

    /**
     * Checks if is tag allowed.
     *
     * @param context the context
     * @param ttType the tt type
     * @param tc the tc
     * @return true, if is tag allowed
     */
    static boolean isTagAllowed(Context context, TagType ttType, NetworkSample tc) {
        boolean allowed = false;

        // Rounded to seconds, matching the unit that the intervals and stored times are compared
        // in.
        long now = SdkUtilityFunctions.roundMillisToSeconds(System.currentTimeMillis());
        switch (ttType) {
        case PassiveTAG:
            allowed = isPassiveDue(context, now);
            break;
        case ResponseTAG:
            allowed = isTestAllowed(tc, context, now, false);
            break;
        case ThroughputTAG:
            allowed = isTestAllowed(tc, context, now, true);
            break;
        default:
            break;
        }

        return allowed;
    }

    /**
     * Checks if is test allowed.
     *
     * @param tc the tc
     * @param context the context
     * @param now the now
     * @param isThroughput the is throughput
     * @return true, if is test allowed
     */
    static boolean isTestAllowed(NetworkSample tc, Context context, long now, boolean isThroughput) {

        // The network and location filters are checked before the time since the last run.
        boolean isAllowed = isEnabledForNetwork(tc) && isDueForTest(context, now, isThroughput);
        return isAllowed;
    }

    /**
     * Increment and check limit.
     *
     * @param context the context
     * @param isThroughput the is throughput
     * @return true, if successful
     */
    static boolean incrementAndCheckLimit(final Context context, final boolean isThroughput) {
        int testCount;
        int testLimit;

        if (isThroughput) {
            // THROUGHPUT TEST
            testCount = PreferenceStore.getLocationThroughputTestCounter(context);
            testLimit = SdkGlobals.getSettings().locationThroughputTestLimit;
        } else {
            // RESPONSE TEST
            testCount = PreferenceStore.getLocationServerResponseTestCounter(context);
            testLimit = SdkGlobals.getSettings().locationServerResponseTestLimit;
        }

        // When the count reaches the limit the stored counter resets to 0 and true is returned.
        // With a limit of 3 that happens on every third call.
        testCount++;

        if (testCount >= testLimit) {
            resetCounter(context, isThroughput);
            return true;
        }

        saveCounter(context, testCount, isThroughput);
        return false;
    }

    /**
     * Save counter.
     *
     * @param context the context
     * @param value the value
     * @param isThroughput the is throughput
     */
    private static void saveCounter(final Context context, final int value,
            final boolean isThroughput) {
        if (isThroughput) {
            PreferenceStore.setLocationThroughputTestCounter(context, value);
        } else {
            PreferenceStore.setLocationServerResponseTestCounter(context, value);
        }
    }

    /**
     * Reset counter.
     *
     * @param context the context
     * @param isThroughput the is throughput
     */
    private static void resetCounter(final Context context, final boolean isThroughput) {
        if (isThroughput) {
            PreferenceStore.setLocationThroughputTestCounter(context, 0);
        } else {
            PreferenceStore.setLocationServerResponseTestCounter(context, 0);
        }
    }

    /**
     * Checks if is passive due.
     *
     * @param context the context
     * @param now the now
     * @return true, if is passive due
     */
    protected static boolean isPassiveDue(final Context context, final long now) {
        final long interval = SdkGlobals.getSettings().passiveTestInterval;
        // A last time of 0 (never run) makes the test due as soon as now is at least the interval.
        return now - getLastTestTime(context, TagType.PassiveTAG) >= interval;
    }

    /**
     * Checks if is response due.
     *
     * @param context the context
     * @param now the now
     * @return true, if is response due
     */
    private static boolean isResponseDue(final Context context, final long now) {
        final long interval = SdkGlobals.getSettings().responseTestInterval;
        return now - getLastTestTime(context, TagType.ResponseTAG) >= interval;
    }

    /**
     * Checks if is throughput due.
     *
     * @param context the context
     * @param now the now
     * @return true, if is throughput due
     */
    private static boolean isThroughputDue(final Context context, final long now) {
        final long interval = SdkGlobals.getSettings().throughputTestInterval;
        return now - getLastTestTime(context, TagType.ThroughputTAG) >= interval;
    }

    /**
     * Checks if is enabled for network.
     *
     * @param tc the tc
     * @return true, if is enabled for network
     */
    protected static boolean isEnabledForNetwork(final NetworkSample tc) {
        return matchesNetworkFilter(tc)
                && SdkUtilityFunctions.isLocationInFilter(
                        SdkGlobals.getSettings().locationFilter, true, null);
    }

    /**
     * Checks if is due for test.
     *
     * @param context the context
     * @param now the now
     * @param isThroughput the is throughput
     * @return true, if is due for test
     */
    protected static boolean isDueForTest(final Context context, final long now,
            final boolean isThroughput) {
        if (isThroughput) {
            return isThroughputDue(context, now);
        }
        return isResponseDue(context, now);
    }

    /**
     * Checks if is due since.
     *
     * @param context the context
     * @param now the now
     * @return true, if is due since
     */
    static boolean isDueSince(final Context context, final long now) {
        // The setter result is used as the return value, and the passive last-run time is recorded
        // as now.
        final boolean isDue = PreferenceStore.setPassiveTestCounter(context, now);

        return isDue;
    }

    /**
     * Gets the last test time.
     *
     * @param context the context
     * @param type the type
     * @return the last test time
     */
    static long getLastTestTime(final Context context, final TagType type) {
        long lastTestTime = 0;
        switch (type) {
        case PassiveTAG:
            lastTestTime = PreferenceStore.getPassiveTestCounter(context);

            break;
        case ResponseTAG:
            lastTestTime = getLastResponseTime(context);

            break;
        case ThroughputTAG:
            lastTestTime = getLastThroughputTime(context);
            break;
        default:
            break;
        }
        return lastTestTime;
    }

    /**
     * Gets the last throughput time.
     *
     * @param context the context
     * @return the long
     */
    protected static long getLastThroughputTime(final Context context) {
        long time = 0;
        final String value = SdkPrefs.getPreference(context, "TTQoS: LAST_THROUGHPUT_TEST_TIME");
        if (value != null) {
            // A stored value that is not a number throws NumberFormatException to the caller.
            time = Long.parseLong(value);
        }
        return time;
    }

    /**
     * Gets the last response time.
     *
     * @param context the context
     * @return the long
     */
    protected static long getLastResponseTime(final Context context) {
        long time = 0;
        final String value = SdkPrefs.getPreference(context,
                "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME");
        if (value != null) {
            time = Long.parseLong(value);
        }
        return time;
    }
}
