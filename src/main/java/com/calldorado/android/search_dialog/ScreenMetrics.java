/*
 * Caches the window manager, default display and display metrics in static fields so screen width
 * and height in pixels can be read from anywhere; init must run with a Context before getWidth or
 * getHeight, which otherwise dereference a null field.
 */
package com.calldorado.android.search_dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenMetrics {
    private static DisplayMetrics displayMetrics;
    private static Display display;
    private static WindowManager windowManager;


	public static void init(Context context) {
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		displayMetrics = context.getResources().getDisplayMetrics();
		display = windowManager.getDefaultDisplay();
	}


	public static int getWidth() {
		return displayMetrics.widthPixels;
	}

	public static int getHeight() {
        return displayMetrics.heightPixels;
	}
}
