package com.calldorado.android.actionreceiver;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.send;

@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ClientConfig config;
    private CallerIdServer server;
    private File backend;

    @Before
    public void handshake() throws Exception {
        backend = folder.newFolder("backend");
        server = SdkTestSupport.startCallerIdServer(backend, "+4533221100|Pizza Roma|business|1|0|Copenhagen|Denmark");
        app = RuntimeEnvironment.getApplication();
        config = CalldoradoApplication.getInstance(app).getClientConfig();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachIntentReachesItsHandler() throws Exception {
        send(new Intent("com.calldorado.android.intent.WIC_POSITION").putExtra("wicPosition", 2));
        assertEquals(2, config.getWicPosition());

        send(new Intent("com.calldorado.android.intent.SET_CUSTOM_ICON").putExtra("icon", "ic_host"));
        assertEquals("ic_host", XMLAttributes.getInstance(app).getAppIconName());

        send(new Intent("com.calldorado.android.intent.TARGETING").putExtra("targeting_type", 0)
                .putExtra("targeting_info", "{\"age\":\"30\",\"gender\":\"f\"}"));
        assertEquals("f", CalldoradoApplication.getInstance(app).getTargetingConfig().getTargetingInfo().getGender());

        send(new Intent("com.calldorado.android.intent.BANNERSTATE").putExtra("bannerState", false));
        assertFalse(config.getBannerState());

        send(new Intent("com.calldorado.android.intent.PRIORITY").putExtra("wic", false).putExtra("missed_call", false));
        Setting setting = config.getSetting();
        assertFalse(setting.isWic());
        assertFalse(setting.isMissedCall());
        assertTrue(setting.isCompletedCall());
        assertEquals(1, config.getSettingsUpdateCount());

        send(new Intent("com.calldorado.android.intent.MAKE_CALL").putExtra("phone", "+4512345678"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+4512345678"), dial.getData());

        shadowOf(app).clearStartedServices();
        send(new Intent("com.calldorado.android.intent.PREMIUMUPDATE"));
        assertEquals(GoogleSyncService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        send(new Intent("com.calldorado.android.intent.TRIGGER_SEND").putExtra("from", "host"));
        assertEquals("trigger", shadowOf(app).getNextStartedService().getStringExtra("request"));
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("init", shadowOf(app).getNextStartedService().getStringExtra("request"));

        send(new Intent("com.calldorado.android.intent.SEND_RATING_REQ"));
        SdkTestSupport.runUntil(() -> new File(backend, CallerIdServer.REVIEW_LOG).exists());
        assertTrue(new String(Files.readAllBytes(new File(backend, CallerIdServer.REVIEW_LOG).toPath()))
                .contains("\"clid\":\"clid-1\""));
    }

    @Test
    public void stateTheServiceCouldNotTakeIsSentWhenAPackageIsRemoved() throws Exception {
        // Android refuses to start a service for an app in the background.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("app is in background");
            }
        };
        config.setSettingsUpdateCount(config.getSettingsUpdateCount() + 1);
        new ActionReceiver().onReceive(background, new Intent("com.calldorado.android.intent.TRIGGER_SEND"));
        shadowOf(app).clearStartedServices();
        new ActionReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        assertEquals("trigger", shadowOf(app).getNextStartedService().getStringExtra("request"));
    }

    @Test
    public void incomingCallIsLookedUpAndEndsInTheAfterCallScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4533221100"));
        SdkTestSupport.runUntil(() -> config.getServerSearch() != null);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4533221100"));

        Intent afterCall = shadowOf(app).getNextStartedActivity();
        assertEquals("com.calldorado.android.ui.CallerIdActivity", afterCall.getComponent().getClassName());
        assertTrue(afterCall.getExtras().getString("search").contains("Pizza Roma"));
        assertTrue(afterCall.getExtras().getBoolean("isBusiness"));
    }
}
