/*
 * Builds and shows an opt-in dialog with the given text over the opt-in activity, then sizes its
 * window to the display's full width and height.
 */
package com.calldorado.permissions;

import android.app.Dialog;
import android.view.Display;
import android.view.WindowManager;

import com.calldorado.android.ui.OptInDialog;

final class PermissionDialogRunnable implements Runnable
{
    final DynamicOptIn optIn;
    final String text;

    PermissionDialogRunnable(DynamicOptIn optIn, String text)
    {
        this.optIn = optIn;
        this.text = text;
    }

    @Override
    public final void run()
    {
        Dialog permissionDialog = new OptInDialog(optIn, text);
        permissionDialog.show();
        // Stretch the dialog over the whole screen
        Display display = ((WindowManager) optIn.getSystemService("window")).getDefaultDisplay();
        // These are the display's size in pixels, so a 1080 by 1920 screen gives a 1080 by 1920
        // dialog window.
        int width = display.getWidth();
        int height = display.getHeight();
        permissionDialog.getWindow().setLayout(width, height);
    }
}
