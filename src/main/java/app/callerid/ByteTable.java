/*
 * Fills a fixed 1407-byte table once, when the class loads, and rethrows any failure unchecked.
 */
package app.callerid;

public final class ByteTable
{
  public static final byte[] tableBytes;
  private static int baseIndex;
  private static int stateIndex;

  static
  {
    try
    {
      stateIndex = 1;
      byte[] arrayOfByte = new byte[1407];
      // ISO-8859-1 maps each char to exactly one byte.
      System.arraycopy("".getBytes("ISO-8859-1"), 0, arrayOfByte, 0, 1407);
      tableBytes = arrayOfByte;
      int parityIndex = baseIndex + 19;
      // baseIndex starts at 0, so parityIndex is 19 and stateIndex becomes 19.
      stateIndex = parityIndex % 128;
      switch (parityIndex % 2)
      {
      default:
        break;
      }
    }
    catch (Throwable localThrowable)
    {
      throw rethrow(localThrowable);
    }
  }

  // Rethrows any throwable unchecked, so checked exceptions can leave the static initializer.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the throwable leaves unchanged.
    throw (T) thrown;
  }
}
