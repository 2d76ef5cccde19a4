package com.calldorado;

import android.content.Context;

import com.calldorado.android.DebugLog;
import com.zenrelix.callbox.CallBroadcastReceiver;
import com.zenrelix.callbox.MyPhoneListener;

/**
 * Joins the overlay's record action (feature type 4) to the host app's call recording: the same
 * MyPhoneListener that the app's call receiver and recording widget use starts or stops
 * RecordService for the current call.
 */
public class CallRecorder {

    private static final String TAG = CallRecorder.class.getSimpleName();

    public static void setRecording(Context context, String number, String name, boolean start) {
        DebugLog.d(TAG, "setRecording start=" + start + " number=" + number + " name=" + name);
        MyPhoneListener listener = CallBroadcastReceiver.createMyPhoneListener(context);
        if (start) {
            // A number MyPhoneListener already holds is kept; the given one fills it only when
            // empty. A null number leaves it as it is.
            if (number != null && MyPhoneListener.phoneNumber == null) {
                MyPhoneListener.phoneNumber = number;
            }
            listener.startRecording();
        } else {
            listener.stopRecording();
        }
    }
}
