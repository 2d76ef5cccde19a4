package com.calldorado.util;

import android.util.Base64;

/** Reads what EncodingUtils wrote: Base64 text (as bytes) back to the bytes. */
public final class EncodingUtil {

	private EncodingUtil() {
	}

	/** The decoded bytes, or null for text that is no Base64. */
	public static byte[] decode(byte[] base64) {
		try {
			// Bad characters or bad padding give null instead of an exception.
			return Base64.decode(base64, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
