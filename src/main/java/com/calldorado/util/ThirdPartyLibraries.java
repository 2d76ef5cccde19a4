package com.calldorado.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.callerid.ByteTable;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.mobknowsdk.sdk.MobKnowSdk;
import com.jalralin.InsightCore;
import com.pritavex.sdk.framework.TutelaSDKFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class ThirdPartyLibraries {
    private static final String logTag = ThirdPartyLibraries.class.getSimpleName();
    String aaid = "";
    private final Context context;
    private ClientConfig config;

    public ThirdPartyLibraries(Context context, ClientConfig config) {
        this.context = context;
        this.config = config;
    }

    public final void initP3() {
        if ((config.isP3Enabled() && LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getP3Conditions()))) {
            try {
                InsightCore.init(context.getApplicationContext(), ByteTable.tableBytes);
                DebugLog.d(logTag, "P3 GUID: " + InsightCore.getGUID());

                if (InsightCore.isInitialized()) {
                    DebugLog.d(logTag, "P3 is initialized!");
                    if (!InsightCore.getConnectivityTestEnabled()) {
                        InsightCore.setConnectivityTestEnabled(true);
                    }
                    if (!InsightCore.getCoverageMapperServiceEnabled()) {
                        InsightCore.setCoverageMapperServiceEnabled(true);
                    }

                    if (!InsightCore.getVoiceServiceEnabled()) {
                        InsightCore.setVoiceServiceEnabled(true);
                    }
                    if (!InsightCore.getAppUsageServiceEnabled()) {
                        InsightCore.setAppUsageServiceEnabled(true);
                    }
                    if (!InsightCore.getTrafficAnalyzerEnabled()) {
                        InsightCore.setTrafficAnalyzerEnabled(true);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (InsightCore.isInitialized()) {
            InsightCore.setConnectivityTestEnabled(false);
            InsightCore.setCoverageMapperServiceEnabled(false);
            InsightCore.setVoiceServiceEnabled(false);

            InsightCore.setAppUsageServiceEnabled(false);
            InsightCore.setTrafficAnalyzerEnabled(false);
            DebugLog.d(logTag, "Deactivating P3");
        } else {

            DebugLog.w(logTag, "P3 not initialized. Here are the conditions: " +
                    "isP3Enabled = " + config.isP3Enabled() + ", " +
                    "conditionsAccepted = " + LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getP3Conditions()) + ", " +
                    "P3 isInitialized = " + InsightCore.isInitialized());
        }
    }

    public final void initMarsMedia() {
        if (config.isMarsMediaEnabled() && LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getMarsMediaConditions()) &&
                Build.VERSION.SDK_INT >= 17) {

            DebugLog.d(logTag, "Mars Media is initialized!");
            MobKnowSdk.setApp(context.getApplicationContext(), "true");
            MobKnowSdk.setKey(decodeString("", new int[]{}, true).intern());
        } else {
            DebugLog.w(logTag, "Mars Media not initialized. Here are the conditions: " +
                    "isMarsMediaEnabled = " + config.isMarsMediaEnabled() + ", " +
                    "conditionsAccepted = " + LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getMarsMediaConditions()) + ", " +
                    "Build SDK " + Build.VERSION.SDK_INT + "");
        }
    }


    public final void initTutela(String aaid) {
        this.aaid = aaid;

        if ((config.isTutelaEnabled() && LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getTutelaConditions())
                && Build.VERSION.SDK_INT >= 17)) {
            IntentFilter intentFilter = new IntentFilter("tutelaSdkDeploymentKeyBroadcast");
            TutelaSDKFactory.getTheSDK().registerReceiver(context, deploymentReceiver, intentFilter);

            try {
                TutelaSDKFactory.getTheSDK().initializeWithApiKey(
                        decodeString("", new int[]{}, true).intern(), context.getApplicationContext());

                DebugLog.d(logTag, "Tutela is initialized!");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (TutelaSDKFactory.getTheSDK().isTutelaServiceActive(context)) {
                DebugLog.d(logTag, "Tutela stopped!");
                TutelaSDKFactory.getTheSDK().stopTutelaService(context);
            } else {
                DebugLog.w(logTag, "Tutela not initialized. Here are the conditions: " +
                        "isTutelaEnabled = " + config.isTutelaEnabled() + ", " +
                        "conditionsAccepted = " + LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getTutelaConditions()) + ", " +
                        "Build SDK " + Build.VERSION.SDK_INT + "");
            }
        }
    }

    private final BroadcastReceiver deploymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", false)) {
                    DebugLog.d(logTag, "Tutela SDK successfully initialized. Setting ID");

                    if (aaid == null) {
                        new AdvertisingIdTask(context, new AdvertisingIdTask.OnAdvertisingIdListener() {
                            @Override
                            public void onAdvertisingIdReceived(String advertisingId) {
                                if (context == null) {
                                    return;
                                }
                                TutelaSDKFactory.getTheSDK().setAaid(advertisingId, context);
                            }
                        }).execute();
                    } else {
                        TutelaSDKFactory.getTheSDK().setAaid(aaid, context.getApplicationContext());
                    }
                } else {
                    DebugLog.d(logTag, "Tutela SDK not successfully initialized.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TutelaSDKFactory.getTheSDK().unRegisterReceiver(context, deploymentReceiver);
        }
    };

    public final void initTenjin() {
        String tenjinCallback = "com.tenjin.android.Callback";

        if ((config.isTenjinEnabled() && LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getTenjinConditions()))
                && !config.hasTenjinRun()) {
            String analyticsKey = null;
            Bundle appBundle = null;
            ApplicationInfo appInfo;

            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName;
                // The package name is read through reflection with hidden class and method names
                try {
                    byte seed = (byte) (keyMask & 5);
                    Class<?> reflectedClass = Class.forName(buildLookupString(seed, seed, encodedBytes[38]));
                    byte nameSeed = encodedBytes[38];
                    packageName = (String) reflectedClass.getMethod(buildLookupString(nameSeed, nameSeed, (byte) (nameSeed + 1)), (Class<?>[]) null).invoke(context, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw rethrow(cause);
                    }
                    throw rethrow(e);
                }
                appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                appInfo = null;
                e.printStackTrace();
            } catch (Exception e) {
                appInfo = null;
            }


            if (appInfo != null) {
                appBundle = appInfo.metaData;
            } else {
                DebugLog.w(logTag, "ApplicationInfo is null");
            }

            if (appBundle != null) {
                analyticsKey = appBundle.getString("com.calldorado.TenjinAPIKey");
            } else {
                DebugLog.w(logTag, "Tenjin metadata is null");
            }

            try {
                if (analyticsKey != null) {
                    if (!LibraryUtils.classExists("com.tenjin.android.TenjinSDK")) {
                        DebugLog.w(logTag, "No Tenjin SDK class detected");
                        return;
                    } else if (LibraryUtils.classExists(tenjinCallback)) {
                        DebugLog.d(logTag, "Tenjin detected in the app");

                        Class<?> tenjinClass = LibraryUtils.loadClass("com.tenjin.android.TenjinSDK");

                        try {
                            //Creating an object from the Analytics Class
                            Object tenjinObject = tenjinClass
                                    .getDeclaredMethod("getInstance", Class.forName(buildLookupString((byte) (keyMask & 5), (byte) (keyMask & 5), encodedBytes[38])), String.class)
                                    .invoke(null, context, analyticsKey);
                            Field sdkVersionField = tenjinObject.getClass().getDeclaredField("sdkVersion");
                            sdkVersionField.setAccessible(true);
                            Object sdkVersion = sdkVersionField.get(null);
                            DebugLog.d(logTag, "Tenjin version = " + sdkVersion);

                            //As last argument, we create an object to which we pass an Invocation Handler for the Callback interface
                            Object opt = Proxy.newProxyInstance(
                                    Class.forName(tenjinCallback).getClassLoader(),
                                    new Class<?>[]{Class.forName(tenjinCallback)},
                                    new InvocationHandler() {
                                        @Override
                                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                            String methodName = method.getName();
                                            StringBuilder parameterString = new StringBuilder();
                                            if ("onSuccess".equals(methodName)) {
                                                config.markTenjinRun();
                                                if (args != null) {
                                                    boolean clickedTenjinLink = (boolean) args[0];
                                                    boolean firstrun = (boolean) args[1];
                                                    Map<String, String> consolidatedParameters = (Map<String, String>) args[2];
                                                    for (String key : consolidatedParameters.keySet()) {
                                                        parameterString.append("key=").append(key).append(";value=").append(consolidatedParameters.get(key)).append("\n");
                                                        if ("campaign_id".equals(key)) {
                                                            config.setTenjinCampaignId(consolidatedParameters.get(key));
                                                        }
                                                    }
                                                    parameterString.append("clickedTenjinLink=").append(clickedTenjinLink).append("\n");
                                                    parameterString.append("isFirstSession=").append(firstrun).append("\n");

                                                    DebugLog.d(logTag, "Tenjin callback = \n" + parameterString.toString());
                                                    return args[0] + " tenjin is back!";

                                                } else {
                                                    DebugLog.d(logTag, "No arguments in the callback");
                                                }
                                            } else {
                                                DebugLog.w(logTag, "No callback with overriding method called " + "onSuccess");
                                            }

                                            return null;
                                        }
                                    });

                            tenjinObject.getClass().getDeclaredMethod("getDeeplink", Class.forName(tenjinCallback)).invoke(tenjinObject, opt);
                            tenjinClass.getMethod("optIn").invoke(tenjinObject);
                            tenjinClass.getMethod("connect").invoke(tenjinObject);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            DebugLog.e(logTag, "Tenjin reflection check failed with: " + ex.toString());
                        }
                    } else {
                        DebugLog.w(logTag, "No Tenjin callback interface detected");
                        return;
                    }
                } else {
                    DebugLog.w(logTag, "Tenjin key is null");
                }
            } catch (Exception e) {
                DebugLog.w(logTag, "Tenjin exception occurred");
            }
        } else {
            DebugLog.w(logTag, "Tenjin not running. Here are the conditions: " +
                    "getTenjinEnabled = " + config.isTenjinEnabled() + ", " +
                    "conditionsAccepted = " + LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getTenjinConditions()) + ", " +
                    "Has Tenjin run already " + config.hasTenjinRun());
        }
    }

    public final void sendTenjinImpression() {
        if (config.isTenjinEnabled()) {
            if (LibraryUtils.conditionsAccepted(config.getAcceptedConditions(), config.getTenjinConditions())) {
                ApplicationInfo appInfo = null;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    String packageName;
                    // The package name is read through reflection with hidden class and method names
                    try {
                        byte seed = (byte) (keyMask & 5);
                        Class<?> reflectedClass = Class.forName(buildLookupString(seed, seed, encodedBytes[38]));
                        byte nameSeed = encodedBytes[38];
                        packageName = (String) reflectedClass.getMethod(buildLookupString(nameSeed, nameSeed, (byte) (nameSeed + 1)), (Class<?>[]) null).invoke(context, (Object[]) null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
                if (appInfo != null) {

                    Bundle appBundle = appInfo.metaData;
                    if (appBundle != null) {
                        String analyticsKey = appBundle.getString("com.calldorado.TenjinAPIKey");
                        if (analyticsKey != null) {
                            if (appBundle.getBoolean("com.calldorado.SendTenjinEvent", false)){
                                try {
                                    if (!LibraryUtils.classExists("com.tenjin.android.TenjinSDK")) {
                                        DebugLog.w(logTag, "No Tenjin SDK class detected");
                                    } else {
                                        //LOAD ANALYTICS CLASS
                                        Class<?> analyticsClass = LibraryUtils.loadClass("com.tenjin.android.TenjinSDK");

                                        try {
                                            //Creating an object from the Analytics Class
                                            Object analyticsTemp = analyticsClass
                                                    .getDeclaredMethod("getInstance", Class.forName(buildLookupString((byte) (keyMask & 5), (byte) (keyMask & 5), encodedBytes[38])), String.class)
                                                    .invoke(null, context, analyticsKey);

                                            analyticsClass.getMethod("eventWithName", String.class).invoke(analyticsTemp, "calldorado_impression");
                                            DebugLog.d(logTag, "Tenjin event dispatched");

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else {
                                DebugLog.w(logTag, "Not sending tenjin event");
                            }

                        } else {
                            DebugLog.w(logTag, "Tenjin key is null");
                        }
                    } else {
                        DebugLog.w(logTag, "Tenjin metadata bundle is null");
                    }
                } else {
                    DebugLog.w(logTag, "ApplicationInfo is null");
                }
            }
        }
    }

    private static char[] charTable = new char[]{};
    private static byte[] encodedBytes = null;
    private static int keyMask = 203;

    static {
        initKeyTables();
    }

    // Rebuilds a string from the char table: optional bit merge with the input's bytes, then rotation, reversal and shift
    private static String decodeString(String input, int[] params, boolean reverse) {
        byte[] seedBytes = null;
        if (input != null) {
            try {
                seedBytes = input.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }
        int start = params[0];
        int charCount = params[1];
        int shiftAmount = params[2];
        int rotateAmount = params[3];
        char[] templateChars = charTable;
        char[] result = new char[charCount];
        System.arraycopy(templateChars, start, result, 0, charCount);
        if (seedBytes != null) {
            char[] decoded = new char[charCount];
            char prev = 0;
            for (int i = 0; i < charCount; i++) {
                decoded[i] = (char) (seedBytes[i] == 1 ? (result[i] << 1) + 1 - prev : (result[i] << 1) - prev);
                prev = decoded[i];
            }
            result = decoded;
        }
        if (rotateAmount > 0) {
            char[] tempArr = new char[charCount];
            System.arraycopy(result, 0, tempArr, 0, charCount);
            int start2 = charCount - rotateAmount;
            System.arraycopy(tempArr, 0, result, start2, rotateAmount);
            System.arraycopy(tempArr, rotateAmount, result, 0, start2);
        }
        if (reverse) {
            char[] tempArr = new char[charCount];
            for (int i = 0; i < charCount; i++) {
                tempArr[i] = result[(charCount - i) - 1];
            }
            result = tempArr;
        }
        if (shiftAmount > 0) {
            for (int i = 0; i < charCount; i++) {
                result[i] = (char) (result[i] - params[2]);
            }
        }
        return new String(result);
    }

    private static void initKeyTables() {
        encodedBytes = new byte[]{};
        keyMask = 203;
    }

    // Builds a hidden name from the byte table, each table byte giving the step to the next character
    private static String buildLookupString(short key, byte seedIdx, short xor16) {
        byte[] arr = new byte[9 * key + 14];
        int offset = 103 - 6 * seedIdx;
        byte[] bytes = encodedBytes;
        int idx = xor16 * 22 + 4;
        int last = arr.length - 1;
        int i = 0;
        int step;
        if (bytes == null) {
            step = last;
        } else {
            arr[i] = (byte) offset;
            if (i == last) {
                return new String(arr, 0);
            }
            step = bytes[idx];
            i++;
        }
        while (true) {
            offset = offset - step - 8;
            idx++;
            arr[i] = (byte) offset;
            if (i == last) {
                break;
            }
            step = bytes[idx];
            i++;
        }
        return new String(arr, 0);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
