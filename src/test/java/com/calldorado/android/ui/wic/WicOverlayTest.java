package com.calldorado.android.ui.wic;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import app.callerid.CallManager;

import com.android.internal.telephony.ISms;
import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.Views;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.blocking.BlockDbHandler;
import com.calldorado.data.CalldoradoXml;
import com.calldorado.permissions.PermissionCheckActivity;
import com.zenrelix.callbox.CallBroadcastReceiver;
import com.zenrelix.callbox.MyPhoneListener;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.send;

/**
 * The caller-ID overlay from the SDK's phone-state broadcast: caller shown from the backend's
 * directory, its quick actions, gestures, timeout and removal at call end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WicOverlayTest.EndCallShadow.class)
public class WicOverlayTest {

    private static final String NUMBER = "+4512345678";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CallerIdServer server;
    private Application app;
    private TelephonyManager telephony;

    /** Counts hang-ups (the framework shadow ends no call). */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        static int ended;

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new process per test: the SDK's and the app's singletons take this test's context.
        ReflectionHelpers.setStaticField(CallManager.class, "instance", null);
        ReflectionHelpers.setStaticField(XMLAttributes.class, "instance", null);
        ReflectionHelpers.setStaticField(CallBroadcastReceiver.class, "phoneListener", null);
        ReflectionHelpers.setStaticField(MyPhoneListener.class, "rec_started", false);
        ReflectionHelpers.setStaticField(MyPhoneListener.class, "inCall", false);
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        EndCallShadow.ended = 0;
        // The phone's SMS service (the platform asks it for the subscription when it splits a text).
        final Binder smsBinder = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? smsBinder : method.getReturnType() == int.class ? 0
                                : method.getReturnType() == boolean.class ? (Object) false : null));
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        server = SdkTestSupport.startCallerIdServer(folder.newFolder("backend"), NUMBER + "|Jane Doe|private|0|0|Oslo|Norway");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(int state, String extraState) {
        shadowOf(telephony).setCallState(state, NUMBER);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
    }

    /** The phone rings: the overlay shows and fills in the caller from the backend. */
    private View ring() throws Exception {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        SdkTestSupport.runUntil(() -> !windows().isEmpty() && Views.withText(lastWindow(), "Jane Doe") != null);
        return lastWindow();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View lastWindow() {
        return windows().get(windows().size() - 1);
    }

    private void clickText(String text) {
        for (int i = windows().size() - 1; i >= 0; i--) {
            View window = windows().get(i);
            if (window.isShown() && Views.withText(window, text) != null) {
                Views.click(Views.withText(window, text));
                idle();
                return;
            }
        }
        throw new AssertionError("no window shows " + text);
    }

    @Test
    public void ringingShowsTheCallerAndCallEndRemovesTheOverlay() throws Exception {
        View window = ring();
        assertTrue(window.isShown());
        assertNotNull(Views.withText(window, "12345678"));
        assertNotNull(Views.withText(window, "Oslo, Norway"));

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(window.isShown());
    }

    @Test
    public void overlayHidesAfterItsTimeoutOnly() throws Exception {
        View window = ring();
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertTrue(window.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(window.isShown());
    }

    @Test
    public void otherWicTypeGetsTheClassicFullWidthRow() throws Exception {
        CalldoradoApplication.getInstance(app).getContext().getSharedPreferences("calldorado_client_config",
                Context.MODE_PRIVATE).edit().putString("wicType", "b").commit();
        View window = ring();
        assertNotNull(Views.ofType(window, WICLayout.class));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, ((WindowManager.LayoutParams) window.getLayoutParams()).width);
    }

    @Test
    public void smsReplyIsSentAfterThePermissionCheck() throws Exception {
        View overlay = ring();
        clickText("SMS");
        assertFalse(Views.withText(overlay, "Jane Doe").isShown());
        // a tap beside the picker closes it and brings the overlay back
        Views.click(lastWindow());
        idle();
        assertTrue(Views.withText(overlay, "Jane Doe").isShown());
        clickText("SMS");
        clickText("Can't talk now, please send an SMS");
        Intent check = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());
        Robolectric.buildActivity(PermissionCheckActivity.class, check).setup();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(NUMBER, sms.getDestinationAddress());
        assertEquals(Collections.singletonList("Can't talk now, please send an SMS"), sms.getParts());
        assertEquals(1, EndCallShadow.ended);
    }

    @Test
    public void customSmsIsSentAndKeptForNextTime() throws Exception {
        ring();
        clickText("SMS");
        clickText("Custom message");
        Views.editText(lastWindow()).setText("Call me at five");
        clickText("Send");
        Robolectric.buildActivity(PermissionCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(Collections.singletonList("Call me at five"),
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertEquals("Call me at five", CalldoradoApplication.getInstance(app).getClientConfig().getCustomSmsMessage());
    }

    @Test
    public void deniedSmsPermissionSendsNothingAndAsksForTheAfterCall() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        ring();
        clickText("SMS");
        clickText("On my way");
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        check.onRequestPermissionsResult(4001, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent afterCall = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.calldorado.android.intent.MAKE_CALL", afterCall.getAction());
        assertTrue(afterCall.getBooleanExtra("shouldTriggerAcFromSms", false));
    }

    @Test
    public void muteBlockAndHangUpActOnTheCall() throws Exception {
        ring();
        clickText("Mute");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse("the ring is back after the call", audio.isStreamMute(AudioManager.STREAM_RING));
        assertFalse(audio.isMicrophoneMute());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        ring();
        clickText("Block");
        assertTrue(new BlockDbHandler(app).isBlocked(NUMBER));
        assertEquals(1, EndCallShadow.ended);

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        SdkTestSupport.runUntil(() -> Views.withText(lastWindow(), "END CALL") != null && lastWindow().isShown());
        clickText("END CALL");
        assertEquals(2, EndCallShadow.ended);
    }

    @Test
    public void reminderNotifiesAtTheChosenTime() throws Exception {
        ring();
        clickText("Reminder");
        clickText("5 minutes");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60000);
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Jane Doe", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals("Call back " + NUMBER, shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void recordJoinsTheAppsRecordingUntilCallEnd() throws Exception {
        app.getSharedPreferences("calldorado_call_manager", Context.MODE_PRIVATE).edit().putInt("recordingType", 4).commit();
        ring();
        shadowOf(app).clearStartedServices();
        CalldoradoApplication.getInstance(app).getWicController().startRecording();
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tapMinimisesDragMovesAndFlingDismisses() throws Exception {
        // the server style's logo shows on the minimised overlay
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        XMLAttributes.getInstance(app).applyStyle(new CalldoradoXml("1",
                "{\"logo\":\"" + java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}"));
        View window = ring();
        WICLayoutA wic = Views.ofType(window, WICLayoutA.class);
        touch(wic, 150, 30, 150, 30);
        WICContactViewMinimizedA minimized = Views.ofType(window, WICContactViewMinimizedA.class);
        assertTrue(minimized.isShown());
        ViewGroup logo = ReflectionHelpers.getField(minimized, "logoLayout");
        assertTrue(logo.isShown());
        assertEquals(50, ((BitmapDrawable) ((ImageView) logo.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        touch(wic, 150, 30, 150, 330);
        assertEquals(300, CalldoradoApplication.getInstance(app).getClientConfig().getWicPosition());
        assertEquals(300, ((WindowManager.LayoutParams) window.getLayoutParams()).y);

        touch(wic, 150, 30, 950, 40);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(window.isShown());
    }

    private static void touch(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        if (x1 != x2 || y1 != y2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x2, y2, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }
}
