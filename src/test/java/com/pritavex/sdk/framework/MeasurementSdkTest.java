package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import loopback.MeasurementServer;
import loopback.UdpEchoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasurementSdkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        server = new MeasurementServer(folder.newFolder("measure"));
        // the SDK keeps its state in statics, which outlive one test's application
        DatabaseHelper.closeDatabase();
        SdkGlobals.setDatabase(null);
        SdkGlobals.setFirstConnectionInserted(false);
        SdkGlobals.setLastSyncTime(0L);
        SdkGlobals.setRunning(false);
        SdkGlobals.setInitialized(false);
        QuotaLogger.setQuotaExceeded(false);
        Field updater = ConfigSync.class.getDeclaredField("updater");
        updater.setAccessible(true);
        updater.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // let work still queued on the SDK's thread (a restart after a config update) finish first
        CountDownLatch drained = new CountDownLatch(1);
        TaskExecutor.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        if (SdkGlobals.isInitialized()) {
            AutomatedCollector.stop(false, false, false, true);
        }
        server.stop();
    }

    /**
     * The host's start, ThirdPartyLibraries.initTutela: it registers its result receiver, but its key
     * stays hidden (the decoder is left as it is), so nothing starts; the key check (stand-in) then
     * refuses any key, and the result reaches the host's receiver, which unregisters itself.
     */
    @Test
    public void entryReportsRefusedKeyAfterRetries() throws Exception {
        com.calldorado.android.ClientConfig config = new com.calldorado.android.ClientConfig(app);
        config.setTutelaEnabled(true);
        new com.calldorado.util.ThirdPartyLibraries(app, config).initTutela("aaid");
        assertFalse(TutelaSDKFactory.getTheSDK().isTutelaServiceActive(app));
        final AtomicReference<Boolean> status = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver hostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.set(intent.getBooleanExtra("tutelaSdkDeploymentKeyStatusExtra", true));
                done.countDown();
            }
        };
        TutelaSDKFactory.TutelaSDK sdk = TutelaSDKFactory.getTheSDK();
        sdk.registerReceiver(app, hostReceiver, new IntentFilter("tutelaSdkDeploymentKeyBroadcast"));
        sdk.initializeWithApiKey("unregistered-key", app);

        // the retries wait 2 s and 4 s on the SDK's handler thread: let the clock run
        for (int i = 0; i < 200 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertEquals(0, done.getCount());
        assertFalse(status.get());
        assertFalse(sdk.isTutelaServiceActive(app));
        assertEquals("0", SdkPrefs.getPreference(app, "DKRetryAttempts"));
        sdk.unRegisterReceiver(app, hostReceiver);
        // ThirdPartyLibraries' receiver got the result too and is gone: no one is left to receive
        assertFalse(LocalBroadcaster.getInstance(app).dispatch(new Intent("tutelaSdkDeploymentKeyBroadcast")));
    }

    /**
     * Where the program hands over once the key check passed: the check's result, carrying an
     * AppConfig with an issued api key that this test builds (the key check stand-in refuses every
     * key). Settings point the SDK's configuration, upload and echo addresses at this machine.
     */
    private void keyAccepted() throws Exception {
        PreferenceStore.setStringPreference(app, ConfigKeys.uploadUrlKey, server.url() + "/upload");
        PreferenceStore.setStringPreference(app, ConfigKeys.serverResponseUrlKey, "127.0.0.1");
        SdkPrefs.putStringDefaultPref(app, UpdaterProvider.baseUrlPref, server.url() + "/dsc");
        TutelaSDKFactory.getTheSDK().initializeWithApiKey("test-key", app);
        Intent accepted = new Intent(TelemetryKeys.getDkValidationCompleteKey());
        accepted.putExtra(TelemetryKeys.appConfigKey(), new AppConfig(app, "test-key", "issued", true, false, null));
        LocalBroadcaster.getInstance(app).dispatch(accepted);
        await(SdkGlobals::isRunning);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50L);
        }
    }

    private static int rows(String table) {
        SQLiteDatabase db = SdkGlobals.getDatabase();
        return DbUtilities.countRows(db, table);
    }

    /**
     * Behind the gate, collection runs on the SDK's own triggers: the server's configuration is
     * applied, and a connectivity change is stored and queues a QoS test. That test's key-validity
     * check asks the key server again, which refuses (the check stays in force), so the test
     * continues behind it, as the test runnable would, against the loopback echo server. The export
     * timer then uploads the database; the clock is moved by dating the last export back, so that
     * timer is due 10 s after the change.
     */
    @Test
    public void acceptedKeyStartsCollectionWithConfigQosAndExport() throws Exception {
        server.setConfig("{\"AutomationConfiguration\":{"
                + "\"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()\":77,"
                + "\"TNAT_SDK_AutomationConfiguration.isExportingOnCellular()\":true}}");
        keyAccepted();
        await(() -> SdkGlobals.getProbe().exportIntervalMinutes == 77 && SdkGlobals.isRunning());
        assertTrue(SdkGlobals.getProbe().mobileExportAllowed);
        Field client = GoogleLocationService.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(null, new ConnectedClient());
        reportFix(SdkGlobals.getUploadQueue());
        final CountDownLatch recheck = new CountDownLatch(1);
        TutelaSDKFactory.getTheSDK().registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recheck.countDown();
            }
        }, new IntentFilter(TelemetryKeys.getDkValidationCompleteKey()));

        long now = System.currentTimeMillis();
        PreferenceStore.setLastExportTime(app, now - 86400000L);
        PreferenceStore.setLastExportAttemptTime(app, now - 3600000L + 10000L);
        UdpEchoServer echo = new UdpEchoServer(10050);
        try {
            // the system's connectivity broadcast (sticky on a device) records the current (mobile) connection
            android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            await(() -> !DatabaseUtil.isTableEmpty(DatabaseTables.connectionTable));
            assertTrue(ConditionChecker.getLastConnectionInfo().getBoolean("SUCCESS"));
            assertTrue(recheck.await(10, TimeUnit.SECONDS));
            assertTrue(DatabaseUtil.isTableEmpty(DatabaseTables.qosTable));
            ThroughputRunner.runServerResponseTest(ConfigSync.getDefaultSample(),
                    ConditionChecker.getLatestConnectionId(), EventType.OnStart.getCode(), new Bundle());
            await(() -> rows(DatabaseTables.qosTable) >= 1);
            // measured: the echo's average latency (ms) and loss, "[latency,jitter,loss]"
            String latency = android.database.DatabaseUtils.stringForQuery(SdkGlobals.getDatabase(),
                    "SELECT " + QosTable.metric3Column + " FROM " + QosTable.qosTable, null);
            assertTrue(latency, Double.parseDouble(latency.substring(1, latency.indexOf(','))) > 0);
            assertTrue(latency, latency.endsWith(",0.0]"));
        } finally {
            echo.stop();
        }
        await(() -> {
            File[] files = server.upload("x").getParentFile().listFiles();
            return files != null && files.length > 0;
        });
        File zip = server.upload("x").getParentFile().listFiles()[0];
        assertTrue(zip.getName().startsWith("TNData_"));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.entries().hasMoreElements());
        }
    }

    /** A location fix arrives at the fused-location callback and becomes the SDK's location. */
    @Test
    public void locationCallbackStoresFix() throws Exception {
        SdkGlobals.setApplication(app);
        reportFix(new GoogleLocationService());
        assertEquals(55.6, FeatureFlags.getLatitude(), 1e-9);
        assertTrue(FeatureFlags.getLocationString().startsWith("[55.6,12.5"));
    }

    /** Play services' fused provider reports a fix at the callback it calls. */
    private static void reportFix(GoogleLocationService service) throws Exception {
        Field f = GoogleLocationService.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(55.6);
        fix.setLongitude(12.5);
        ((LocationCallback) f.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
    }

    /** Play services, connected: the location client as it is once the service answered. */
    private static class ConnectedClient extends GoogleApiClient {
        public boolean hasConnectedApi(Api<?> api) { return true; }
        public ConnectionResult getConnectionResult(Api<?> api) { return null; }
        public void connect() { }
        public ConnectionResult blockingConnect() { return null; }
        public ConnectionResult blockingConnect(long time, TimeUnit unit) { return null; }
        public void disconnect() { }
        public void reconnect() { }
        public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        public void stopAutoManage(FragmentActivity activity) { }
        public boolean isConnected() { return true; }
        public boolean isConnecting() { return false; }
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }

    /** Error quota: the third error of a day trips the kill switch, which then blocks starts. */
    @Test
    public void thirdErrorTripsKillSwitch() throws Exception {
        SdkGlobals.setApplication(app);
        SdkGlobals.setSessionId("test-key");
        AutomatedCollector.setupLogging();
        assertFalse(PreferenceStore.isStartBlocked(app));
        QuotaLogger.logError("Test", "first", null);
        QuotaLogger.logError("Test", "second", null);
        assertFalse(PreferenceStore.isStartBlocked(app));
        QuotaLogger.logError("Test", "third", null);
        assertTrue(PreferenceStore.isStartBlocked(app));
    }

    /** Data quota: bytes are counted against the monthly mobile budget; beyond it nothing passes. */
    @Test
    public void monthlyDataBudgetIsEnforced() {
        SdkGlobals.setApplication(app);
        PreferenceStore.setLongPreference(app, NetworkQuota.monthlyCellQuotaKey, 1000L);
        assertTrue(NetworkQuota.hasQuotaFor(app, 800L));
        assertFalse(NetworkQuota.hasQuotaFor(app, 300L));
        assertTrue(NetworkQuota.hasQuotaFor(app, 200L));
        assertFalse(NetworkQuota.isWithinLimit(app, 1, 0));
    }
}
