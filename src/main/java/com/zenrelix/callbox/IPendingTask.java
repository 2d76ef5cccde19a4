package com.zenrelix.callbox;

/**
 * Receives the status messages a NotificationHandler passes on (what, arg1, arg2).
 */
public interface IPendingTask {
    /**
     * Each code's meaning is set by the handler that sends it.
     */
    void onPendingTaskStatus(int what, int arg1, int arg2);
}
