/*
 * Keeps one shared PremiumUnlock, created on the first getInstance call and holding that call's
 * Context; later calls return the same object and ignore their Context argument.
 */
package com.zenrelix.callbox;

import android.content.Context;

public class PremiumUnlock {


    Context m_ctx;

    static private PremiumUnlock instance;

    PremiumUnlock(Context ctx) {
        m_ctx = ctx;
    }

    static public PremiumUnlock getInstance(Context ctx) {
        if (instance == null) {
            instance = new PremiumUnlock(ctx);
        }
        return instance;
    }

    public void unlock() {

    }
}
