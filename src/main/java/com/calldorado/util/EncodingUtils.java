package com.calldorado.util;

import android.util.Base64;

/** Base64 text of bytes (no line breaks), as intents and requests carry binary values. */
public final class EncodingUtils {

	private EncodingUtils() {
	}

	public static String encode(byte[] data) {
		// NO_WRAP writes one line without "\n", so the text fits in an extra or JSON value.
		// Padding is kept, for example 4 bytes give 8 characters ending in "==".
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
