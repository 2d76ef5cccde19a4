package com.zenrelix.callbox;

import android.support.v4.app.Fragment;

/**
 * A settings screen shown in the main holder.
 */
public interface IRecFragment {
    /** Whether the given fragment is the same screen as this one. */
    boolean match(Fragment fragment);

    /**
     * Screens without text input implement this empty, as the memory settings screen does.
     */
    void hideKeyboard();
}
