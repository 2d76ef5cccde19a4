package com.calldorado.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The server reply's transport: the reply JSON (UTF-8) is gzipped and sent as Base64 text.
 * decode undoes both steps.
 */
public final class ByteDecoder {

	private ByteDecoder() {
	}

	public static byte[] decode(byte[] transport) throws IOException {
		byte[] zipped;
		try {
			// Bad Base64 is rethrown as IOException, so callers handle a single exception type.
			zipped = Base64.decode(transport, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("reply is no Base64", e);
		}
		// Throws IOException here when the decoded bytes are not gzip data.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
