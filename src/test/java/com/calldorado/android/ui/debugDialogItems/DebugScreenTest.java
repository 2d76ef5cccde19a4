package com.calldorado.android.ui.debugDialogItems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.Views;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.callerid.NetworkModel;
import app.callerid.NetworkModelList;
import loopback.DebugConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's debug screen: each tab, opened by its deep-link extra, changes and shows its settings. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private ClientConfig config;
    private String serverUrl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = CalldoradoApplication.getInstance(app).getClientConfig();
        // Static and process-wide. The staging switch changes it, so it is restored after each
        // test.
        serverUrl = CalldoradoApplication.serverUrl;
    }

    @After
    public void tearDown() {
        CalldoradoApplication.serverUrl = serverUrl;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new activity each time, so a tab opened again shows saved state rather than what is
     * still on screen.
     */
    private View open(int tab) {
        Intent intent = new Intent(app, DebugActivity.class).putExtra("DEEPLINK_TAB_KEY", tab);
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        idle();
        // The pager creates the fragment only after the looper has run.
        return activity.pagerAdapter.getFragment(tab).getView();
    }

    private static void clickButton(View root, String text) {
        View button = Views.withText(root, text);
        // The message names the button that was not found.
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    @Test
    public void eachTabChangesItsSettingsAndShowsThemWhenOpenedAgain() {
        // Ads: "staging" in the command box switches the servers; the Server tab shows it.
        View ads = open(0);
        assertNotNull(Views.withText(ads, "Zone=completed_in_phonebook_business_bottom"));
        Views.editText(ads).setText("staging");
        clickButton(ads, "Ok");
        assertTrue(config.isStaging());
        assertEquals("https://staging-traffic.sdk.example", CalldoradoApplication.serverUrl);
        // A freshly opened Server tab reflects the switch made from the Ads tab.
        assertNotNull(Views.withText(open(1), "Switch to production"));

        // Server: demo mode is kept and schedules ad loading.
        View server = open(1);
        ((CheckBox) Views.withText(server, "Demo mode")).performClick();
        assertTrue(config.isDemoMode());
        View again = open(1);
        assertTrue(((CheckBox) Views.withText(again, "Demo mode")).isChecked());
        // its bottom text lists the stored settings, "key = value" a line
        String stored = Views.withText(again, "demoMode = true\n").getText().toString();
        assertTrue(stored, stored.contains("staging = true\n"));

        // Stats: counted events are listed.
        StatsReceiver.broadcastStats(app, "waterfall_nofill_has_connection", null);
        // The stats broadcast is handled on the main looper before the Stats tab reads it.
        idle();
        View stats = open(2);
        clickButton(stats, "Get all stats");
        assertNotNull(Views.withText(stats, "waterfall_nofill_has_connection 1"));
        assertNotNull(Views.withText(stats, "Current local stats: 1"));

        // Settings: the caller-info card setting is kept and marked green.
        clickButton(open(3), "calls/t");
        assertEquals(1, config.getCardSettingIndex());
        // Green marks the chosen option, on a newly opened tab.
        assertEquals(Color.GREEN, ((Button) Views.withText(open(3), "calls/t")).getCurrentTextColor());

        // Network: the saved log is listed, and clearing it empties the saved list.
        NetworkModelList log = new NetworkModelList();
        log.add(new NetworkModel("1", "onAvailable", "WIFI", "fast", System.currentTimeMillis()));
        AdvertisingIdTask.saveNetworkList(app, log);
        View network = open(4);
        RecyclerView list = network.findViewById(R.id.fragment_debug_network_rv);
        assertEquals(1, list.getAdapter().getItemCount());
        network.findViewById(R.id.fab_clear).performClick();
        idle();
        // Clearing asks for confirmation in a list dialog; the first choice clears.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Both the shown list and the stored list must be empty.
        assertTrue(AdvertisingIdTask.loadNetworkList(app).isEmpty());
    }

    @Test
    public void stagingSwitchNeedsTodaysDatePassword() {
        View server = open(1);
        CheckBox staging = (CheckBox) Views.withText(server, "Switch to staging");
        staging.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A value in the password's format but fixed, not today's date.
        Views.editText(dialog.getWindow().getDecorView()).setText("0101Mon00");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password leaves the box unchecked and staging off.
        assertFalse(staging.isChecked());
        assertFalse(config.isStaging());

        staging.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ddMMEyy gives day, month, short weekday name in the default locale and a two-digit year,
        // with no separators.
        Views.editText(dialog.getWindow().getDecorView()).setText(new SimpleDateFormat("ddMMEyy").format(new Date()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(config.isStaging());
        assertEquals("https://staging-traffic.sdk.example", CalldoradoApplication.serverUrl);
        assertTrue(((CheckBox) Views.withText(open(1), "Switch to production")).isChecked());
    }

    @Test
    public void serverTabSendsAndFetchesTheDebugConfig() throws Exception {
        DebugConfigServer server = new DebugConfigServer(folder.newFolder("debugconf"));
        String url = AdvertisingIdTask.debugConfigUrl;
        // Static and process-wide; restored in finally even when an assertion fails.
        AdvertisingIdTask.debugConfigUrl = server.configUrl();
        try {
            server.setConfig("{\"replies\":[{\"type\":\"command\",\"command\":\"ack\"}]}");
            View tab = open(1);
            clickButton(tab, "Send config");
            // The label changes while sending; the wait below needs it to change back.
            Button send = (Button) Views.withText(tab, "Sending config...");
            assertNotNull(send);
            // Waits for both the upload to reach the server and the button to return to its idle
            // label.
            waitUntil(() -> new File(folder.getRoot(), "debugconf/" + DebugConfigServer.POSTED).length() > 0
                    && "Send config".contentEquals(send.getText()));
            assertTrue(send.isEnabled());

            Button update = (Button) Views.withText(tab, "Update config");
            clickButton(tab, "Update config");
            waitUntil(() -> server.served() == 1 && "Update config".contentEquals(update.getText()));
            assertTrue(update.isEnabled());
        } finally {
            AdvertisingIdTask.debugConfigUrl = url;
            server.stop();
        }
    }

    interface Check {
        boolean ok();
    }

    private static void waitUntil(Check check) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s, then fails if the check still does not hold.
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(check.ok());
    }
}
