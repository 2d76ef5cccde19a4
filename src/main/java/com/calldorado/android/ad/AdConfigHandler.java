package com.calldorado.android.ad;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;

/** Applies the ad settings of a new server config: the ad buffer takes its size. */
public final class AdConfigHandler {

	private AdConfigHandler() {
	}

	public static void applyConfig(Context context) {
		CalldoradoApplication app = CalldoradoApplication.getInstance(context);
		app.getAdBuffer().load(app.getClientConfig());
	}
}
