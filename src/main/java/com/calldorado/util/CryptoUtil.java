package com.calldorado.util;

import com.calldorado.android.DebugLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** Reads a number CryptoUtils encrypted. */
public final class CryptoUtil {

	private CryptoUtil() {
	}

	/** The number, or null when the data does not decrypt with this IV. */
	public static String decrypt(byte[] data, byte[] iv) {
		// Missing input gives null instead of an exception.
		if (data == null || iv == null) {
			return null;
		}
		try {
			// A wrong key or a padding failure is logged and yields null. Callers must treat null
			// as unreadable.
			return new String(CryptoUtils.run(Cipher.DECRYPT_MODE, data, iv), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			DebugLog.e("CryptoUtil", "decrypt failed: " + e);
			return null;
		}
	}
}
