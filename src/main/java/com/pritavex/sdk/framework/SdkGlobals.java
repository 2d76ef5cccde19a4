/*
 * A process-wide static holder for SDK state: flags, counters, cached cell values, timers, service
 * objects, the database and two single-thread executors. Most members are plain get/set pairs
 * without locking, so a value is whatever the last setter stored from any thread. Some getters
 * create their object on first use, including settings, the service manager, the secondary timer
 * and both executors. getDatabase reopens a missing or closed database through DatabaseUtil under
 * databaseLock.
 */
package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Holds the global variables for the SDK. */
class SdkGlobals {

    static final String LOG_TAG = "TNATLogs";
    private static SQLiteDatabase database;
    private static DatabaseHelper databaseHelper;
    /**
     * The volatile fields are read across threads without locking; -1 is held until setLastStatus
     * runs.
     */
    private static volatile int lastStatus = -1;
    private static volatile boolean running = false;
    /**
     * Starts as the integer representation of UNKNOWN.
     */
    private static int networkTypeCode = NetworkType2.UNKNOWN.getRepresentation();
    private static int retryCount = 0;
    private static String operatorName = "";
    private static String networkOperator = "";
    private static boolean scheduled = false;
    private static long lastSyncTime = 0L;
    /**
     * All four cell values start as the unavailable value until their setters run.
     */
    private static int cellMetricA = TUException.getUnavailableValue();
    private static int cellMetricD = TUException.getUnavailableValue();
    private static int cellMetricB = TUException.getUnavailableValue();
    private static int cellMetricC = TUException.getUnavailableValue();
    private static BroadcastReceiver timeReceiver;
    /**
     * Created at class load; setTimer can replace it, and getTimer does not recreate it if it is
     * set to null.
     */
    private static Timer timer = new Timer();
    /**
     * Volatile, and getSecondaryTimer creates a fresh Timer if it has been set to null.
     */
    private static volatile Timer secondaryTimer = new Timer();


    private static volatile boolean paused = false;
    private static volatile boolean active = false;

    /**
     * Snapshots of device-wide totals taken when the class is first loaded. On devices without
     * traffic statistics, TrafficStats reports UNSUPPORTED instead of a byte count.
     */
    private static long txBytes = TrafficStats.getTotalTxBytes();
    private static long rxBytes = TrafficStats.getTotalRxBytes();

    private static SdkProbe probe = null;
    private static TelephonyStateListener eventLogger;
    private static boolean locked = false;
    private static Application application = null;
    /**
     * The int unset value is widened to double here.
     */
    private static double averageValue = TUException.getUnsetValue();
    private static ActivityLifecycleTracker serviceManager = null;
    private static boolean trackingEnabled = false;
    private static Context appContext;
    private static ConfigSync settings;
    private static GoogleLocationService uploadQueue;
    private static boolean initialized = false;
    /**
     * Null until setSampleCache runs, and getSampleCache returns it as is.
     */
    private static Map<String, List<NetworkSample>> sampleCache = null;
    private static String sessionId = "";
    private static boolean firstRun = false;
    private static boolean optedOut = false;

