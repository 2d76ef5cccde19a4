package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        config.Ykc(true);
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

    /** Starts what a successful key check starts (setupSdk), then collection. */
    private void startBehindGate() throws Exception {
        SdkGlobals.setApplication(app);
        SdkGlobals.setSessionId("gated-session");
        SdkPrefs.putStringDefaultPref(app, SdkPrefs.deploymentKeyPref, "gated-session");
        SdkGlobals.setProbe(SdkConfigFactory.create(app));
        PreferenceStore.setStringPreference(app, ConfigKeys.uploadUrlKey, server.url() + "/upload");
        Method setupSdk = AutomatedCollector.class.getDeclaredMethod("setupSdk", Context.class, boolean.class);
        setupSdk.setAccessible(true);
        setupSdk.invoke(null, app, true);
        AutomatedCollector.startCollection(false);
        assertTrue(SdkGlobals.isRunning());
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

    private void connectivityChange() throws Exception {
        // the system's connectivity broadcast (sticky on a device) records the current (mobile) connection
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        await(() -> !DatabaseUtil.isTableEmpty(DatabaseTables.connectionTable)
                && !SdkGlobals.isFirstConnectionInserted());
        MeasurementSnapshot wifi = MeasurementBase.wrapBasic(System.currentTimeMillis(), NetworkType2.WIFI);
        ConnectivityStateTracker.broadcastConnection(app, wifi);
        // C0 is declared without a type: compare as text
        await(() -> android.database.DatabaseUtils.queryNumEntries(SdkGlobals.getDatabase(),
                DatabaseTables.connectionTable, "CAST(C0 AS TEXT) = ?", new String[]{"0"}) >= 1);
    }

    @Test
    public void connectivityChangeLeavesConnectionRow() throws Exception {
        startBehindGate();
        connectivityChange();
        assertTrue(ConditionChecker.getLastConnectionInfo().getBoolean("SUCCESS"));
    }

    @Test
    public void serverResponseTestLeavesQosRow() throws Exception {
        startBehindGate();
        connectivityChange();
        serverResponseTest();
    }

    /** What the server response runnable does once its key-validity check passed. */
    private void serverResponseTest() throws Exception {
        UdpEchoServer echo = new UdpEchoServer(10050);
        try {
            PreferenceStore.setStringPreference(app, ConfigKeys.serverResponseUrlKey, "127.0.0.1");
            ThroughputRunner.runServerResponseTest(ConfigSync.getDefaultSample(),
                    ConditionChecker.getLatestConnectionId(), EventType.OnServerResponseTimer.getCode(),
                    new Bundle());
            await(() -> rows(DatabaseTables.qosTable) >= 1);
        } finally {
            echo.stop();
        }
    }

    @Test
    public void exportUploadsZipOfDatabase() throws Exception {
        startBehindGate();
        connectivityChange();
        serverResponseTest();
        AutomatedCollector.exportDatabase(true, false, false);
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

    @Test
    public void configUpdateIsApplied() throws Exception {
        startBehindGate();
        server.setConfig("{\"AutomationConfiguration\":{"
                + "\"TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()\":77}}");
        SdkPrefs.putStringDefaultPref(app, UpdaterProvider.baseUrlPref, server.url() + "/dsc");
        ConfigSync.sync(app, true, false);
        await(() -> SdkGlobals.getProbe().exportIntervalMinutes == 77);
        assertEquals(77, AutomationConfiguration.getPeriodicExportTimerFrequency());
    }

    /** A location fix arrives at the fused-location callback and becomes the SDK's location. */
    @Test
    public void locationCallbackStoresFix() throws Exception {
        SdkGlobals.setApplication(app);
        GoogleLocationService service = new GoogleLocationService();
        Field f = GoogleLocationService.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(55.6);
        fix.setLongitude(12.5);
        ((LocationCallback) f.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        assertEquals(55.6, FeatureFlags.getLatitude(), 1e-9);
        assertTrue(FeatureFlags.getLocationString().startsWith("[55.6,12.5"));
    }

    /** Error quota: the third error of a day trips the kill switch, which then blocks starts. */
    @Test
    public void thirdErrorTripsKillSwitch() throws Exception {
        startBehindGate();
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
