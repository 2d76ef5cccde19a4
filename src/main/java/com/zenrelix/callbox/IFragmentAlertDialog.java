package com.zenrelix.callbox;

/**
 * Host of a two-button alert dialog.
 */
public interface IFragmentAlertDialog {
    /**
     * Called for the negative button; doPositiveClick handles the other button.
     */
    void doNegativeClick();

    void doPositiveClick();
}
