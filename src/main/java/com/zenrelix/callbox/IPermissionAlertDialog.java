package com.zenrelix.callbox;

/**
 * Host of the permission dialog: ask again or leave the app.
 */
public interface IPermissionAlertDialog {
    /**
     * Exactly one of these two runs for each choice made in the dialog.
     */
    void doRetryPermissionClick();

    void doExitApponClick();
}
