package com.calldorado.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the searched number: AES/CBC/PKCS5Padding with a 256-bit key derived by
 * PBKDF2WithHmacSHA1 (128 iterations) from the SDK's password and salt; a fresh 16-byte IV per
 * number. Both ends (the SDK and its server) share password and salt.
 */
public final class CryptoUtils {

	static final String PASSWORD = "calldorado-number-key";
	static final byte[] SALT = "cdo-salt-2019".getBytes();

	private static SecretKey key;

	private CryptoUtils() {
	}

	/**
	 * The key is derived once and cached. Synchronized so that concurrent first calls derive it
	 * only once.
	 */
	static synchronized SecretKey key() throws GeneralSecurityException {
		if (key == null) {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// 256 is the key length in bits, so 32 raw bytes and AES-256. Both ends must use the
			// same count and length.
			byte[] raw = f.generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), SALT, 128, 256)).getEncoded();
			key = new SecretKeySpec(raw, "AES");
		}
		return key;
	}

	static byte[] run(int mode, byte[] data, byte[] iv) throws GeneralSecurityException {
		// A new Cipher on each call, since one Cipher instance must not be shared between threads.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV must be 16 bytes, the AES block size. Decryption needs the same IV that was used
		// to encrypt.
		cipher.init(mode, key(), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public static byte[] generateIv() {
		byte[] iv = new byte[16];
		// A fresh random IV for every number. It must travel with the ciphertext.
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	public static byte[] encrypt(byte[] data, byte[] iv) {
		try {
			return run(Cipher.ENCRYPT_MODE, data, iv);
		} catch (GeneralSecurityException e) {
			// A failure surfaces as an unchecked exception, never as null.
			throw new IllegalStateException("AES failed", e);
		}
	}
}
