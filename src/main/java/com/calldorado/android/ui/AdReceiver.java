/*
 * Forwards each received broadcast to its DebugDialog: it logs the intent's boolean "fill" extra,
 * which reads as false when absent, then has the dialog rebuild its waterfall status text.
 */
package com.calldorado.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

@SuppressWarnings({"WeakerAccess", "RedundantCast"})
class AdReceiver extends BroadcastReceiver {
    final DebugDialog outer;

    AdReceiver(DebugDialog dialog) {
        outer = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("mAdReceiver", "Got Fill: " + intent.getBooleanExtra("fill", false));
        outer.updateWaterfallStatus();
    }
}
