package com.calldorado.android.blocking;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.permissions.CalldoradoPermissionHandler;
import com.zenrelix.callbox.HostPhoneListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.phoneState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallBlockingTest.HangUpRecorder.class)
public class CallBlockingTest {

    /** Counts the calls the SDK ends (Robolectric's TelecomManager ends none). */
    @Implements(TelecomManager.class)
    public static class HangUpRecorder extends ShadowTelecomManager {
        /**
         * Static so the shadow and the test share one count. It outlives a test, so setUp zeroes
         * it.
         */
        static int hungUp;

        @Implementation
        @Override
        public boolean endCall() {
            hungUp++;
            // Reports the call as ended.
            return true;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ClientConfig config;
    private CallerIdServer server;

    @Before
    public void setUp() throws Exception {
        // Zeroed first, since the static count carries over from earlier tests.
        HangUpRecorder.hungUp = 0;
        // Process-wide state an earlier test may have left pointing at its app.
        HostPhoneListener.reset();
        CalldoradoPermissionHandler.setActivityContext(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS);
        server = SdkTestSupport.startCallerIdServer(folder.newFolder("backend"));
        config = CalldoradoApplication.getInstance(app).getClientConfig();
    }

    @After
    public void tearDown() {
        // The app's call listener is process-wide and points at this test's app.
        HostPhoneListener.reset();
        server.stop();
    }

    /** One incoming call that rings and ends; a hidden number rings with no number. */
    private void ringAndEnd(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        if (number == null) {
            // Without a number the first ringing intent is taken for a duplicate; the second counts.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    private boolean microphoneMuted() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
    }

    private boolean ringSilenced() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING);
    }

    @Test
    public void blockedNumberIsHungUpOrMutedAndOthersRingOn() {
        // Stored with spaces but matched on +4599999999, so blocking compares normalised numbers.
        new BlockDbHandler(app).addNumber("+45 99 99 99 99", null);

        ringAndEnd("+4599999999");
        assertEquals(1, HangUpRecorder.hungUp);
        // The blocked flag is cleared once the call ends, and no after-call activity starts.
        assertFalse("a blocked call shows no after-call screen", config.isNumberBlocked());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        // An unlisted number is neither ended nor muted.
        ringAndEnd("+4512345678");
        assertEquals(1, HangUpRecorder.hungUp);
        assertFalse(microphoneMuted());

        // In Mute mode a blocked call is not ended. The ring stream is muted while it rings and
        // restored at IDLE.
        config.setBlockType("Mute");
        // Drops activities from the earlier calls, so the null check below sees only this call.
        shadowOf(app).clearNextStartedActivities();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4599999999");
        assertTrue(ringSilenced());
        assertEquals(1, HangUpRecorder.hungUp);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+4599999999");
        assertFalse("the ring is back after the muted call", ringSilenced());
        assertFalse(microphoneMuted());
        assertFalse(config.isNumberBlocked());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void hiddenAndInternationalNumbersAreBlockedOnlyWhenSwitchedOn() {
        // With network country dk, +45 numbers are domestic and +49 numbers international.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("dk");

        // Both switches start off, so hidden and foreign calls ring on.
        ringAndEnd(null);
        ringAndEnd("+4912345678");
        assertEquals(0, HangUpRecorder.hungUp);

        config.setHiddenNumbersEnabled(true);
        ringAndEnd(null);
        assertEquals(1, HangUpRecorder.hungUp);

        config.setInternationalNumbersEnabled(true);
        // +45 stays domestic and is not ended. The 0049 form counts as international too.
        ringAndEnd("+4512345678");
        assertEquals(1, HangUpRecorder.hungUp);
        ringAndEnd("004912345678");
        assertEquals(2, HangUpRecorder.hungUp);
    }
}
