package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * GoogleLocationService interacts with Google Play Services
 */
class GoogleLocationService
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  // Tag
  private static final String TAG = "TUGoogleLocationService";

  // GoogleApiClient
  private static GoogleApiClient apiClient;
  // Location values
  private static double latitude = TUException.getDefaultValue();
  private static double longitude = TUException.getDefaultValue();
  private static double altitude = TUException.getDefaultValue();
  private static double speed = TUException.getDefaultValue();
  private static double bearing = TUException.getDefaultValue();
  private static double accuracy = TUException.getDefaultValue();
  private static double bearingAccuracy = TUException.getDefaultValue();

  // Connection states
  private static boolean connecting = false;
  private static boolean serviceEnabled = false;
  private static boolean connected = false;

  // Location update times
  private static long lastLocationTime = 0L;
  private static long lastBroadcastTime = 0L;
  private static long lastAvailableTime = 0L;
  private static long updateInterval = 15 * 60 * 1000L;
  private static boolean locationAvailable = false;
  protected static boolean locationDisabled = false;

  // Objects for locking critical sections
  private static final Object clientLock = new Object();
  private static final Object locationLock = new Object();

  /**
   * The context used to build the client.
   */
  private Context context = null;

  /**
   * Location parameters.
   */
  private LocationRequest locationRequest = new LocationRequest();
  private boolean updatesRequested = false;
  private long minDisplacement = 20L;
  private long fastestInterval = 10000L;
  private LocationPriority priority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;

  /**
   * Set "connecting" status of the service
   *
   * @param tf - true or false
   */
  private static void setConnecting(boolean tf) {
    GoogleLocationService.connecting = tf;
  }

  /**
   * Set "connected" status of the service
   *
   * @param tf - true or false
   */
  protected static void setConnected(boolean tf) {
    GoogleLocationService.connected = tf;
  }

  /**
   * Check if this service is enabled
   *
   * @return true if service is enabled, false if service is disabled
   */
  protected static boolean isServiceEnabled() {
    return serviceEnabled;
  }

  /**
   * @return - the value of the "connected" status
   */
  private static boolean isConnectedFlag() {
    return connected;
  }

  /**
   * Returns whether the client is connected to the Google Play Service.
   */
  protected static boolean isConnected() {
    if (apiClient == null) {
      return false;
    }
    try {
      return apiClient.isConnected();
    } catch (IncompatibleClassChangeError oldVersionError) {
      // Incompatible versions of Google Play Services, fall back to the stored flag
      return isConnectedFlag();
    } catch (Exception e) {
      return isConnectedFlag();
    }
  }

  /**
   * Returns whether the client is connecting to the Google Play Service.
   */
  protected static boolean isConnecting() {
    if (apiClient == null) {
      return false;
    }

    try {
      return apiClient.isConnecting();
    } catch (IncompatibleClassChangeError oldVersionError) {
      // Incompatible versions of Google Play Services, fall back to the stored flag
      return connecting;
    } catch (Exception e) {
      return connecting;
    }
  }

  /**
   * @return - the latitude value
   */
  protected static double getLatitude() {
    return latitude;
  }

  /**
   * @return - the longitude value
   */
  protected static double getLongitude() {
    return longitude;
  }

  /**
   * @return - the altitude value
   */
  protected static double getAltitude() {
    return altitude;
  }

  /**
   * @return - the speed value as a double
   */
  private static double getSpeed() {
    return speed;
  }

  /**
   * @return - the bearing value as a double
   */
  private static double getBearing() {
    return bearing;
  }

  /**
   * @return Accuracy in meters.
   */
  protected static double getAccuracy() {
    return accuracy;
  }

  /**
   * Returns the accuracy of bearing if supported
   */
  protected static double getBearingAccuracy() {
    return bearingAccuracy;
  }

  /**
   * @return - the speed and bearing value as a string
   */
  protected static String formatSpeedBearing() {
    return "[" + getSpeed() + "," + getBearing() + "]";
  }

  /**
   * @param l - Location to validate
   * @return - true if the location is valid, else false
   */
  protected static boolean isLocationValid(Location l) {
    return isCoordinateValid(l.getLatitude(), l.getLongitude());
  }

  /**
   * @param l - Location to validate
   * @param minLat - the minimum latitude at which this location is in bound
   * @param minLng - the minimum longitude at which this location is in bound
   * @param maxLat - the maximum latitude at which this location is in bound
   * @param maxLng - the maximum longitude at which this location is in bound
   * @return - true if the location is within the boundary defined by minLat, minLng, maxLat and
   * maxLng, else false
   */
  protected static boolean isLocationInBounds(
      Location l, double minLat, double minLng, double maxLat, double maxLng) {
    return (minLat <= l.getLatitude() && l.getLatitude() <= maxLat) &&
        (minLng <= l.getLongitude() && l.getLongitude() <= maxLng);
  }

  /**
   * Connects to Google Play Services and configures location updates.
   *
   * @param context - context
   */
  protected void start(final Context context, boolean updatesRequested, long newMinDisplacement,
                       long newUpdateInterval, long newFastestInterval, LocationPriority newPriority,
                       boolean isServiceEnabled) {
    // The enabled flag is stored before the permission check, so it is kept even when no
    // connection is attempted.
    serviceEnabled = isServiceEnabled;
    // Set start to connecting
    setConnecting(true);
    // Clearing this lets handleLocation store values again after the second location filter
    // disabled it.
    locationDisabled = false;
    try {
      this.context = context;
      if (apiClient != null) {
        // An existing client is torn down first; stopUpdates also clears updatesRequested, so the
        // caller's value is applied only afterwards.
        stopUpdates();
      }
      this.updatesRequested = updatesRequested;
      fastestInterval = newFastestInterval;
      updateInterval = newUpdateInterval;
      minDisplacement = newMinDisplacement;
      priority = newPriority;
      // Without location permission, no client is built and any previous client stays as
      // stopUpdates left it.
      if (!SdkUtilityFunctions.isLocationPermissionGranted(context)) {
        Logger.log(LogLevel.INFO.level, TAG, "No Location permissions enabled.", null);

        // Do not attempt to connect if location is disabled
        return;
      }

      // The request must be configured after the interval, displacement and priority fields above
      // are set, because createClient reads them.
      createClient();

      // A fresh client starts unconnected, so this normally connects; updates are then requested
      // from onConnected.
      if (!isConnected() && apiClient != null) {
        apiClient.connect();
      } else if (updatesRequested && apiClient != null) {
        requestUpdates();
      }
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR.level, TAG, "Failed connect to Google Play Services", e);
    }
  }

  /**
   * Construct Google Play Service client for access to location.
   */
  private void createClient() {
    // Building under clientLock keeps two concurrent starts from interleaving the connected flag
    // and the client assignment.
    synchronized (clientLock) {
      try {
        // The connected flag is reset before the new client exists so isConnected cannot fall back
        // to a stale true.
        setConnected(false);
        apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .setHandler(TaskExecutor.getHandler())
                        .build();
        configureRequest();
      } catch (Exception e) {
        Logger.log(LogLevel.WARNING.severity, TAG, "Failed to retrieve Google Play Service client", e);
      }
    }
  }

  /**
   * Called by Google Play Services if the connection to the service fails.
   * We reset the cached location values.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connResult) {
    Logger.log(LogLevel.INFO.severity, TAG, "Connection failed: ConnectionResult.getErrorCode() = " +
        connResult.getErrorCode(), null);

    // Set connecting to false
    setConnecting(false);

    // Set default location values that represent invalid locations
    latitude = TUException.getDefaultValue();
    longitude = TUException.getDefaultValue();
    altitude = TUException.getDefaultValue();
    accuracy = TUException.getDefaultValue();
    speed = TUException.getDefaultValue();
    bearing = TUException.getDefaultValue();

    if (connResult.hasResolution()) {
      try {
        // A resolution dialog needs an Activity; with an application or service context the
        // failure is only logged.
        if (context instanceof Activity) {
          // Start an Activity that tries to resolve the error
          Logger.log(LogLevel.INFO.severity, TAG, "Failed but starting resolution", null);
          // 9000 is the request code the Activity receives in its result callback.
          connResult.startResolutionForResult((Activity) context, 9000);
        } else {
          Logger.log(LogLevel.INFO.severity, TAG, "Failed and not starting resolution", null);
        }
      } catch (Exception e) {
        Logger.log(LogLevel.INFO.severity, TAG, "Failed and error trying to find resolution:", e);
      }
    } else {
      Logger.log(LogLevel.INFO.severity, TAG, "Failed and no resolution.", null);
    }
  }

  /**
   * Called by Google Play Services if the connection attempt to the service succeeds.
   */
  @Override
  @SuppressLint("MissingPermission")
  public void onConnected(Bundle connectionHint) {
    try {
      // A callback can arrive after stopUpdates set the client to null; it is then ignored.
      if (apiClient == null) {
        return;
      }

      // Set connecting to false and connected to true
      setConnecting(false);
      setConnected(true);

      // Broadcast that the client connected
      Intent intent = new Intent();
      intent.setAction(TelemetryKeys.getLocationServiceConnectedKey());
      LocalBroadcaster.getInstance(context).dispatch(intent);

      // The last known fix is applied immediately so values are available before the first
      // periodic update.
      handleLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient));
      if (updatesRequested) {
        requestUpdates();
      }
    } catch (Exception e) {
      Logger.log(LogLevel.WARNING.severity, TAG, "Error in GooglePlay onConnected: " + e.getMessage(), e);
    }
  }

  /**
   * Called by Google Play Services if the connection to the service is lost.
   * We reconnect on any suspended connection
   *
   * @param cause - error code
   */
  @Override
  public void onConnectionSuspended(int cause) {
    setConnected(false);
    // Reconnecting on the same client leads to onConnected again, which re-requests updates if
    // they are wanted.
    if (apiClient != null) {
      apiClient.connect();
    }
  }

  /**
   * Sets up request configuration.
   */
  private void configureRequest() {
    locationRequest = new LocationRequest();
    locationRequest.setInterval(updateInterval);
    locationRequest.setFastestInterval(fastestInterval);
    locationRequest.setSmallestDisplacement(minDisplacement);
    locationRequest.setPriority(priority.getPriorityCode());
  }

  /**
   * Start requesting location updates, or restart the connection if needed.
   */
  @SuppressLint("MissingPermission")
  private void requestUpdates() {
    try {
      // When not connected and not connecting, this calls start, which rebuilds the client; while
      // connecting, onConnected will request updates later.
      if (!isConnected()) {
        if (!isConnecting()) {
          // Initiate the start process if we are not connected or connecting
          start(context, updatesRequested, (int) minDisplacement, (int) updateInterval,
              fastestInterval, priority, serviceEnabled);
        }
      } else if (updatesRequested) {
        // If already connected and updates are requested, then initiate the location listener
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
            locationCallback, null);
      }
    } catch (Exception e) {
      Logger.log(LogLevel.WARNING.severity, TAG, "Error start location updates: " + e.getMessage(), e);
    }
  }

  /**
   * Stops location updates and sets the client to null.
   */
  protected void stopUpdates() {
    try {
      updatesRequested = false;
      // Updates are removed and the client cleared only while connected; a client that is still
      // connecting is left in place.
      if (isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
        apiClient.disconnect();
        setConnected(false);
        apiClient = null;
      }
    } catch (Exception e) {
      Logger.log(LogLevel.WARNING.severity, TAG, "Error remove location updates: " + e.getMessage(), e);
    }
  }

  /**
   * Handles a location change: stores the new values and broadcasts them when due.
   *
   * @param location - new location
   */
  private void handleLocation(Location location) {
    synchronized (locationLock) {
      // Once the second location filter fails, all later fixes are dropped until start clears the
      // flag.
      if (locationDisabled) {
        return;
      }

      if (location != null) {
        try {
          long nowInMillis = System.currentTimeMillis();

          // Out-of-range coordinates are stored as the error value, not the default value, so
          // isLocationFresh still counts them as present.
          if (location.getLatitude() >= -90 && location.getLatitude() <= 90) {
            latitude = location.getLatitude();
          } else {
            latitude = TUException.getErrorValue();
          }

          if (location.getLongitude() >= -180 && location.getLongitude() <= 180) {
            longitude = location.getLongitude();
          }
          else {
            longitude = TUException.getErrorValue();
          }

          if (location.hasAltitude()) {
            // Altitude and accuracy are truncated to whole meters, e.g. 12.8 becomes 12.0.
            altitude = (int)location.getAltitude();
          } else {
            altitude = TUException.getErrorValue();
          }

          if (location.hasSpeed()) {
            speed = location.getSpeed();
          } else {
            speed = TUException.getErrorValue();
          }

          if (location.hasBearing()) {
            bearing = location.getBearing();
          } else {
            bearing = TUException.getErrorValue();
          }

          if (location.hasAccuracy()) {
            accuracy = (int)location.getAccuracy();
          } else {
            accuracy = TUException.getErrorValue();
          }

          // The filter runs after the values are stored, so the rejected fix remains in the cached
          // fields.
          if (!SdkUtilityFunctions.isInSecondLocationFilter(context)) {
            locationDisabled = true;
            AutomatedCollector.fullStop(false, true);
            return;
          }

          // The one-second slack lets updates that arrive slightly early still broadcast; with 15
          // minutes, a fix 899000 ms after the last one qualifies.
          if (nowInMillis - lastBroadcastTime >= updateInterval - 1000) {
            broadcastLocation(context);
            lastBroadcastTime = nowInMillis;
          }
          // The fix time is updated on every fix, broadcast or not; broadcasts are timed from the
          // last broadcast.
          lastLocationTime = nowInMillis;
        } catch (Exception e) {
          Logger.log(
              LogLevel.WARNING.severity, TAG, "Error during updating location: " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Broadcast a location change. Currently, only a handful of variables is included.
   */
  private static void broadcastLocation(Context context) {
    Intent intent = new Intent();
    intent.setAction(TelemetryKeys.getLocationChangeKey());
    intent.putExtra(TelemetryKeys.getLocationChangeExtraKey(),
        new double[] {getLatitude(), getLongitude(), getAltitude(), getAccuracy(),
            getBearingAccuracy()});
    LocalBroadcaster.getInstance(context).dispatch(intent);
  }

  /**
   * Returns the min displacement.
   */
  protected long getMinDisplacement() {
    return this.minDisplacement;
  }

  /**
   * Returns the fastest update interval.
   */
  protected long getFastestInterval() {
    return this.fastestInterval;
  }

  /**
   * Returns the location priority.
   */
  protected LocationPriority getPriority() {
    return this.priority;
  }

  /**
   * Whether the latest update is recent.
   */
  protected static boolean isLocationFresh() {
    // Unlike isConnected, this does not catch an incompatible client version.
    if (apiClient == null || !apiClient.isConnected()) {
      return false;
    }
    if (latitude == TUException.getDefaultValue() || longitude == TUException.getDefaultValue()) {
      return false;
    }
    // Fresh when the provider reports availability, or when a fix or an availability report came
    // within one update interval.
    if (locationAvailable ||
        (System.currentTimeMillis() - lastLocationTime <= updateInterval) ||
        (System.currentTimeMillis() - lastAvailableTime <= updateInterval)) {
      return true;
    }
    return locationAvailable;
  }

  /**
   * Returns the installed Google Play services version code, or -1 if unavailable.
   */
  protected static int getPlayServicesVersion(Context context) {
    // -1 is returned when the package is not installed or the lookup throws.
    int version = -1;
    try {
      PackageInfo info =
          context.getPackageManager().getPackageInfo("com.google.android.gms", 0 /* no flags */);
      version = info.versionCode;
    } catch (Exception e) {
    }
    return version;
  }

  /**
   * Returns a Location object, with it's latitude and longitude values set.
   */
  static Location getLastKnownLocation() {
    // Only latitude and longitude are set; other fields keep their defaults and the provider name
    // is empty.
    Location loc = new Location("");
    loc.setLatitude(getLatitude());
    loc.setLongitude(getLongitude());
    return loc;
  }

  /**
   * Determines if the given coordinates are in a valid range.
   *
   * Latitude is valid if between -90 and 90.
   * Longitude is valid if between -180 and 180.
   */
  protected static boolean isCoordinateValid(double lat, double lng) {
    return -90 <= lat && lat <= 90 && -180 <= lng && lng <= 180;
  }

  /**
   * Helper callback that's called when location data is present.
   */
  private LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      handleLocation(locationResult.getLastLocation());
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
      // Availability is tracked separately from fixes so isLocationFresh can count a recent
      // availability report.
      locationAvailable = locationAvailability.isLocationAvailable();
      Logger.log(LogLevel.DEBUG.level, TAG, "Location up to date = " + locationAvailable, null);
      if (locationAvailable) {
        lastAvailableTime = System.currentTimeMillis();
      }
    }
  };

  /** Permission the fused location updates need. */
  static String getRequiredPermission() {
    return android.Manifest.permission.ACCESS_FINE_LOCATION;
  }

  static boolean hasPermission(String permission) {
    Context context = SdkGlobals.getAppContext();
    return context != null && context.checkCallingOrSelfPermission(permission)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }
}
