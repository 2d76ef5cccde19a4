package com.zenrelix.callbox;

/** The app's call listener is one per process; a test's new app starts it afresh. */
public final class HostPhoneListener {

    private HostPhoneListener() {
    }

    /**
     * Clears the shared listener and the call state, so a call left open by an earlier test does
     * not carry into the next.
     */
    public static void reset() {
        CallBroadcastReceiver.phoneListener = null;
        MyPhoneListener.rec_started = false;
        MyPhoneListener.inCall = false;
        MyPhoneListener.currentFileData = null;
        MyPhoneListener.phoneNumber = null;
    }
}
