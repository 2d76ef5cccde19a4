package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds the preference keys and helpers for the configuration file and the multi-SDK file, the
 * ID-list encoding and the shared SimManager instance.
 */
class SdkPrefs {
    private static byte[] bytes;
    private static int decodeTableValue;
    /**
     * 1440 minutes is 24 hours.
     */
    private static final long refreshPeriodMinutes = 1440L;

    // keys of the stored preferences
    protected static final String deploymentKeyPref = "DeploymentKey";
    static final String currentMonthlyCellUsageKey = "CurrentMonthlyCellUsage";
    static final String monthlyCellQuotaStartTimeKey = "MonthlyCellQuotaStartTime";
    protected static final String dkRetryAttemptsKey = "DKRetryAttempts";
    protected static final String getDkFromKeyRetryAttemptsKey = "GetDKFromKeyRetryAttempts";
    protected static final String getDkExpirationTimeKey = "GetDKExpirationTime";
    protected static final String getDkExpiredKey = "GetDKExpired";
    protected static final String hasErrorInLogsKey = "GetHasErrorInLogs";

    // key for pending export logs
    protected static final String pendingExportLogsKey = "sharedPreferencePendingExportLogs";

    protected static final String sdkVersionKey = "sdk_vrs";
    protected static final String androidIdImeiKey = "ANDROID_ID_IMEI";
    protected static final String androidIdImsiKey = "ANDROID_ID_IMSI";

    protected static final String lastSuccessfulDscSignatureKey = "LastSuccessfulDSCSignature";
    protected static final String lastDscExpiryTimeKey = "LastDSCExpiryTime";
    protected static final String appSdkTargetVersionKey = "AppSDKTargetVersion";
    protected static final String versionNameAndCodeKey = "VersionNameAndVersionCode";
    protected static final String appAaidKey = "AppAAID";
    protected static final String deviceCreationDateKey = "DeviceCreationDate";
    protected static final String deviceIdKey = "DeviceID";
    protected static final String deviceIdRefreshFreqKey = "DeviceIDRefreshFreq";

    protected static final String lastWifiReportTimeKey = "sharedPreferencesLastWiFiReportTime";
    protected static final String lastCellReportTimeKey = "sharedPreferencesLastCellReportTime";

    protected static final String lastSdkFailTimeKey = "com.pritavex.c1o.Last_SDK_Fail_Time";
    protected static final String lastSdkBehaviorTimeKey = "LAST_RUNNING_SDK_BEHAVIOR_TIME";

    protected static final String lastRunningSdkNamePrefKey = "LastRunningSDKNamePref";
    protected static final String lastRunningSdkIdPrefKey = "LastRunningSDKIdPref";
    protected static final String initializingSdkPrefKey = "InitializingSDKPref";
    protected static final String prioritySdkIdListKey = "PrioritySDKIdList";
    protected static final String sortedPriorityIdListKey = "SortedPriorityIdList";
    protected static final String initializationSdkIdListKey = "InitializationSDKIdList";
    /** Timeout of 48 hours, in milliseconds, for an initializing or running SDK. */
    protected static final int lastRunningSdkTimeoutMs = 172800000;

    private static final String multiSdkPrefsFileName = "MultiSDKPrefsFileName";
    private static final String configSuffix = ":Configuration";
    private static SimManager sdkManager;

    /**
     * The table must be filled before any call to decodeString, and every file-name lookup depends
     * on it.
     */
    static
    {
    	initDecodeTable();
        sdkManager = null;
    }

    /**
     * Builds the name of the configuration shared preference file by reflection.
     * @param context .
     * @return The name of this shared preference file.
     */
    protected static String getPrefsName(Context context) 
    {
        try {
        	// A null context yields an empty name rather than an exception, so callers that pass
        	// null still get a string back.
        	if(context == null)
            {
                return "";
            }

            String prefix;
            try {
        	    // The class and the method are resolved by reflection from names built out of the
        	    // byte table, and the method is then invoked on the given context.
        	    Class<?> contextClass = Class.forName
        			    (decodeString((byte)(bytes[8]-1),(byte)bytes[38],(byte)bytes[38]));
        	
        	    prefix = (String)contextClass.getMethod(decodeString((byte)bytes[38],(byte)(bytes[38]+1)
        			    ,(byte)(bytes[38]+1))).invoke(context);
            } catch (Throwable throwable) {
                // Reflection wraps a failure of the invoked method, so the underlying cause is
                // rethrown when there is one; the reflective error itself is rethrown only when
                // there is no cause.
                Throwable cause = throwable.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw throwable;
            }
            // The configuration file name is the reflected prefix followed by ":Configuration".
            return prefix + configSuffix;
        } catch (Throwable throwable) {
            // Rethrown unchecked, so callers see the original throwable without declaring it.
            throw rethrow(throwable);
        }
    }

