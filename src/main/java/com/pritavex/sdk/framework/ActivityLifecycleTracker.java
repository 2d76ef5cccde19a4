/*
 * Tracks whether the host app is in the foreground or background in two ways: by recording which
 * activities are started, and on request by reading the running-process list from ActivityManager.
 * register adds the tracker, a configuration callback and a shutdown receiver to the Application
 * once, guarded by the SdkGlobals lock, and unregister removes the same three. Lifecycle and
 * configuration callbacks post their work to TaskExecutor, and that work reads and writes the
 * static activityStates map and the configurationChanged and pendingExport flags. When no recorded
 * activity is started, the state becomes background and an export may be marked pending. The next
 * recorded start while an export is pending resumes the AutomatedCollector.
 */
package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Possible values of processState. Any value other than PROCESS_STATE_FOREGROUND, including
     * the no-process state, counts as background in isProcessInBackground and in the call that
     * updateProcessState makes to applyProcessState.
     */
    private static final int PROCESS_STATE_NO_PROCESSES = 0;
    private static final int PROCESS_STATE_BACKGROUND = 1;
    private static final int PROCESS_STATE_FOREGROUND = 2;

    private static int keyOffset;
    private static byte[] keyBytes;

    static {
        // The two declarations above have no initializers, so the values set here are not
        // overwritten later in class initialization.
        initKeyBytes();
    }

    /**
     * Starts as the no-process state. updateProcessState and applyProcessState write it;
     * getProcessState reads it.
     */
    private static int processState = PROCESS_STATE_NO_PROCESSES;

    /**
     * Set when the configuration changes, so that the next activity start is
     * not recorded.
     */
    private static boolean configurationChanged = false;

    private static ConfigurationChangeCallbacks configCallbacks = new ConfigurationChangeCallbacks();

    /**
     * Means the app went to the background and work should resume on the next recorded activity
     * start. Both handleBackgroundState and the request mode of applyProcessState can set it, but
     * only handleBackgroundState clears it.
     */
    private static boolean pendingExport = false;

    /**
     * Static so that registerShutdownReceiver and unregisterShutdownReceiver act on the same
     * instance.
     */
    private static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        private String shutdownAction = "android.intent.action.ACTION_SHUTDOWN";
        private String quickbootPowerOffAction = "android.intent.action.QUICKBOOT_POWEROFF";

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Either action stops the AutomatedCollector; any other action is ignored.
            if (intent.getAction().equals(shutdownAction) ||
                    intent.getAction().equals(quickbootPowerOffAction)) {
                QuotaLogger.logDebug("TNAT_SDK_BackgroundCheck", "Phone is shutting down");
                AutomatedCollector.stop(true, false, true, false);
            }
        }
    };

    /**
     * Maps each activity's local class name to 1 once it is started and 0 once it is stopped.
     * Entries are never removed, and instances of the same activity class share one entry.
     */
    static HashMap<String, Integer> activityStates = new HashMap<String, Integer>();

    private static boolean isConfigurationChanged() {
        return configurationChanged;
    }

    private static void setConfigurationChanged(Boolean changed) {
        ActivityLifecycleTracker.configurationChanged = changed;
    }

    /**
     * Registers the lifecycle tracker with the correct application.
     * 
     * @param registeredApplication
     *            reference to registered application
     * @param tracker
     *            lifecycle tracking class
     * @throws TUException
     *             used for errors
     */
    static void register(Application registeredApplication,
            ActivityLifecycleTracker tracker) throws TUException {
        if (registeredApplication == null) {
            throw new TUException(
                    "This device is currently not registered. Please register the SDK using the API call provided to continue.");
        }
        // When the lock is already set the call returns without registering again, so a repeated
        // register call adds no second set of callbacks.
        if (!SdkGlobals.isLocked()) {
            if (Build.VERSION.SDK_INT >= 14) {
                // Stores the application and adds both callbacks before setting the lock, then
                // registers the shutdown receiver; a failure in that last step is only logged.
                SdkGlobals.setApplication(registeredApplication);
                registeredApplication
                        .registerComponentCallbacks(configCallbacks);
                registeredApplication.registerActivityLifecycleCallbacks(tracker);
                SdkGlobals.setLocked(true);
                registerShutdownReceiver(registeredApplication
                        .getApplicationContext());
            }
            else {
                throw new TUException(
                        "This device is currently not supported.");
            }
        }
    }

    /**
     * Registers for the shutdown and quickboot power-off actions with TaskExecutor's handler, so
     * onReceive runs on that handler's thread. Any exception is logged and not thrown, so register
     * still completes.
     */
    private static void registerShutdownReceiver(Context applicationContext) {
        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            applicationContext.registerReceiver(shutdownReceiver, filter, null,
                    TaskExecutor.getHandler());
        }
        catch (Exception e) {
            QuotaLogger.logError("TNAT_SDK_BackgroundCheck", e.getMessage(), e);
        }
    }

    /**
     * Exceptions, such as the platform's error for a receiver that was never registered, are
     * logged and swallowed.
     */
    private static void unregisterShutdownReceiver(Context applicationContext) {
        try {
            applicationContext.unregisterReceiver(shutdownReceiver);
        }
        catch (Exception e) {
            QuotaLogger.logError("TNAT_SDK_BackgroundCheck",
                    "Unregister shutdown: " + e.getMessage(), e);
        }
    }

    /**
     * Unregisters activity lifecycle callback tracking.
     * 
     * @param unregisteredApplication
     *            reference to unregistered application
     * @param tracker
     *            lifecycle tracking class
     * @throws TUException
     *             used for errors
     */
    static void unregister(Application unregisteredApplication,
            ActivityLifecycleTracker tracker) throws TUException {
        if (unregisteredApplication == null) {
            throw new TUException(
                    "This device is currently not registered. Please register the SDK using the API call provided to continue.");
        }
        // Acts only while the lock is set, so once past the null check, unregistering twice or
        // before register does nothing.
        if (SdkGlobals.isLocked()) {
            if (Build.VERSION.SDK_INT >= 14) {
                unregisteredApplication
                        .unregisterComponentCallbacks(configCallbacks);
                unregisteredApplication
                        .unregisterActivityLifecycleCallbacks(tracker);
                SdkGlobals.setLocked(false);
                unregisterShutdownReceiver(unregisteredApplication
                        .getApplicationContext());
            }
            else {
                throw new TUException(
                        "This device is currently not supported.");
            }
        }
    }

    /**
     * Sets processState from the running-process list, then calls applyProcessState in request
     * mode. That call may mark an export pending but does not change processState again.
     */
    static void updateProcessState(Context context) {
        try {
            List<ActivityManager.RunningAppProcessInfo> appProcesses;
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                appProcesses = am.getRunningAppProcesses();
            }
            else {
                appProcesses = null;
            }

            // A missing ActivityManager, a null list and an empty list all give
            // PROCESS_STATE_NO_PROCESSES.
            if (appProcesses != null && appProcesses.size() != 0) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Entries are filtered only up to API 22: a process is skipped unless its name
                    // matches, ignoring case, the string returned by the reflective call below.
                    // From API 23 the first entry decides. If no entry matches, processState keeps
                    // its previous value.
                    if (Build.VERSION.SDK_INT <= 22) {
                        String processName = appProcess.processName;
                        String invokeResult;
                        // Class and method are resolved reflectively from encoded names
                        try {
                            byte classSeed = (byte) (keyOffset & 7);
                            // Both the class name and the no-argument method name come from
                            // decodeString, with arguments taken from keyOffset and keyBytes. The
                            // method is invoked on context and its result is cast to String.
                            Class<?> decodedClass = Class.forName(
                                    decodeString(classSeed, (byte) -classSeed, (byte) keyBytes[38]));
                            byte methodSeed = (byte) keyBytes[38];
                            byte methodStart = (byte) keyBytes[4];
                            invokeResult = (String) decodedClass
                                    .getMethod(decodeString(methodSeed, methodStart, (byte) (methodStart & 3)),
                                            (Class<?>[]) null)
                                    .invoke(context, (Object[]) null);
                        }
                        catch (Throwable e) {
                            // A reflective invoke wraps the called method's own exception, so the
                            // cause is rethrown in its place when there is one. The outer catch
                            // then passes it on unchecked.
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        if (!processName.equalsIgnoreCase(invokeResult)) {
                            continue;
                        }
                    }
                    // Foreground importance, or from API 23 a foreground service, counts as
                    // foreground; any other importance counts as background. Both branches stop at
                    // the first entry that reaches this test.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                            (Build.VERSION.SDK_INT >= 23 && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)) {
                        processState = PROCESS_STATE_FOREGROUND;
                        break;
                    }
                    else {
                        processState = PROCESS_STATE_BACKGROUND;
                        break;
                    }
                }
            }
            else {
                processState = PROCESS_STATE_NO_PROCESSES;
            }
            // Anything other than foreground counts as background here, so the no-process state
            // also marks an export pending.
            applyProcessState(processState != PROCESS_STATE_FOREGROUND, true);
        }
        catch (Throwable t) {
            // Rethrows any Throwable, checked or not, without wrapping it, so callers see the
            // original exception even though this method declares none.
            throw sneakyThrow(t);
        }
    }

    static int getProcessState() {
        return processState;
    }

    static boolean isProcessInBackground() {
        return getProcessState() != PROCESS_STATE_FOREGROUND;
    }

    /**
     * Has two modes. With requestOnly true it only sets pendingExport, and only when inBackground
     * is true; it never clears it. With requestOnly false it sets processState to background or
     * foreground. Both modes first refresh location from API 23 when location is enabled, the SDK
     * is initialized, the Google location service is connected or connecting, and the service's
     * enabled flag differs from inBackground.
     */
    static void applyProcessState(final boolean inBackground, boolean requestOnly) {
        // For example, with inBackground true and the service not enabled, false != true holds and
        // location is refreshed; with the service enabled it is not.
        if (Build.VERSION.SDK_INT > 22 && LocationConfiguration.isEnabled()
                && SdkGlobals.isInitialized()
                && (GoogleLocationService.isConnected() || GoogleLocationService.isConnecting())
                && GoogleLocationService.isServiceEnabled() != inBackground) {
            AutomatedCollector.refreshLocation();
        }
        if (requestOnly) {
            if (requestOnly && inBackground) {
                pendingExport = true;
            }
        }
        else {
            processState = inBackground ? PROCESS_STATE_BACKGROUND : PROCESS_STATE_FOREGROUND;
        }
    }

    /**
     * The cast to the type variable T is erased, so the throw lets any Throwable through as if it
     * were unchecked. The RuntimeException return type only lets callers write throw
     * sneakyThrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected static class ConfigurationChangeCallbacks implements
            ComponentCallbacks2 {

        /*
         * Called by the system when the device configuration changes while your
         * component is running. (non-Javadoc)
         * @see
         * android.content.ComponentCallbacks#onConfigurationChanged(android.
         * content.res.Configuration)
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // The flag is set on TaskExecutor, the same executor that runs the lifecycle work that
            // reads it, not on the calling thread.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        setConfigurationChanged(Boolean.TRUE);
                        QuotaLogger.logDebug(
                                "ConfigurationChanged",
                                "The configurationChanged has changed");
                    }
                    catch (final Exception e) {
                        QuotaLogger.logError("onConfigurationChanged",
                                "Error in onConfigurationChanged: "
                                        + e.getMessage(), e);
                    }
                }
            });
        }

        /*
         * Called by the system when the overall system is running low on
         * memory. (non-Javadoc)
         * @see android.content.ComponentCallbacks#onLowMemory()
         */
        @Override
        public void onLowMemory() {
            // Unused
        }

        /*
         * Callback while dealing with trimming of memory. (non-Javadoc)
         * @see
         * android.content.ComponentCallbacks2#onTrimMemory(int)
         */
        @Override
        public void onTrimMemory(int level) {
            // Unused
        }
    }

    /**
     * Default constructor
     */
    protected ActivityLifecycleTracker() {
        // Replaces the shared activityStates map, so constructing another tracker discards every
        // recorded activity state.
        initActivityStates();
    }

    private void initActivityStates() {
        activityStates = new HashMap<String, Integer>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Unused
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A start that follows a configuration change is ignored once when the activity
                    // is still recorded as started, and the flag is cleared.
                    if (!isConfigurationChanged()
                            || !Integer.valueOf(1).equals(activityStates.get(activity.getLocalClassName()))) {
                        // For example, after a rotation the stop was skipped, so the entry is
                        // still 1 and configurationChanged is true. That start is ignored and the
                        // flag is cleared. A first start, or a start after a recorded stop, is
                        // recorded.
                        activityStates
                                .put(activity.getLocalClassName(), 1);
                        handleBackgroundState();
                    }
                    // Cleared after every start, whether it was recorded or not, so one
                    // configuration change suppresses at most one start.
                    setConfigurationChanged(Boolean.FALSE);
                }
                catch (final Exception e) {
                    QuotaLogger.logError("onActivityStarted",
                            "Error in onActivityStarted: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Unused
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Unused
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        // Read on the callback's thread before posting, so the runnable uses the value from the
        // moment of the stop.
        final boolean changingConfigurations = activity.isChangingConfigurations();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops are not recorded while the activity is being recreated for a
                    // configuration change. The flag is left for the following start to clear.
                    if (!changingConfigurations) {
                        activityStates
                                .put(activity.getLocalClassName(), 0);
                        // A recorded stop may leave every activity stopped, which moves the app to
                        // the background.
                        handleBackgroundState();
                    }
                }
                catch (final Exception e) {
                    QuotaLogger.logError("onActivityStopped",
                            "Error in onActivityStopped: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Unused
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Unused
    }

    /**
     * Checks if all activities have completed life cycle.
     * 
     * @return true if all activities have completed life cycle
     */
    static boolean allActivitiesStopped() {
        // Returns false at the first entry equal to 1. An empty map, as before any start, returns
        // true.
        for (Map.Entry<String, Integer> state : activityStates
                .entrySet()) {
            int activityState = activityStates.get(state
                    .getKey());
            if (activityState == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after each recorded start or stop. With no started activity it records the background
     * state and sets pendingExport; otherwise, if an export is pending, it clears the flag and
     * resumes the AutomatedCollector.
     */
    private static void handleBackgroundState() {
        try {
            if (allActivitiesStopped()) {
                QuotaLogger.logAtLevel(LogLevel.INFO.code, "TNAT_SDK_BackgroundCheck",
                        "Application has entered background", null);
                applyProcessState(true, false);
                // Assigned, not only set, so it becomes false when the SDK is neither initialized
                // nor running.
                pendingExport = SdkGlobals.isInitialized() || SdkGlobals.isRunning();
            }
            else if (pendingExport) {
                pendingExport = false;
                // An empty session id is replaced with the stored deployment key before resuming.
                if (SdkGlobals.getSessionId().equals(""))
                    SdkGlobals.setSessionId(SdkPrefs.getDeploymentKey(SdkGlobals.getAppContext()));
                AutomatedCollector.resumeOnForeground(SdkGlobals.getAppContext(),
                        SdkGlobals.getSessionId());
            }
        }
        catch (Exception e) {
            // Errors are printed and not rethrown, so the posted lifecycle runnable finishes
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * Fills the table that decodeString walks. updateProcessState also reads indices 4 and 38
     * directly, so the array needs at least 39 entries.
     */
    private static void initKeyBytes() {
        keyBytes = new byte[]{
                107,    16,   118,   -33,    21,    -2,    22,     5,     2,     3,
                -46,    61,    20,     7,    14,    -7,    17,    14,   -62,    29,
                52,     7,    14,    -7,    27,     4,     6,    23,   -28,    25,
                10,    16,    -2,    14,     6,   -15,    27,    20,     0
        };
        keyOffset = 97;
    }

    /**
     * Builds a string one byte at a time. The buffer holds 23 - reset3 * 9 bytes and the first
     * byte is 103 - reset1 * 6. Each following byte adds the keyBytes entry at the next index,
     * starting at reset2 + 5, and subtracts 8. The running value is kept as an int and truncated
     * to a byte when stored.
     */
    private static String decodeString(short reset1, short reset2, int reset3) {
        int arrayLength = 23 - reset3 * 9;
        int shift = 103 - reset1 * 6;
        int keyIndex = reset2 + 4;
        byte[] workingKey = keyBytes;
        byte[] buffer = new byte[arrayLength];
        int index = -1;
        int numBytes = arrayLength - 1;
        if (workingKey == null) {
            shift = shift + numBytes - 8;
        }
        while (true) {
            index++;
            buffer[index] = (byte) shift;
            keyIndex++;
            if (index == numBytes) {
                // The String constructor with a high byte of 0 maps each byte to the char with the
                // same low eight bits, using no charset.
                return new String(buffer, 0);
            }
            shift = shift + workingKey[keyIndex] - 8;
        }
    }

}
