/*
 * Turns broadcasts into Message objects for a Handler held only weakly, so the receiver does not
 * keep that Handler alive. An ad_status_change of 1, 2 or 3 maps to a fixed Consts code. Otherwise
 * a positive sync_status is passed on as the message code with position and index in arg1 and
 * arg2, and anything else becomes code 0.
 */
package com.zenrelix.callbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class FinishBroadcastReceiver extends BroadcastReceiver {
    private final WeakReference<Handler> handlerRef;

    public FinishBroadcastReceiver(Handler handler) {
        handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Once the Handler has been garbage collected the broadcast is dropped without any
        // message.
        Handler handler = handlerRef.get();
        if (handler != null) {
            int adStatus = intent.getIntExtra("ad_status_change", 0);
            if (adStatus == 1) {
                Message message = new Message();
                message.what = Consts.NATIVE_ADS_STATUS_CHANGE;
                handler.sendMessage(message);
            } else if (adStatus == 2) {
                Message message = new Message();
                message.what = Consts.NATIVE_ADS_LOADING_ERROR;
                handler.sendMessage(message);
            } else if (adStatus == 3) {
                Message message = new Message();
                message.what = Consts.AFTER_CALL_ADD_IS_LOADED;
                handler.sendMessage(message);
            } else {
                int syncStatus = intent.getIntExtra("sync_status", 0);
                // Both default to -1 when the extra is missing, so the handler then sees -1 in
                // arg1 or arg2.
                int position = intent.getIntExtra("position", -1);
                int index = intent.getIntExtra("index", -1);

                if (syncStatus > 0) {
                    Message message = new Message();
                    message.what = syncStatus;
                    message.arg1 = position;
                    message.arg2 = index;
                    handler.sendMessage(message);
                } else {
                    // A missing or non-positive sync_status still sends code 0, so each broadcast
                    // reaching a live Handler produces exactly one message.
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        }
    }
}
