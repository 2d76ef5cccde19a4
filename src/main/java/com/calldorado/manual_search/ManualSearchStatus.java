package com.calldorado.manual_search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

/**
 * Ends a pending manual search with an error ("ERROR_NETWORK", "ERROR_SERVER_NO_RESULT", ...):
 * the search is no longer pending, the error is kept and told to the user.
 */
public final class ManualSearchStatus {

    private static ManualSearchStatus instance;
    private final Context context;
    private String lastError;

    private ManualSearchStatus(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ManualSearchStatus getInstance(Context context) {
        if (instance == null) {
            instance = new ManualSearchStatus(context);
        }
        return instance;
    }

    public void reportError(final String error) {
        DebugLog.w("ManualSearchStatus", "Manual search failed: " + error);
        lastError = error;
        CalldoradoApplication.getInstance(context).getClientConfig().setManualSearch(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Search failed (" + error + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getLastError() {
        return lastError;
    }
}
