package com.zenrelix.callbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog shown while a request runs: newInstance(title, message, cancelable),
 * where a title of 0 means none.
 */
public class ProgressFragmentDialog extends DialogFragment {

    public static ProgressFragmentDialog newInstance(int title, int message, boolean cancelable) {
        ProgressFragmentDialog frag = new ProgressFragmentDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putBoolean("cancelable", cancelable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        boolean cancelable = getArguments().getBoolean("cancelable");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getString(getArguments().getInt("message")));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        setCancelable(cancelable);
        return dialog;
    }
}
