package com.calldorado.manual_search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/**
 * Ends a pending manual search with an error ("ERROR_NETWORK", "ERROR_SERVER_NO_RESULT", ...):
 * the search is no longer pending and the user is told.
 */
public final class ManualSearchStatus {

    private final Context context;

    private ManualSearchStatus(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ManualSearchStatus getInstance(Context context) {
        // A new object on every call, not a shared instance.
        return new ManualSearchStatus(context);
    }

    public void reportError(final String error) {
        DebugLog.w("ManualSearchStatus", "Manual search failed: " + error);
        // Ends the pending search before the user is told.
        CalldoradoApplication.getInstance(context).getClientConfig().setManualSearch(false);
        // Toasts need the main thread, and reportError may be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Search failed (" + error + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
