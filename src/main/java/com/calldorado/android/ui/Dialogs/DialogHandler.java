package com.calldorado.android.ui.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.util.ViewUtils;

/**
 * Dialogs and callbacks of the overlay's quick actions: the SMS picker, the reminder picker and
 * the confirmation before a contact is blocked.
 */
public class DialogHandler {

    private static final String TAG = DialogHandler.class.getSimpleName();

    public interface SMSCallback {
        void onSmsChosen(String message);

        void onCancel();
    }

    public interface ReminderCallback {
        void onCancel();

        void onReminderSet(long millis);
    }

    public interface BlockConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Asks whether the named contact should be blocked. From a service or receiver context (the
     * overlay) the dialog is shown as an overlay window.
     */
    public static void showBlockDialog(Context context, String name, final BlockConfirmCallback callback,
                                       DialogInterface.OnDismissListener dismissListener, boolean overlay) {
        CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage(strings.blockContactQuestion)
                .setPositiveButton(strings.blockLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(strings.cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .create();
        // The dismiss listener also fires after either button and after back, not only on cancel.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        // The window type must be set before show(). A service or receiver has no activity token
        // for an ordinary dialog window.
        if (overlay && dialog.getWindow() != null) {
            dialog.getWindow().setType(ViewUtils.getWindowType());
        }
        // show() can throw, for instance when no window may be added. The failure is only logged,
        // and neither callback runs.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            DebugLog.d(TAG, "block dialog not shown: " + e);
        }
    }
}
