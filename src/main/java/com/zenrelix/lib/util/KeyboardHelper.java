/*
 * Shows or hides the soft keyboard for a view through the input method service, and prints any
 * exception instead of propagating it.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    public static void showKeyboard(Context context, View view){
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // SHOW_IMPLICIT marks the request as not explicitly made by the user.
            mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void hideKeyboard(Context context, View view){
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // The keyboard is hidden only when the view has focus; otherwise nothing happens.
            if (view.hasFocus()) {
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
