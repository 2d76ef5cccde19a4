package com.calldorado.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.calldorado.SdkTestSupport;
import com.calldorado.android.R;
import com.calldorado.android.TableProvider;
import com.calldorado.android.Views;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.calldorado.permissions.DynamicOptIn;
import com.zenrelix.callbox.CallRecordingTest;
import com.zenrelix.callbox.HostPhoneListener;
import com.zenrelix.callbox.RecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import loopback.CallerIdServer;
import loopback.NewsFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.phoneState;

/**
 * A call in the host app from start to the after-call screen: the SDK is started and opted in,
 * the call rings, is answered and recorded by the app, and hangs up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AfterCallFlowTest {

    /**
     * This number is both in the backend directory and in the call log's earlier missed call.
     */
    private static final String NUMBER = "+4512345678";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CallerIdServer server;
    private File backend;
    private NewsFeedServer feedServer;
    private CallRecordingTest.Tone tone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO);
        backend = folder.newFolder("backend");
        // The second entry is what the after-call search badge looks up in the news-link test.
        Files.write(new File(backend, CallerIdServer.DIRECTORY).toPath(),
                (NUMBER + "|Harbour Pizza|business|1|0|Aarhus|Denmark\n+4587654321|Fjord Taxi|business|1|0|Vejle|Denmark\n")
                        .getBytes(StandardCharsets.UTF_8));
        server = new CallerIdServer(backend);
        // Static and process-wide: points the SDK at this test's loopback server.
        CalldoradoApplication.serverUrl = server.url();
        feedServer = new NewsFeedServer(folder.newFolder("feed"));
        feedServer.addItem("Harbour opens", "The new harbour opened today.", "http://news.example/1", "Mon, 01 Jan 2024 10:00:00 GMT");
        // Set before the SDK starts so the after-call screen can load this feed; afterCallScreen
        // waits for its headline.
        CalldoradoApplication.getInstance(app).getClientConfig().setNewsFeedUrl(feedServer.url() + "/rss");

        TableProvider callLog = Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        ContentValues missed = new ContentValues();
        missed.put("number", NUMBER);
        missed.put("name", "");
        // One hour ago (3600000 ms). The after-call screen is expected to list it as the earlier
        // missed call.
        missed.put("date", System.currentTimeMillis() - 3600000);
        missed.put("type", CallLog.Calls.MISSED_TYPE);
        callLog.insert(CallLog.Calls.CONTENT_URI, missed);

        tone = new CallRecordingTest.Tone(1);
        // afterCallScreen waits for this view to become non-null, so one left by an earlier test
        // would end that wait too early.
        Calldorado.setAftercallCustomView(null);
        HostPhoneListener.reset();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicBoolean initDone = new AtomicBoolean();
        Calldorado.startCalldorado(host, null, new Calldorado.CalldoradoBaseCallback() {
            @Override
            public void onInitDone() {
                initDone.set(true);
            }
        });
        // Init completes asynchronously; the opt-in intent is read only after onInitDone.
        SdkTestSupport.runUntil(initDone::get);
        // The start shows the opt-in page; the user accepts it with the page's button.
        Intent optIn = shadowOf(host).getNextStartedActivity();
        assertEquals(DynamicOptIn.class.getName(), optIn.getComponent().getClassName());
        DynamicOptIn page = Robolectric.buildActivity(DynamicOptIn.class, optIn).setup().get();
        // The opt-in page is a WebView. Its "Android" JavaScript bridge is called directly, as the
        // page's button would.
        Object bridge = shadowOf(Views.ofType(page.findViewById(android.R.id.content), WebView.class))
                .getJavascriptInterface("Android");
        java.lang.reflect.Method accept = bridge.getClass().getMethod("acceptOptIn", boolean.class);
        // Invoking a public method still fails if the bridge's class itself is not public;
        // setAccessible avoids that.
        accept.setAccessible(true);
        accept.invoke(bridge, false);
        // Later getNextStartedActivity calls then see only what the call flow starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // Process-wide state that points at this test's app.
        HostPhoneListener.reset();
        CalldoradoPermissionHandler.setActivityContext(null);
        ShadowAudioRecord.clearSource();
        server.stop();
        feedServer.stop();
    }

    /** Waits for what another thread does, running the main looper meanwhile. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s. On timeout it returns without failing, so the
        // caller's next assertion reports it.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CallerIdActivity afterCallScreen() throws Exception {
        // Once the after-call view is set, the next started activity must be the after-call
        // screen.
        waitFor(() -> Calldorado.getAftercallCustomView() != null);
        Intent afterCall = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), afterCall.getComponent().getClassName());
        CallerIdActivity screen = Robolectric.buildActivity(CallerIdActivity.class, afterCall).setup().get();
        final View root = screen.findViewById(android.R.id.content);
        // The news card loads asynchronously; waiting for its headline means the screen is filled
        // before the tests assert on it.
        waitFor(() -> Views.withText(root, "Harbour opens") != null);
        return screen;
    }

    @Test
    public void answeredCallEndsInTheAfterCallScreenWithItsCards() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // The lookup must finish while ringing so the after-call screen has the caller's name.
        SdkTestSupport.runUntil(() -> CalldoradoApplication.getInstance(app).getClientConfig().getServerSearch() != null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        // Robolectric only records started services, so the recording service the host app starts
        // on off-hook is driven by hand.
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), record.getComponent().getClassName());
        ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class, record).create().startCommand(0, 1);
        // Recording must have read from the tone source before the call ends, or there would be
        // nothing to play.
        waitFor(() -> tone.fed >= 8000);
        Thread.sleep(200);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        // Destroyed after IDLE, matching the order in which a real recorder would stop.
        recorder.destroy();

        CallerIdActivity screen = afterCallScreen();
        View root = screen.findViewById(android.R.id.content);
        assertEquals("Harbour Pizza", ((TextView) screen.findViewById(R.id.contact_name_mini)).getText().toString());
        TextView number = screen.findViewById(R.id.phonenumber);
        assertEquals(NUMBER, number.getText().toString());
        // The host app's colour resource is expected to override the SDK's text colour.
        assertEquals("the app's after-call colours", app.getResources().getColor(com.zenrelix.callbox.R.color.after_call_green),
                number.getCurrentTextColor());
        assertEquals("the earlier missed call", NUMBER, ((TextView) screen.findViewById(R.id.phoneNumberTv)).getText().toString());
        assertNotNull(Views.withText(root, "Harbour opens"));
        assertNotNull("the recording's play button", screen.findViewById(com.zenrelix.callbox.R.id.btn_play));

        Views.click(Views.withText(root, "Rate this caller"));
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Views.ofType(rating.getWindow().getDecorView(), RatingBar.class).setRating(4);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rating is kept on the screen as well as sent to the backend.
        assertEquals(4, screen.getRating(0));
        final File reviews = new File(backend, CallerIdServer.REVIEW_LOG);
        // The review log exists only after the backend has received the review.
        SdkTestSupport.runUntil(reviews::exists);
        assertTrue(new String(Files.readAllBytes(reviews.toPath()), StandardCharsets.UTF_8)
                .contains("\"review\":{\"number\":\"" + NUMBER + "\",\"rating\":4}"));
    }

    @Test
    public void newsLinkLeavesASearchBadgeWhoseSearchShowsTheResult() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        SdkTestSupport.runUntil(() -> CalldoradoApplication.getInstance(app).getClientConfig().getServerSearch() != null);
        // Ringing followed directly by idle, with no off-hook, is a missed call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        CallerIdActivity screen = afterCallScreen();
        View root = screen.findViewById(android.R.id.content);
        assertNotNull("a missed call", Views.withText(root, "Missed call"));

        Views.click(Views.withText(root, "Harbour opens"));
        // The link opens from the screen itself, with the URL as the intent's data.
        assertEquals("http://news.example/1", shadowOf(screen).getNextStartedActivity().getDataString());
        Views.click(root.findViewWithTag("cdo_search_badge"));
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Views.editText(search.getWindow().getDecorView()).setText("+4587654321");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The search result screen starts after an asynchronous lookup, so the test waits for it.
        SdkTestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), result.getComponent().getClassName());
        CallerIdActivity shown = Robolectric.buildActivity(CallerIdActivity.class, result).setup().get();
        assertEquals("Fjord Taxi", ((TextView) shown.findViewById(R.id.contact_name_mini)).getText().toString());
    }
}
