package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * The ConfigurationFactory just creates an object that implements the ConfigurationStore
 * interface.
 *
 */
final class ConfigurationFactory {
  /**
   * Creation of instances of this class is disallowed.
   */
  private ConfigurationFactory() {
  }

  /**
   * Instantiates a new configuration object.
   *
   * @param context the context to lazy instantiated objects
   * @return the new configuration object, as a ConfigurationStore interface
   */
  protected static ConfigurationStore createConfig(final Context context) {
    // Every call builds a new UpdateManagerImpl. No instance is cached or shared here.
    return new UpdateManagerImpl(context);
  }
}
