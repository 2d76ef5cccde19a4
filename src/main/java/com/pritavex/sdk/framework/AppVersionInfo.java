package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 *
 * Loads app version information through reflective calls on the context and the package manager.
 *
 */
class AppVersionInfo {

  /**
   * Value masked to pick a decoding parameter.
   */
  private static int keyIndex;

  /**
   * Encoded data used to decode the reflectively called class and method names.
   */
  private static byte[] encodedBytes;

  /**
   * Constant to be used for version name or code if it is unknown.
   */
  static final String UNKNOWN_VERSION;

  /**
   * Latest successfully loaded version name or UNKNOWN_VERSION if loading was never successful.
   */
  private static String cachedVersionName;

  /**
   * Cached version name and code.
   */
  private static String cachedVersionNameAndCode;

  static {
    // The byte table must be set before any decoding, so it is initialised first in the static
    // block.
    initEncodedBytes();
    UNKNOWN_VERSION = String.valueOf(TUException.getErrorValue());
    cachedVersionName = UNKNOWN_VERSION;
    cachedVersionNameAndCode = UNKNOWN_VERSION;
  }

  /**
   * get the version name of the current app
   *
   * @param context
   * @return
   */
  protected static String getVersionName(Context context) {
    // Only the unknown marker triggers a reload, so a failed load is retried on the next call
    // while a success is served from cache.
    if (cachedVersionName.equals(UNKNOWN_VERSION)) {
      return loadVersionName(context);
    }
    return cachedVersionName;
  }

  /**
   * @param context
   * @return - returns the version name and version code of the current app
   */
  protected static String getVersionNameAndCode(Context context) {
    if (cachedVersionNameAndCode.equals(UNKNOWN_VERSION)) {
      return loadVersionNameAndCode(context);
    }
    return cachedVersionNameAndCode;
  }

  /**
   * Loads the app version name through a reflective call on the context and caches it.
   */
  private static String loadVersionName(Context context) {
    try {
      cachedVersionName = context.getPackageManager().getPackageInfo(invokeAppVersionNameMethod(context), 0).versionName;
      // Null or empty results are stored as the unknown marker so later calls retry.
      if (cachedVersionName == null || cachedVersionName.equals("")) {
        cachedVersionName = UNKNOWN_VERSION;
      }
      return cachedVersionName;
    } catch (Throwable t) {
      // Errors from the reflective call propagate unchecked to the caller instead of being mapped
      // to the unknown marker.
      throw sneakyThrow(t);
    }
  }

  /**
   * @param context - app context
   * @return - the version name and version code of the current app
   */
  private static String loadVersionNameAndCode(Context context) {
    try {
      try {

        // Get preference to see if we already have version name and get value
        String prefKey = "VersionNameAndVersionCode";
        String pref = SdkPrefs.getPreference(context, prefKey);
        // A stored value other than "0" is returned without touching the package manager.
        if (pref != null && !pref.equals("0")) {
          return pref;
        }

        // Get package manager and determine string format
        PackageManager pm = context.getPackageManager();
        String packageName = invokeAppVersionNameMethod(context);
        PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
        String value = AppVersionInfo.formatVersion(pInfo);

        // Set default preference values
        String defaultTargetKey = "AppSDKTargetVersion";
        String defaultVersionKey = "VersionNameAndVersionCode";
        SdkPrefs.putStringDefaultPref(context, defaultTargetKey, String.valueOf(pInfo.applicationInfo.targetSdkVersion));
        SdkPrefs.putStringDefaultPref(context, defaultVersionKey, value);

        return AppVersionInfo.formatVersion(pInfo);

      } catch (Exception e) {
        // Any failure yields the unknown marker; the preference is not written then, so the next
        // call retries.
        return UNKNOWN_VERSION;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * @param pInfo - info object to retrieve info from
   * @return - a formatted combination of the version name and version code
   */
  protected static String formatVersion(PackageInfo pInfo) {
    String versionName = pInfo.versionName;
    String versionCode = String.valueOf(pInfo.versionCode);
    // Example: name "1.2" and code 34 give "1.2(34)"; a null name gives "null(34)".
    return versionName + "(" + versionCode + ")";
  }

  /**
   * Initialize the encoded bytes and the key value.
   */
  private static void initEncodedBytes() {
    encodedBytes = new byte[] { 126, -105, -37, -72, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0 };
    keyIndex = 197;
  }

  /**
   * Invoke a reflective call to a method on the given context, unwrapping the cause of failures.
   */
  private static String invokeAppVersionNameMethod(Context context) throws Throwable {
    try {
      byte first = encodedBytes[38];
      Class<?> rc = Class.forName(decodeString(first, (byte) (first + 1), encodedBytes[38]));
      byte mask = (byte) (keyIndex & 3);
      byte second = encodedBytes[38];
      return (String) rc.getMethod(decodeString(mask, second, (byte) (second + 1)), (Class<?>[]) null)
          .invoke(context, (Object[]) null);
    } catch (Throwable e) {
      // Reflection wraps a failure of the invoked method; the cause is rethrown so callers see the
      // original exception.
      Throwable cause = e.getCause();
      if (cause != null) {
        throw cause;
      }
      throw e;
    }
  }

  /**
   * Decode a string from the encoded bytes.
   */
  private static String decodeString(int lengthSeed, short offsetSeed, byte startSeed) {
    // Each decoded character adds the next table byte minus 8 to the previous one; the first
    // character comes from startSeed.
    int length = 23 - lengthSeed * 9;
    int readIndex = 26 - offsetSeed * 22;
    byte[] source = encodedBytes;
    int current = startSeed * 6 + 97;
    byte[] decoded = new byte[length];
    int writeIndex;
    if (source == null) {
      readIndex++;
      current = length + current - 8;
      writeIndex = 0;
    } else {
      writeIndex = 0;
    }
    while (true) {
      decoded[writeIndex] = (byte) current;
      if (++writeIndex == length) {
        return new String(decoded, 0);
      }
      byte delta = source[readIndex];
      readIndex++;
      current = current + delta - 8;
    }
  }

  /**
   * Rethrows any throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
