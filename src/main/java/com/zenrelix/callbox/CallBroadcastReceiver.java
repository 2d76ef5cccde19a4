package com.zenrelix.callbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Manifest receiver for the phone-state and outgoing-call broadcasts. Every broadcast goes to the
 * one MyPhoneListener, which keeps the call's state between them.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CallBroadcastReceiver";
    static MyPhoneListener phoneListener = null;

    public static synchronized MyPhoneListener createMyPhoneListener(Context context) {
        if (phoneListener == null) {
            phoneListener = new MyPhoneListener(context.getApplicationContext());
        }
        return phoneListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyPhoneListener listener = createMyPhoneListener(context);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.d(TAG, "outgoing call to " + number);
            if (number != null) {
                MyPhoneListener.phoneNumber = number;
            }
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
        }
    }
}
