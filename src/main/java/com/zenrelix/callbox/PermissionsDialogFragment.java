package com.zenrelix.callbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user which permission the app cannot work without; the host (IPermissionAlertDialog)
 * asks again or leaves the app.
 */
public class PermissionsDialogFragment extends DialogFragment {

    public static Fragment newInstance(String permissionName) {
        PermissionsDialogFragment f = new PermissionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("permission", permissionName);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String permission = getArguments().getString("permission");
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_needed_title)
                .setMessage(getString(R.string.permission_needed_message, permission))
                .setPositiveButton(R.string.permission_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((IPermissionAlertDialog) getActivity()).doRetryPermissionClick();
                    }
                })
                .setNegativeButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((IPermissionAlertDialog) getActivity()).doExitApponClick();
                    }
                })
                .create();
    }
}