    /**
     * Builds the multi-SDK file name the same way as getPrefsName, with "MultiSDKPrefsFileName" as
     * the suffix. A null context gives "".
     */
    protected static String getMultiSdkPrefsName(Context context)
    {
        try
        {
        	if(context == null)
            {
                return "";
            }

            String prefix;
            try
            {
                Class<?> contextClass = Class.forName
        			    (decodeString((byte)(bytes[8]-1),(byte)bytes[38],(byte)bytes[38]));
        	
        	    prefix = (String)contextClass.getMethod(decodeString((byte)bytes[38],(byte)(bytes[38]+1)
        			    ,(byte)(bytes[38]+1))).invoke(context);
            }
            catch (Throwable throwable)
            {
                Throwable cause = throwable.getCause();
                if (cause != null)
                {
                    throw cause;
                }
                throw throwable;
            }
            return prefix + multiSdkPrefsFileName;
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Retrieve the the value of the specified key.
     * 
     * It is the caller's responsibility to check if the returned value is null. 
     * 
     * @param context The context to use.
     * @param key The name of the key to retrieve.
     * @return The requested string value, if no value is found this will return null.
     */
    protected static String getPreference(Context context, String key) {
        return getStringPref(context, null, key);
    }

    /**
     * Retrieve the string value of the specified key.
     * 
     * It is the caller's responsibility to check if the returned value is null. 
     * 
     * @param context The context to use.
     * @param defaultKey The preference file name, or null for the configuration file.
     * @param key The name of the key to retrieve.
     * @return The string value of the key, if no value was found this will return null.
     */
    protected static String getStringPref(Context context, String defaultKey, String key) {
        if (context == null) {
            return null;
        }

        // A null file name means the configuration file.
        SharedPreferences preferences = context.getSharedPreferences((defaultKey != null ? defaultKey : getPrefsName(context)), Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    /**
     * Set the specified string value to the specified key in the configuration file.
     * @param context .
     * @param defaultKey The name of the key to be updated.
     * @param value The string value to set.
     * 
     */
	protected static void putStringDefaultPref(Context context, String defaultKey, String value) 
    {
        putStringPref(context, null, defaultKey, value);
    }
    
    /**
     * Set the specified string value to the specified key.
     * @param context .
     * @param preferenceFileName The preference file name, or null for the configuration file.
     * @param key The name of the key to be updated.
     * @param value The string value to set.
     * 
     */
    protected static void putStringPref(Context context, String preferenceFileName, String key, String value) {
        if (context == null) {
            return;
        }
        
        SharedPreferences.Editor edits = context.getSharedPreferences(preferenceFileName != null ? preferenceFileName : getPrefsName(context), Context.MODE_PRIVATE).edit();
        edits.putString(key, value);
        // apply() writes to disk asynchronously. The in-memory value is visible to readers
        // straight away, but a failed disk write is not reported.
        edits.apply();
    }

    /**
     * Set the specified long value for the specified key.
     * @param context .
     * @param key The name of the key to be updated.
     * @param value The long value to set.
     * 
     */
    protected static void putLongPref(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        
        SharedPreferences.Editor edits = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE).edit();
        edits.putLong(key, value);
        edits.apply();
    }

    /**
     * Retrieve the the long value of the specified key.
     * @param context .
     * @param key The name of the key to retrieve.
     * @return The long value of the key, if no value was found this will return 0.
     */
    protected static long getLongPref(Context context, String key) {
        if (context == null) {
            return 0;
        }
        
        // A missing key and a stored 0 both read back as 0.
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE).getLong(key, 0);
    }

    /**
     * Return the stored deployment key.
     * 
     * @param context The context to use.
     * @return The deployment key
     */
    protected static String getDeploymentKey(Context context) {
        return getPreference(context, deploymentKeyPref);
    }

    /**
     * Remove the specified key from the configuration preference file.
     * 
     * If the key is not present nothing will happen.
     * 
     * @param context The context to use.
     * @param defaultKey The name of the key to remove.
     */
	protected static void removeDefaultPref(Context context, String defaultKey) 
    {
        removePrefInFile(context, null, defaultKey);
    }
    
    /**
     * Remove the specified key from the  Android shared prefs .xml file.
     * 
     * If the key is not present nothing will happen.
     * 
     * @param context The context to use.
     * @param preferenceFileName The preference file name, or null for the configuration file.
     * @param key The name of the key to remove.
     */
    protected static void removePrefInFile(Context context, String preferenceFileName, String key) 
    {
        // The context is used without a null check here, unlike the other accessors.
        final SharedPreferences settings = context.getSharedPreferences(preferenceFileName != null ? preferenceFileName : getPrefsName(context), Context.MODE_PRIVATE);
        // The editor is opened only when the key exists, so removing an absent key writes nothing.
        if(settings.contains(key))
        { 
        	final SharedPreferences.Editor edits = settings.edit();
            edits.remove(key);
            edits.apply();
        }
    }

    /**
     * Whether the OS API level is between 17 and 28 inclusive.
     */
    protected static boolean isLegacyAndroidVersion() {
        return Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT <= 28;
    }

    /**
     * IDs are stored in the multi-SDK file as one comma-separated string.
     */
    protected static ArrayList<String> getInitializationSdkIds(Context context)
    {
        String idsString = getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.initializationSdkIdListKey);
        return splitIds(idsString);
    }

    protected static void setInitializationSdkIds(Context context, ArrayList<String> ids)
    {
        String idsString = joinIds(ids);
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.initializationSdkIdListKey, idsString);
    }

