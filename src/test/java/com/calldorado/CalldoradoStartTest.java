package com.calldorado;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalldoradoStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CallerIdServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own loopback server in a fresh folder. The SDK is pointed at it
        // before anything starts.
        server = new CallerIdServer(folder.newFolder("backend"));
        CalldoradoApplication.serverUrl = server.url();
    }

    @After
    public void tearDown() {
        // This also runs after the test that stops the server itself.
        server.stop();
    }

    @Test
    public void startCalldoradoHandshakesWithTheServerAndTellsTheHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicBoolean initDone = new AtomicBoolean();

        Calldorado.startCalldorado(activity, null, new Calldorado.CalldoradoBaseCallback() {
            @Override
            public void onInitDone() {
                initDone.set(true);
            }
        });
        // runUntil runs the SDK's service starts by hand until onInitDone fires, and fails after
        // 30 s.
        SdkTestSupport.runUntil(initDone::get);

        ClientConfig config = CalldoradoApplication.getInstance(activity).getClientConfig();
        // These are the values the loopback backend hands out in the handshake.
        assertEquals("a1-callbox-zenrelix", config.getAccountId());
        assertEquals("clid-1", config.getClid());
        assertTrue(config.getCfgSrvHandshake());
        assertTrue(config.isInitialized());
    }

    @Test
    public void unreachableServerLeavesTheSdkUnregistered() throws Exception {
        // The server is stopped before the SDK starts, so every request fails.
        server.stop();
        Application app = RuntimeEnvironment.getApplication();
        final AtomicBoolean commEnd = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a COMM_END that carries an errorString counts as the failed exchange.
                commEnd.set(intent.getStringExtra("errorString") != null);
            }
        }, new IntentFilter("com.calldorado.android.intent.COMM_END"));
        final AtomicBoolean initDone = new AtomicBoolean();

        Calldorado.startCalldorado(Robolectric.buildActivity(Activity.class).setup().get(), null, () -> initDone.set(true));
        // The test waits for the failure broadcast, since onInitDone must never come.
        SdkTestSupport.runUntil(commEnd::get);
        // The main looper is idled so that any late callback would have run before initDone is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        ClientConfig config = CalldoradoApplication.getInstance(app).getClientConfig();
        assertFalse(initDone.get());
        assertFalse(config.getCfgSrvHandshake());
        // "0" is the clid left when no handshake took place.
        assertEquals("0", config.getClid());
    }

    @Test
    public void handlersOnlyForwardUntilTheServerSetTheResetDate() {
        Application app = RuntimeEnvironment.getApplication();
        // With no server and no handshake, the targeting info is not stored, while the WIC
        // position is.
        app.sendBroadcast(new Intent("com.calldorado.android.intent.TARGETING").setPackage(app.getPackageName())
                .putExtra("targeting_type", 0).putExtra("targeting_info", "{\"age\":\"30\",\"gender\":\"f\"}"));
        app.sendBroadcast(new Intent("com.calldorado.android.intent.WIC_POSITION").setPackage(app.getPackageName())
                .putExtra("wicPosition", 1));
        // Receivers only run when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        CalldoradoApplication sdk = CalldoradoApplication.getInstance(app);
        assertNull(sdk.getTargetingConfig().getTargetingInfo().getAge());
        assertEquals(1, sdk.getClientConfig().getWicPosition());
    }
}
