package com.zenrelix.callbox;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services' token step (Play services is not on this machine): Gmail tries begin with
 * the OAuth token it would hand out for the chosen account.
 */
@Implements(className = "com.google.android.gms.auth.GoogleAuthUtil")
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "oauth-" + accountName;
    }
}
