package com.pritavex.sdk.framework;

/** Whether data is reported even before the collection consent is known. */
class ReportSettings {
    /**
     * Volatile, so a change made on one thread is seen on the others without a lock.
     */
    private static volatile boolean forceReport = false;

    static void setForceReport(boolean force) {
        forceReport = force;
    }

    static boolean isForceReport() {
        return forceReport;
    }
}
