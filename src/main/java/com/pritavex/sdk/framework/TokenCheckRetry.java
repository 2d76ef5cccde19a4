package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Helper class to track retry count for deployment key checks.
 */
class TokenCheckRetry {

  /**
   * Tag label for logging.
   */
  static final String TAG = "TNAT_SDK_Token_Check";

  // Retry timer delays
  private static final int[] retryDelays = {2000, 4000};

  static int[] getRetryDelays() { return retryDelays; }

  /**
   * @return Retry attempts count of the checks with retry.
   */
  static int getRetryAttempts(Context context) {
    // The count is stored as a string; a non-numeric value makes parseInt throw.
    String pref = SdkPrefs.getPreference(context, "DKRetryAttempts");
    int value;
    if (pref == null) {
      // Our default preference value
      SdkPrefs.putStringDefaultPref(context, "DKRetryAttempts", "0");
      value = 0;
    } else {
      value = Integer.parseInt(pref);
    }
    return value;
  }

  /**
   * Reset the token check retry attempts.
   */
  static void resetRetryAttempts(Context context) {
    SdkPrefs.putStringDefaultPref(context, "DKRetryAttempts", "0");

    // Reset error code from previous failures
    DeploymentKeyRegistration.clearErrorCode();
  }

  /**
   * Increment the stored retry attempts count.
   */
  private static void incrementRetryAttempts(Context context) {
    String pref = SdkPrefs.getPreference(context, "DKRetryAttempts");
    int value;
    if (pref != null) {
      value = Integer.parseInt(pref);
    } else {
      value = 0;
    }
    value++;
    SdkPrefs.putStringDefaultPref(context, "DKRetryAttempts", String.valueOf(value));
  }

  /**
   * Schedules a deployment key check after a delay.
   */
  static void checkWithRetry(final AppConfig config) {
    try {
      // Get the delay associated to the current retry attempt.
      final int curRetryAttempt =
          TokenCheckRetry.getRetryAttempts(
              config.getApplication().getApplicationContext()
          );
      // Attempts 0 and 1 wait 2000 and 4000 ms; from the third attempt on the check runs with no
      // delay, with no upper limit on attempts.
      long delay = 0L;
      if (curRetryAttempt < retryDelays.length) {
        delay = retryDelays[curRetryAttempt];
      }

      TaskExecutor.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            // Increment retry count
            TokenCheckRetry.incrementRetryAttempts(
                config.getApplication().getApplicationContext()
            );

            DeploymentKeyRegistration.checkDeploymentKey(config.getApplication(),
                config.getAppId(),
                config.isTrackingEnabled(),
                config.isTestMode());
          } catch (Exception e) {
            QuotaLogger.logError(TAG, e.getMessage(), e);
          }
        }
      }, delay);
    } catch (Exception e) {
      QuotaLogger.logError(TAG, "Error in DK check retry.", e);
    }
  }
}
