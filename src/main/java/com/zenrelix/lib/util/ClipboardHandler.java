/*
 * Copies plain text to the system clipboard and reads text back from it. Below Honeycomb it uses
 * the legacy android.text ClipboardManager; from Honeycomb on it uses the android.content manager,
 * which takes ClipData.
 */
package com.zenrelix.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class ClipboardHandler {
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void putText(Context context, String text){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        else
        {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            // The label is only a description of the clip; the text itself is the content.
            ClipData clip = ClipData.newPlainText("simple text", text);
            clipboard.setPrimaryClip(clip);
        }
    }
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getText(Context context){
        // Starts empty, so a clipboard with no text yields "" instead of null.
        String result = "";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) result = clipboard.getText().toString();
        }
        else
        {

            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // getText is also used on the newer manager, so only the text form of the primary clip
            // is returned.
            if (clipboard.getText() != null) result = clipboard.getText().toString();
        }
        return result;
    }
}
