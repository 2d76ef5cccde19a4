package com.calldorado.util;

import java.nio.charset.StandardCharsets;

/** Text of decoded reply bytes (UTF-8). */
public final class ByteConverter {

	private ByteConverter() {
	}

	public static String toText(byte[] data) {
		// Null stays null. Malformed UTF-8 becomes replacement characters rather than an error.
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