    protected static void updateSortedPriorityIds(Context context)
    {
        ArrayList<String> priorityIds = getIntersectedPriorityIds(context);
        setSortedPriorityIds(context, joinIds(priorityIds));
    }

    /**
     * Keeps the stored priority order and drops every priority ID that is not in the
     * initialization list. Example: priority [3,1,2] and initialization [2,3] give [3,2].
     */
    protected static ArrayList<String> getIntersectedPriorityIds(Context context)
    {
        ArrayList<String> initializationIds = getInitializationSdkIds(context);
        Collection prioritySet = getPrioritySdkIds(context);
        prioritySet.retainAll(initializationIds);

        return new ArrayList<String>(prioritySet);
    }

    protected static ArrayList<String> getPrioritySdkIds(Context context)
    {
        return splitIds(getStringPref(context, 
                getMultiSdkPrefsName(context), 
                SdkPrefs.prioritySdkIdListKey));
    }

    protected static void setSortedPriorityIds(Context context, String idsString)
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
                SdkPrefs.sortedPriorityIdListKey, idsString);
    }

    protected static ArrayList<String> getSortedPriorityIds(Context context)
    {
        return splitIds(getStringPref(context, getMultiSdkPrefsName(context), 
                SdkPrefs.sortedPriorityIdListKey));
    }

    /**
     * Inverse of splitIds. An empty list gives "", and [1,2,3] gives "1,2,3". An ID that contains
     * a comma would split into several IDs when read back.
     */
    protected static String joinIds(ArrayList<String> ids)
    {
        String idsString = "";
        boolean isFirst = true;
        for (String id : ids)
        {
            if (isFirst)
            {
                idsString = id;
                isFirst = false;
            } else
            {
                idsString = idsString + "," + id;
            }
        }
        return idsString;
    }
    
    /**
     * Null and "" both give an empty list. split() drops trailing empty entries, so "1,2," gives
     * [1,2], while ",1" keeps a leading "".
     */
    protected static ArrayList<String> splitIds(String idsString)
    {
        ArrayList<String> ids = new ArrayList<String>();
        if (null == idsString)
        {
            return ids;
        }

        String[] stringArray = idsString.split(",");
        if((stringArray.length == 1) && stringArray[0].equals(""))
        {
            return ids;
        }

        for (String str : stringArray)
        {
            ids.add(str);
        }
        return ids;
    }

    protected static void setInitializingSdk(Context context, int id)
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.initializingSdkPrefKey, String.valueOf(id));
    }

    protected static int getInitializingSdk(Context context)
    {
        String strId = getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.initializingSdkPrefKey);
        // -1 means no SDK is recorded. A stored non-numeric string throws NumberFormatException.
        if(null == strId)
        {
            return -1;
        }

        return Integer.parseInt(strId);
    }

    protected static int getLastRunningSdkId(Context context)
    {
        String strId = getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastRunningSdkIdPrefKey);
        if(null == strId)
        {
            return -1;
        }

        return Integer.parseInt(strId);
    }

    protected static void setLastRunningSdkId(Context context, int id)
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastRunningSdkIdPrefKey, String.valueOf(id));
    }

    /**
     * An empty sorted list counts every SDK as first, so no order being recorded never blocks an
     * SDK.
     */
    protected static boolean isFirstSortedSdk(Context context, int id)
    {
        ArrayList<String> priorityIds = getSortedPriorityIds(context);
        return (priorityIds.isEmpty() || priorityIds.get(0).equals(String.valueOf(id)));
    }

    protected static String getLastRunningSdkName(Context context) 
    {
        return getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastRunningSdkNamePrefKey);
    }

    public static void setLastRunningSdkName(Context context, String name) 
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastRunningSdkNamePrefKey, name);
    }
    
    protected static String getLastSdkFailTime(Context context)
    {
        return getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastSdkFailTimeKey);
    }

    protected static void setLastSdkFailTime(Context context, String strFailTime)
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastSdkFailTimeKey, strFailTime);
    }

    /**
     * Stored as a decimal string. getLastSdkBehaviorTime returns -1 when the value is absent.
     */
    protected static void setLastSdkBehaviorTime(Context context, long strBehaviorTime)
    {
        putStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastSdkBehaviorTimeKey, String.valueOf(strBehaviorTime));
    }

    protected static long getLastSdkBehaviorTime(Context context)
    {
        String strTime = getStringPref(context, getMultiSdkPrefsName(context), 
        		SdkPrefs.lastSdkBehaviorTimeKey);
        if(null == strTime)
        {
            return -1;
        }
        return Long.parseLong(strTime);
    }

    /**
     *******************************************************************************
     *  This method is responsible for checking if the last running SDK from the shared
     *  preferences is still present in the host app. If not, then the current initialization list
     *  and the last running SDK name are erased.
     ********************************************************************************
     */
    protected static void checkLastRunningSdk(Context context)
    {
    	final String lastRunningSDKClassName = getLastRunningSdkName(context);
        // Null and "" both mean no SDK is recorded. setLastRunningSdkName writes "" to clear the
        // name.
        if (null == lastRunningSDKClassName || lastRunningSDKClassName.equals(""))
        {
            return;
        }

        try 
        {
            // Only checks that the class can be loaded. Any failure clears the initialization list
            // and the name together.
            Class.forName(lastRunningSDKClassName);
        } 
        catch (Exception e)
        {
            setInitializationSdkIds(context, new ArrayList<String>());
            setLastRunningSdkName(context, "");
        }
    }

    public static SimConfig getSdkConfig(Context context)
    {
        return getSdkManager(context).getPrimarySim();
    }

    /**
     * Creates the manager lazily on first use. Callers on separate threads may each build one, and
     * the last assignment wins.
     */
    protected static SimManager getSdkManager(Context context)
    {
        while (sdkManager == null)
        {
        	createSdkManager(context);
        }
        return sdkManager;
    }

    protected static void createSdkManager(Context context)
    {
    	sdkManager = new SimManager(context);
    }

    protected static boolean hasMultipleSdks(Context context)
    {
        return getSdkManager(context).getActiveSimCount() > 1;
    }

    protected static int getSdkStatus(Context context)
    {
        return getSdkManager(context).getSimCount();
    }

    protected static String getSdkName(Context context)
    {
        return getSdkManager(context).getSimSummary();
    }

	/**
	 * Builds a string from the byte table. Each byte after the first equals the previous byte plus
	 * the table entry at the current position minus 8.
	 */
	private static String decodeString(short seed, byte offsetIndex, int lengthIndex) 
	{
		
		// The seed sets the first byte, lengthIndex sets the length, and offsetIndex sets where
		// reading starts in the table.
		int start = 103-seed*6;
		int length = 23-lengthIndex*9;
		byte[] result = new byte[length];
		int position = 4+22*offsetIndex;
	    byte[] table = bytes;
	    int index = 0;
	    byte value = (byte)start;
	    int lastIndex = length-1;
	    
	    if (table == null) 
	    {
	    	position++;
	    	value = (byte)(start+lastIndex-8);
	    }
	    
	    while (true) 
	    {
	    	result[index] = value;
	    	if (index == lastIndex)
	    		return new String(result, 0);
	    	index++;
	    	byte[] source = table;
	    	int readPosition = position;
	    	position++;
	    	value = (byte)(value + source[readPosition] - 8);
	    }
	}

	private static void initDecodeTable() 
	{
		bytes = new byte[]{(byte) 126, (byte) 20, (byte) 95, (byte) -85, (byte) 21, (byte) -2, (byte) 22, (byte) 5, (byte) 2, (byte) 3, (byte) -46,
                (byte) 61, (byte) 20, (byte) 7, (byte) 14, (byte) -7, (byte) 17, (byte) 14, (byte) -62, (byte) 29, (byte) 52, (byte) 7, (byte) 14,
                (byte) -7, (byte) 27, (byte) 4, (byte) 6, (byte) 23, (byte) -28, (byte) 25, (byte) 10, (byte) 16, (byte) -2, (byte) 14, (byte) 6,
                (byte) -15, (byte) 27, (byte) 20, (byte) 0};
		decodeTableValue = 88;
	}

	/**
	 * The cast to T is unchecked, so any throwable escapes without being wrapped. The declared
	 * RuntimeException return type only lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
		throw (T) paramThrowable;
	}	
	
	protected static long getRefreshPeriodMinutes(){
		return refreshPeriodMinutes;
	}
}
