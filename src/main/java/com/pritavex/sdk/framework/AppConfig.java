package com.pritavex.sdk.framework;

import android.app.Application;

import java.io.Serializable;

/**
 * Object representing the current application configuration.
 */
class AppConfig implements Serializable {

  /**
   * This field is not named serialVersionUID, so Java serialization does not use it as the class
   * version.
   */
  private static final long serialVersion = 1L;

  // Application context
  private Application application = null;

  // Tracking configuration
  private boolean trackingEnabled = false;
  /**
   * Opt-out is never set by the constructor; it starts false until setOptOut is called.
   */
  private boolean optOut = false;
  private boolean testMode = false;

  // Deploy key (Get with getAppId())
  private String appId = null;

  // Api key
  private String apiKey = null;

  // Referrer from the client.
  private String referrer = null;

  /**
   * Creates a new App Configuration object with the provided app id, api key, tracking enabled and
   * test mode
   *
   * @param application - app context
   * @param appId - deployment key
   * @param apiKey - api key
   * @param enableTracking - enable tracking
   * @param testMode - enable test mode
   * @param referrer - tracking referrer
   */
  protected AppConfig(Application application, String appId, String apiKey,
                      boolean enableTracking, boolean testMode, String referrer) {
    this.application = application;
    this.appId = appId;
    this.apiKey = apiKey;
    this.trackingEnabled = enableTracking;
    this.testMode = testMode;
    this.referrer = referrer;
  }

  protected Application getApplication() {
    return application;
  }

  /**
   * @return Application's deploy key
   */
  protected String getAppId() {
    return appId;
  }

  /**
   * Sets the deploy key to the provided value.
   *
   * @param newAppId - the new deploy key
   */
  void setAppId(String newAppId) {
    this.appId = newAppId;


  }

  /**
   * @return Application's api key
   */
  protected String getApiKey() {
    return apiKey;
  }

  /**
   * Sets the api key to the provided value.
   *
   * @param apiKey - the new api key
   */
  protected void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  /**
   * @return Is the SDK is opted-out?
   */
  protected Boolean getOptOut() {
    // The primitive is boxed on return; setOptOut unboxes its argument, so passing null throws.
    return optOut;
  }

  /**
   * Set the opt-out configuration.
   *
   * @param tf - set to true or false
   */
  void setOptOut(Boolean tf) {
    this.optOut = tf;
  }

  /**
   * @return Is tracking enabled by the developer?
   */
  protected boolean isTrackingEnabled() {
    return trackingEnabled;
  }

  /**
   * @return Is the developer sending in test mode?
   */
  protected boolean isTestMode() {
    return testMode;
  }

  /**
   * @return Referrer to associate with the session.
   */
  protected String getReferrer() {
    return referrer;
  }

  /**
   * @return Was the deployment key accepted? The key server issues an api key only for an
   * accepted key.
   */
  protected Boolean isKeyValid() {
    return Boolean.valueOf(apiKey != null);
  }
}
