package com.calldorado.android.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.calldorado.Calldorado;
import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.Views;
import com.calldorado.android.blocking.BlockActivity;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.zenrelix.callbox.HostPhoneListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.phoneState;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static final String NUMBER = "+4512345678";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ClientConfig config;
    private CallerIdServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Process-wide state an earlier test may have left pointing at its app.
        HostPhoneListener.reset();
        CalldoradoPermissionHandler.setActivityContext(null);
        server = SdkTestSupport.startCallerIdServer(folder.newFolder("backend"),
                NUMBER + "|Harbour Pizza|business|1|0|Aarhus|Denmark");
        config = CalldoradoApplication.getInstance(app).getClientConfig();
    }

    @After
    public void tearDown() {
        // The app's call listener is process-wide and points at this test's app.
        HostPhoneListener.reset();
        server.stop();
    }

    /** A call that rings (and is looked up) and is not answered; returns whether the after-call screen opened. */
    private boolean missedCallShowsAfterCall() throws Exception {
        // Clears activities from earlier calls so only this call's start is checked. Clearing the
        // search lets the wait below see a fresh lookup.
        shadowOf(app).clearNextStartedActivities();
        config.setServerSearch(null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        SdkTestSupport.runUntil(() -> config.getServerSearch() != null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        // Null when no activity was started, which is the outcome when missed-call after-call is
        // off.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && CallerIdActivity.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void settingsScreenChangesAFlagTheNextCallRespects() throws Exception {
        // Only the fifth flag is false; the assertions that follow expect it to turn off the
        // after-call screen for missed calls.
        Calldorado.setCustomSettingsFeatures(app, true, true, true, true, false, true, true, true, true, true, true);
        // The settings are applied through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(missedCallShowsAfterCall());

        Calldorado.createCalldoradoSettingsActivity(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        CheckBox missed = (CheckBox) Views.withText(settings.findViewById(android.R.id.content), "After missed calls");
        assertFalse("the value the host set", missed.isChecked());
        // The click writes straight to the client config with no separate save step, and the very
        // next call respects it.
        missed.performClick();
        assertTrue(config.getSetting().isMissedCall());
        assertTrue(missedCallShowsAfterCall());

        Views.click(Views.withText(settings.findViewById(android.R.id.content), "Call blocking"));
        // The blocking screen starts from the settings activity, not the application, so the
        // application's queue stays empty.
        assertEquals(BlockActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
