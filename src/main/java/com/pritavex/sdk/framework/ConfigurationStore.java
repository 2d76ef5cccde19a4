package com.pritavex.sdk.framework;

import java.util.Date;

/**
 * The ConfigurationStore interface gives access to the session configuration data.
 *
 */
interface ConfigurationStore extends TestScheduler2 {
  /**
   * The default string setting if the key is not in the map.
   */
  String EMPTY = "";
  /**
   * The broadcast-intent action for sending a notification that the configuration has been
   * refreshed from the server.
   */
  String CONFIGURATION_REFRESHED = "TU: Configuration_Refreshed";
  /**
   * The broadcast-intent action for sending a notification that the configuration has been
   * checked at the server but has not changed.
   */
  String UNCHANGED_CONFIGURATION = "TU: UNCHANGED_CONFIGURATION";
  /**
   * The broadcast-intent action for sending a notification that the DSC file has been
   * successfully downloaded to the device.
   */
  String DOWNLOAD_DSC_SUCCESS = "TU: DOWNLOAD_DSC_SUCCESS";

  /**
   * Gets the date that the configuration was last refreshed.
   *
   * @return the date the configuration was last refreshed
   */
  Date getLastRefreshDate();

  /**
   * Gets the time in milliseconds that the configuration was last refreshed.
   *
   * @return the time in milliseconds that the configuration was last refreshed
   */
  long getLastRefreshTime();

  /**
   * Sets the time in milliseconds that the configuration was last refreshed.
   *
   * @param lastRefreshTime the time in milliseconds that the configuration was last refreshed
   */
  void setLastRefreshTime(long lastRefreshTime);

  /**
   * Obtains the string value stored for the given setting name.
   *
   * @param settingName the key at which the string represents the setting
   * @return the representation string for the setting
   */
  String getStringSetting(final String settingName);

  /**
   * Gets the time in milliseconds since UNIX epoch to download the remote configuration file.
   *
   * @return the time since epoch to do the download
   */
  long getDownloadTime();

  /**
   * Sets the time in milliseconds since UNIX epoch to download the remote configuration file.
   *
   * @param downloadTime the time since epoch to do the download
   */
  void setDownloadTime(long downloadTime);

  /**
   * Gets the SDK configuration's ID.
   *
   * @return the SDK configuration's ID
   */
  String getConfigId();
}
