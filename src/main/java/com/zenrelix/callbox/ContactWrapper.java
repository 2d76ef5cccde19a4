package com.zenrelix.callbox;

import android.os.Build;

/**
 * Which contacts API the platform has: the old Contacts tables before Eclair (API 5).
 */
public class ContactWrapper {
    public static final boolean PRE_ECLAIR = Build.VERSION.SDK_INT < 5;
}
