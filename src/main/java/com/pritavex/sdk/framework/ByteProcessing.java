package com.pritavex.sdk.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class has static methods to do basic operations on byte streams.
 *
 */
final class ByteProcessing {
  /**
   * Creation of instances of this class is disallowed.
   */
  private ByteProcessing() {
  }

  private static final String TAG = "TUStandardByteProcessing";
  private static final int BUFFER_SIZE = 1024;

  /**
   * Assumes UTF-8.
   *
   * @param byteBuffer the byte array to convert to a string
   * @return the string representation, or an empty string for a null or empty array
   */
  protected static String bytesToString(final byte[] byteBuffer) {
    // Null and empty input give "" without building a String.
    if (byteBuffer == null || byteBuffer.length == 0) {
      return "";
    }

    try {
      return new String(byteBuffer, "UTF-8");
    } catch (final Exception e) {
      // A decoding failure is logged, and the caller gets the fallback text instead of an
      // exception.
      Logger.log(LogLevel.WARNING.level, TAG, e.getMessage(), e);
      return String.valueOf(TUException.getFallbackText());
    }
  }

  /**
   * Reads the input stream and returns the buffer of bytes. Reading stops at the end of the
   * stream or once maxBytes bytes have been read. A maxBytes of 0 returns an empty array without
   * reading, and a maxBytes of -1 reads until the end of the stream.
   *
   * @param inputStream the stream to read from
   * @param maxBytes    the maximum number of bytes to read, 0 for none or -1 for unbounded
   *                    reading
   * @return an array of bytes from the stream, having up to maxBytes elements
   * @throws IOException during any IO error while reading the stream
   */
  protected static byte[] readBytes(final InputStream inputStream, final int maxBytes)
      throws IOException {

    // A zero limit returns at once, so nothing is taken from the stream.
    if (maxBytes == 0) {
      return new byte[0];
    }

    // BUFFER_SIZE only sets the starting capacity. The output stream grows past it as needed.
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(BUFFER_SIZE);

    int streamInt = 0;
    int bytesRead = 0;
    // A byte is read before the limit is checked. Once maxBytes bytes are stored, one more byte is
    // consumed and dropped. A negative limit other than -1 stores nothing but still consumes one
    // byte. Example: with maxBytes 3 and a 5-byte stream, 4 bytes leave the stream and 3 are
    // returned.
    while ((streamInt = inputStream.read()) != -1 && (maxBytes == -1 || bytesRead++ < maxBytes)) {
      byteStream.write((byte) streamInt);
    }

    return byteStream.toByteArray();
  }
}
