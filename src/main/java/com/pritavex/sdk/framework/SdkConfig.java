package com.pritavex.sdk.framework;

/**
 *
 * Stores build configuration specific to this SDK.
 *
 */
class SdkConfig {

  private static final int defaultTimeoutSeconds = 15;

  /**
   * Default retry count, returned by getRetryCount.
   */
  private static final int defaultRetryCount = 10;

  // Permissions required by this SDK
  private static String[] requiredPermissions = {
      "android.permission.ACCESS_NETWORK_STATE",
      "android.permission.INTERNET",
      "android.permission.ACCESS_FINE_LOCATION"
  };

  // Stores the soft file size limit, measured in bytes.
  static void setSoftFileSizeLimit(long limit) {
    // The preference key is a fixed literal string; changing it would lose values stored under the
    // old key.
    PreferenceStore.setLongPreference( SdkGlobals.getAppContext(),
        "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()",
        limit);
  }

  // Soft file size limit, measured in bytes (5 MB by default)
  static long getSoftFileSizeLimit() {
    // Default 5 MB is 1024 * 1024 * 5 = 5242880 bytes, used when nothing was stored.
    return PreferenceStore.getLongPreference(SdkGlobals.getAppContext(), "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()", 1024 * 1024 * 5);
  }

  // Stores the hard file size limit, measured in bytes.
  static void setHardFileSizeLimit(long limit) {
    PreferenceStore.setLongPreference( SdkGlobals.getAppContext(),
        "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()",
        limit);
  }

  // Hard file size limit, measured in bytes (8 MB by default)
  static long getHardFileSizeLimit() {
    // Default 8 MB is 1024 * 1024 * 8 = 8388608 bytes.
    return PreferenceStore.getLongPreference(
        SdkGlobals.getAppContext(), "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()", 1024 * 1024 * 8);
  }


  // SDK version
  private static final String VERSION = "5.0.23";

  /**
   * @return Required Android permissions
   */
  static String[] getRequiredPermissions() {
    return requiredPermissions;
  }

  /**
   * @return SDK version number
   */
  static String getVersion() {
    return VERSION;
  }

  /**
   * @return Default timeout value
   */
  static int getTimeoutSeconds() {
    return defaultTimeoutSeconds;
  }

  /**
   * @return Default retry count
   */
  static int getRetryCount() {
    return defaultRetryCount;
  }
}
