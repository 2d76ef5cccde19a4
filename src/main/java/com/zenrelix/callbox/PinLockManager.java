package com.zenrelix.callbox;

import android.content.Context;
import android.os.SystemClock;

/**
 * PIN lock state for the running app. With a PIN set, the screens ask for it until it was entered
 * once; after that they ask again only when the app has been away (paused) longer than
 * LOCK_AFTER_MS.
 */
public class PinLockManager {
    static final long LOCK_AFTER_MS = 30 * 1000L;

    private static long lastPause = 0;
    private static boolean unlocked = false;

    public static boolean isPinSet() {
        return MainAppData.getInstance().getPinCode().length() > 0;
    }

    public static boolean showPinDialog(Context context) {
        if (!isPinSet()) {
            return false;
        }
        if (unlocked && lastPause > 0 && SystemClock.elapsedRealtime() - lastPause > LOCK_AFTER_MS) {
            unlocked = false;
        }
        return !unlocked;
    }

    public static void setLastPause() {
        lastPause = SystemClock.elapsedRealtime();
    }

    /** A right PIN unlocks the app; a wrong one leaves it locked. */
    public static boolean checkPin(String pin) {
        if (isPinSet() && MainAppData.getInstance().getPinCode().equals(pin)) {
            unlock();
            return true;
        }
        return false;
    }

    static void unlock() {
        unlocked = true;
        lastPause = 0;
    }
}
