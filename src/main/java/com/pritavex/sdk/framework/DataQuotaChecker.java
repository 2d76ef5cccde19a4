package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * The Class DataQuotaChecker.
 */
class DataQuotaChecker {

    /**
     * Checks if is within quota.
     *
     * @param context the context
     * @param megabytes the megabytes
     * @param dataLimit the data limit
     * @return true, if is within quota
     */
    static boolean isWithinQuota(final Context context, final int megabytes, final int dataLimit) {
        boolean isValid = true;
        // The quota applies only on mobile networks. On any other network the check always passes.
        if (CellInfoUtils.isMobileNetwork(context)) {
            isValid = NetworkQuota.isWithinLimit(context, megabytes, dataLimit);

        }
        return isValid;
    }

    /**
     * Checks if is within test quota.
     *
     * @param context the context
     * @param networkType the network type
     * @return true, if is within test quota
     */
    static boolean isWithinTestQuota(final Context context, final NetworkTypeResolver networkType) {
        boolean isValid = true;
        if (CellInfoUtils.isMobileNetwork(context)) {
            // The start and end of the window come from QuotaWindow for the given network type.
            final QuotaWindow w = new QuotaWindow(networkType);
            final long endQuota = w.getEnd();
            final long startQuota = w.getStart();
            // The cost checked is the configured packet count and packet size of the server
            // response test.
            isValid = NetworkQuota.isWithinWindow(context,
                    TestConfigStore.getServerResponseTestPackets(),
                    TestConfigStore.getServerResponseTestPacketSize(),
                    startQuota, endQuota);

        }
        return isValid;
    }
}