    /**
     * Only getDatabase synchronizes on this lock; setDatabase writes the field without it.
     */
    private static final Object databaseLock = new Object();
    protected static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        SdkGlobals.paused = paused;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        SdkGlobals.active = active;
    }
    static double getAverageValue() {
        return averageValue;
    }

    static void setAverageValue(double aVal) {
        averageValue = aVal;
    }

    static boolean isRunning() {
        return running;
    }

    static void setRunning(boolean run) {
        running = run;
    }

    static SdkProbe getProbe() {
        return probe;
    }

    static void setProbe(SdkProbe probe) {
        SdkGlobals.probe = probe;
    }

    static int getLastStatus() {
        return lastStatus;
    }

    static void setLastStatus(int i) {
        lastStatus = i;
    }

    static long getTxBytes() {
        return txBytes;
    }

    static void setTxBytes(long canBytes) {
        txBytes = canBytes;
    }

    static long getRxBytes() {
        return rxBytes;
    }

    static void setRxBytes(long evBytes) {
        rxBytes = evBytes;
    }

    static TelephonyStateListener getEventLogger() {
        return eventLogger;
    }

    static void setEventLogger(TelephonyStateListener eventListener) {
        // The event listener is set only once
        if (eventLogger == null) {
            eventLogger = eventListener;
        }
    }

    static int getNetworkTypeCode() {
        return networkTypeCode;
    }

    static void setNetworkTypeCode(int nonPlayCode) {
        networkTypeCode = nonPlayCode;
    }

    static String getOperatorName() {
        return operatorName;
    }

    static void setOperatorName(String pName) {
        operatorName = pName;
    }

    static String getNetworkOperator() {
        return networkOperator;
    }

    static void setNetworkOperator(String tac) {
        networkOperator = tac;
    }

    static void setRetryCount(int count) {
        retryCount = count;
    }

    static int getRetryCount() {
        return retryCount;
    }

    static long getLastSyncTime() {
        return lastSyncTime;
    }

    static void setLastSyncTime(long lastSync) {
        lastSyncTime = lastSync;
    }

    static int getCellMetricA() {
        return cellMetricA;
    }

    static void setCellMetricA(int lac) {
        cellMetricA = lac;
    }

    static int getCellMetricB() {
        return cellMetricB;
    }

    static void setCellMetricB(int cid) {
        cellMetricB = cid;
    }

    static int getCellMetricD() {
        return cellMetricD;
    }

    static void setCellMetricD(int dbm) {
        cellMetricD = dbm;
    }

    static int getCellMetricC() {
        return cellMetricC;
    }

    static void setCellMetricC(int status) {
        cellMetricC = status;
    }

    static BroadcastReceiver getTimeReceiver() {
        return timeReceiver;
    }

    /**
     * The first call fixes the receiver and its start time; later calls keep both.
     */
    static void initTimeReceiver() {
        long time = System.currentTimeMillis();
        if (timeReceiver == null) {
            timeReceiver = new PeriodicReceiver(time);
        }
    }

    static Timer getTimer() {
        return timer;
    }

    static void setTimer(Timer t) {
        timer = t;
    }

    /**
     * Returns a new Timer after a null was stored through setSecondaryTimer.
     */
    static Timer getSecondaryTimer() {
        if (secondaryTimer == null) {
            secondaryTimer = new Timer();
        }
        return secondaryTimer;
    }

    static void setSecondaryTimer(Timer sublaps) {
        secondaryTimer = sublaps;
    }

    /**
     * Creates the ConfigSync on first use through setSettings, so callers never receive null.
     */
    protected static ConfigSync getSettings() {
        if (settings == null) {
            ConfigSync s = new ConfigSync();
            setSettings(s);
        }
        return settings;
    }

    protected static void setSettings(ConfigSync configSync) {
        settings = configSync;
    }

    /**
     * Prefers the registered Application's context and falls back to the one from setAppContext,
     * which may be null.
     */
    protected static Context getAppContext() {
        if (getApplication() == null) {
            return appContext;
        } else {
            return getApplication().getApplicationContext();
        }
    }

    protected static void setAppContext(Context appContext) {
        SdkGlobals.appContext = appContext;
    }

    static GoogleLocationService getUploadQueue() {
        return uploadQueue;
    }

    static void setUploadQueue(GoogleLocationService uploadQueue) {
        SdkGlobals.uploadQueue = uploadQueue;
    }

    protected static boolean isInitialized() {
        return initialized;
    }

    protected static void setInitialized(boolean initialized) {
        SdkGlobals.initialized = initialized;
    }

    /**
     * If the database is null or closed, DatabaseUtil.initDatabases(true) runs under the lock, and
     * the field is then returned as it stands after that call.
     */
    protected static SQLiteDatabase getDatabase() {
        synchronized (databaseLock) {
            if (database == null || !database.isOpen()) {
                DatabaseUtil.initDatabases(true);
            }

            return database;
        }
    }

    static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    static void setDatabaseHelper(DatabaseHelper helper) {
        databaseHelper = helper;
    }

    static void setScheduled(boolean schedule) {
        scheduled = schedule;
    }

    protected static boolean isScheduled() {
        return scheduled;
    }

    static String getSessionId() {
        return sessionId;
    }

    static void setSessionId(String sessionId) {
        SdkGlobals.sessionId = sessionId;
    }

    static boolean isLocked() {
        return locked;
    }

    static void setLocked(boolean locked) {
        SdkGlobals.locked = locked;
    }

    static Application getApplication() {
        return application;
    }

    static void setApplication(Application application) {
        SdkGlobals.application = application;
        // appContext is refreshed together with the application, so a null application throws
        // here.
        appContext = application.getApplicationContext();
    }

    /**
     * Lazily created on first use and shared afterwards.
     */
    static ActivityLifecycleTracker getServiceManager() {
        if (serviceManager == null) {
            serviceManager = new ActivityLifecycleTracker();
        }

        return serviceManager;
    }

    protected static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    protected static void setTrackingEnabled(boolean tracking) {
        trackingEnabled = tracking;
    }

    static Map<String, List<NetworkSample>> getSampleCache() {
        return sampleCache;
    }

    static void setSampleCache(Map<String, List<NetworkSample>> sampleCache) {
        SdkGlobals.sampleCache = sampleCache;
    }

    protected static boolean isFirstRun() {
        return firstRun;
    }

    protected static void setFirstRun(boolean firstRun) {
        SdkGlobals.firstRun = firstRun;
    }

    protected static boolean isOptedOut() {
        return optedOut;
    }

    protected static void setOptedOut(boolean optedOut) {
        SdkGlobals.optedOut = optedOut;
    }

    /**
     * Each executor has one worker, so submitted tasks run one at a time in order. A shut-down
     * executor is replaced on the next call with a new factory, which names its first thread
     * "TUDb-0" again.
     */
    public static ExecutorService getDbExecutor() {
        if (dbExecutor == null || dbExecutor.isShutdown()) {
            dbExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUDb"));
        }

        return dbExecutor;
    }

    public static ExecutorService getGenExecutor() {
        if (genExecutor == null || genExecutor.isShutdown()) {
            genExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUGen"));
        }

        return genExecutor;
    }

    /**
     * Names threads prefix, a hyphen and a counter starting at 0 for each factory instance, such
     * as "TUGen-0" followed by "TUGen-1".
     */
    static class NamedThreadFactory implements ThreadFactory {
        private int threadCount = 0;
        private String namePrefix;

        protected NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, namePrefix + '-' + threadCount++);
        }
    }


    /**
     * Volatile flags read and written from several threads without further coordination.
     */
    private static volatile boolean firstConnectionInserted = false;
    private static volatile boolean repairRunning = false;

    static boolean isFirstConnectionInserted() {
        return firstConnectionInserted;
    }

    static void setFirstConnectionInserted(boolean inserted) {
        firstConnectionInserted = inserted;
    }

    static boolean isRepairRunning() {
        return repairRunning;
    }

    static void setRepairRunning(boolean running) {
        repairRunning = running;
    }

    /** The user restricted the app's background work (API 28+). */
    static boolean isBackgroundRestricted() {
        // Returns false without a context or below API 28, because
        // ActivityManager.isBackgroundRestricted() exists only from API 28.
        Context context = getAppContext();
        if (context == null || android.os.Build.VERSION.SDK_INT < 28) {
            return false;
        }
        android.app.ActivityManager am =
                (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }
    /**
     * Static fields default to null, so the first getDbExecutor or getGenExecutor call creates the
     * executor.
     */
    private static ExecutorService dbExecutor;
    private static ExecutorService genExecutor;
}
