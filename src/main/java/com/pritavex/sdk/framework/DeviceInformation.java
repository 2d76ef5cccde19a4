/*
 * Holds a fixed set of device and SDK identifiers, taken either from live device queries plus a
 * LogFileSet or from a previously saved JSON string. toJson turns an instance back into JSON text,
 * and toString, hashCode and equals are all built on that text, so two instances count as equal
 * when their JSON output matches. Parsing never returns null: on any failure it yields an instance
 * whose fields are all null.
 */
package com.pritavex.sdk.framework;

import org.json.JSONObject;

/**
 *
 * Class for gathering and storing device specific information including:
 * <ul>
 * <li>Model</li>
 * <li>Manufacturer</li>
 * <li>Operating System</li>
 * <li>Build</li>
 * <li>Deployment Key</li>
 * </ul>
 *
 */
final class DeviceInformation {

    private static final String TAG                  = "TUDeviceInformation";

    /**
     * Every field is final and set once by a constructor, so an instance never changes after it is
     * built.
     */
    private final String        deviceId;
    private final String        deviceManufacturer;
    private final String        deviceModel;
    private final String        deviceOperatingSystem;
    private final String        deviceBuildNumber;
    private final String        deploymentKey;
    private final String        sdkVersion;
    private final String        dbVersion;
    private final String        gpsVersion;

    /**
     * Fallback instance for fromJson when parsing fails; org.json's put drops a key whose value is
     * null, so this instance serializes as an empty object.
     */
    private DeviceInformation () {
        this.deviceId = null;
        this.deviceManufacturer = null;
        this.deviceModel = null;
        this.deviceOperatingSystem = null;
        this.deviceBuildNumber = null;
        this.deploymentKey = null;
        this.sdkVersion = null;
        this.dbVersion = null;
        this.gpsVersion = null;
    }

    /**
     * Create a new DeviceInformation instance.
     */
    private DeviceInformation (final String deviceId, final String deviceManufacturer, final String deviceModel,
            final String deviceOperatingSystem, final String deviceBuildNumber,
            final String deploymentKey, final String sdkVersion, final String dbVersion, final String gpsVersion) {
        this.deviceId = deviceId;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceOperatingSystem = deviceOperatingSystem;
        this.deviceBuildNumber = deviceBuildNumber;
        this.deploymentKey = deploymentKey;
        this.sdkVersion = sdkVersion;
        this.dbVersion = dbVersion;
        this.gpsVersion = gpsVersion;
    }

    /**
     * Create a new DeviceInformation instance.
     */
    DeviceInformation (LogFileSet logFileSet) {
        // Device attributes come from DeviceInfo, with only the device id needing the context held
        // by logFileSet; the key and the three version strings are copied from logFileSet itself.
        deviceId = DeviceInfo.getDeviceId (logFileSet.getContext());
        deviceManufacturer = DeviceInfo.getManufacturer ();
        deviceModel = DeviceInfo.getModel ();
        deviceOperatingSystem = DeviceInfo.getAndroidVersion ();
        deviceBuildNumber = DeviceInfo.getBuildDisplay ();
        deploymentKey = logFileSet.getDeploymentKey ();
        sdkVersion = logFileSet.getSdkVersion ();
        dbVersion = logFileSet.getDbVersion ();
        gpsVersion = logFileSet.getGpsVersion ();
    }


    static DeviceInformation fromJson (final String jsonString) {
        try {
            // getString throws when a key is absent, so a JSON string missing any one of the nine
            // keys falls through to the catch.
            final JSONObject json = new JSONObject (jsonString);
            final String deviceId = json.getString ("deviceId");
            final String deviceManufacturer = json.getString ("deviceManufacturer");
            final String deviceModel = json.getString ("deviceModel");
            final String deviceOperatingSystem = json.getString ("deviceOperatingSystem");
            final String deviceBuildNumber = json.getString ("deviceBuildNumber");
            final String deploymentKey = json.getString ("deploymentKey");
            final String sdkVersion = json.getString ("sdkVersion");
            final String dbVersion = json.getString ("dbVersion");
            final String gpsVersion = json.getString ("gpsVersion");

            return new DeviceInformation (deviceId, deviceManufacturer, deviceModel,
                    deviceOperatingSystem, deviceBuildNumber, deploymentKey,
                    sdkVersion, dbVersion, gpsVersion);
        } catch (final Exception e) {
            // The exception is logged at warning level and swallowed, and the caller gets the
            // all-null instance instead.
            Logger.log (LogLevel.WARNING.level, TAG, "Error during converting JSON to Strings:", e);
        }
        return new DeviceInformation ();

    }

    /**
     * @return jsonString
     */
    final String toJson () {
        // Keys match the names fromJson reads, so the output of toJson can be parsed back,
        // provided no field is null.
        JSONObject json = new JSONObject ();
        try {
            json.put ("deviceId", deviceId);
            json.put ("deviceManufacturer", deviceManufacturer);
            json.put ("deviceModel", deviceModel);
            json.put ("deviceOperatingSystem", deviceOperatingSystem);
            json.put ("deviceBuildNumber", deviceBuildNumber);
            json.put ("deploymentKey", deploymentKey);
            json.put ("sdkVersion", sdkVersion);
            json.put ("dbVersion", dbVersion);
            json.put ("gpsVersion", gpsVersion);
        } catch (Exception e) {
            // put is wrapped because org.json declares a checked exception; on failure, whatever
            // keys were already added are still returned.
            Logger.log (LogLevel.WARNING.level, TAG,
                    "Error during converting JSON to Strings:" + e.getMessage (), e);
        }
        return json.toString ();
    }

    /**
     * @return deploymentKey
     */
    protected final String getDeploymentKey () {
        return deploymentKey;
    }


    @Override
    public final String toString () {
        // Wraps the JSON text, so equality and hashing depend on all nine fields.
        return "DI: [" + toJson () + "]";
    }

    @Override
    public final int hashCode () {
        // Derived from the same string that equals compares, which keeps hashCode consistent with
        // equals.
        return toString ().hashCode ();
    }

    @Override
    public final boolean equals (Object other) {
        if (other == null) return false;
        if (!(other instanceof DeviceInformation)) return false;
        DeviceInformation otherInfo = (DeviceInformation) other;
        // Comparing the rendered text treats two instances with the same field values as equal,
        // including two all-null instances.
        return this.toString ().equals (otherInfo.toString ());
    }

}
