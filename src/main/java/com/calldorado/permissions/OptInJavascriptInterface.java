package com.calldorado.permissions;

import android.app.AlertDialog;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;

import java.util.List;

/**
 * The "Android" object of the opt-in page (assets/optin16-cdo50). The page reads its parameters,
 * shows dialogs, asks for the permissions and reports the user's choice through it; answers come
 * back through the page's permissionCallback(permission, result) and dialogResponse(accepted).
 */
final class OptInJavascriptInterface {

    private static final String TAG = "OptInJavascriptInterface";
    private final DynamicOptIn optIn;

    /**
     * The page calls these methods on a WebView thread, not the UI thread, so anything touching
     * views is posted with runOnUiThread.
     */
    OptInJavascriptInterface(DynamicOptIn optIn) {
        this.optIn = optIn;
    }

    @JavascriptInterface
    public String getQueryString() {
        return optIn.getQueryString();
    }

    @JavascriptInterface
    public boolean isOptInRequired() {
        return optIn.isOptInRequired();
    }

    @JavascriptInterface
    public void updateEeaState(boolean isEea) {
        optIn.updateEeaState(isEea);
    }

    @JavascriptInterface
    public void setLastBackTime(long time) {
        optIn.setLastBackTime(time);
    }

    @JavascriptInterface
    public void setBackBlockInterval(int interval) {
        optIn.setBackBlockInterval(interval);
    }

    /** Full-screen text, for example the details of one permission. */
    @JavascriptInterface
    public void showPermissionDialog(String text) {
        optIn.runOnUiThread(new PermissionDialogRunnable(optIn, text));
    }

    /** A question whose answer goes to the page's dialogResponse(true|false). */
    @JavascriptInterface
    public void showDialog(final String message, final String acceptText, final String declineText) {
        // The answer reaches the page through the dialog listeners, never as a return value.
        optIn.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(optIn)
                        .setMessage(message)
                        .setPositiveButton(acceptText, new DialogAcceptListener(optIn))
                        .setNegativeButton(declineText, new DialogDeclineListener(optIn))
                        .show();
            }
        });
    }

    /** Asks for the missing permissions; each answer goes to the page's permissionCallback. */
    @JavascriptInterface
    public void requestPermissions() {
        // When nothing is missing no request is made, so no permission result follows.
        List<String> missing = CalldoradoPermissionHandler.getMissingPermissions(optIn);
        if (!missing.isEmpty()) {
            // Request code 0, as in CalldoradoPermissionHandler.
            ActivityCompat.requestPermissions(optIn, missing.toArray(new String[0]), 0);
        }
    }

    /** Stores the acceptance (and for EEA users the accepted terms) and leaves the page. */
    @JavascriptInterface
    public void acceptOptIn(boolean eeaTermsAccepted) {
        DebugLog.d(TAG, "acceptOptIn eeaTerms=" + eeaTermsAccepted);
        ClientConfig clientConfig = CalldoradoApplication.getInstance(optIn).getClientConfig();
        // Stored first, so handleOptInAndPermissions will not show the page again.
        clientConfig.setOptinAccepted(true);
        // False leaves an earlier EEA acceptance in place; it is never cleared here.
        if (eeaTermsAccepted) {
            clientConfig.setEeaTermsAccepted(true);
        }
        StatsReceiver.broadcastStats(optIn, "optin_web_accept", null);
        optIn.finishAndHandlePermissions();
    }

    /** Stores that the user turned the opt-in down and leaves the page. */
    @JavascriptInterface
    public void dismissOptIn() {
        DebugLog.d(TAG, "dismissOptIn");
        // Once dismissed, handleOptInAndPermissions goes straight to the permission requests.
        CalldoradoApplication.getInstance(optIn).getClientConfig().setOptInDismissed(true);
        StatsReceiver.broadcastStats(optIn, "optin_web_dismiss", null);
        optIn.finish();
    }
}
