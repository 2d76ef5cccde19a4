/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint), which no Maven
 * repository serves. No fingerprint module is registered here, so it reports no hardware and no
 * enrolled fingerprint, and an authentication attempt fails at once (fatal, NO_HARDWARE), as the
 * real library does on a device without a sensor. Only the members the app calls.
 */
package com.github.ajalt.reprint.core;

public class Reprint {

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                "No fingerprint hardware", 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
