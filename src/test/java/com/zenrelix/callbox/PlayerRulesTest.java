package com.zenrelix.callbox;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.squareup.tape.QueueFile;

import java.io.File;
import java.time.Duration;

import static com.zenrelix.callbox.PlayerJobsTest.shown;
import static com.zenrelix.callbox.PlayerJobsTest.started;
import static com.zenrelix.callbox.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the player-area jobs rest on: PIN setup and lock timing, premium, cleanup limits. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Before
    public void setUp() {
        installedApp();
    }

    @Test
    public void pinChangeNeedsTheCurrentPinAndANewOneTypedTwiceWithFourDigits() {
        MainAppData.getInstance().setPinCode("2468");
        PinLockManager.checkPin("2468");
        CallRecorder cr = startMain().get();
        cr.findViewById(R.id.button_pin_code_protection).performClick();
        idle();
        View screen = shown(cr).getView();
        EditText current = (EditText) screen.findViewById(R.id.pin_current);
        EditText next = (EditText) screen.findViewById(R.id.pin_new);
        EditText again = (EditText) screen.findViewById(R.id.pin_confirm);
        TextView message = (TextView) screen.findViewById(R.id.pin_message);

        current.setText("1111");
        next.setText("9753");
        again.setText("9753");
        screen.findViewById(R.id.pin_save).performClick();
        assertEquals(cr.getString(R.string.pin_wrong), message.getText().toString());
        current.setText("1111");
        screen.findViewById(R.id.pin_clear).performClick();
        assertEquals("", current.getText().toString());
        assertEquals("wrong current PIN changes nothing", "2468", MainAppData.getInstance().getPinCode());

        current.setText("2468");
        next.setText("975");
        again.setText("975");
        screen.findViewById(R.id.pin_save).performClick();
        assertEquals(cr.getString(R.string.pin_too_short), message.getText().toString());
        next.setText("9753");
        again.setText("9754");
        screen.findViewById(R.id.pin_save).performClick();
        assertEquals(cr.getString(R.string.pin_no_match), message.getText().toString());
        assertEquals("2468", MainAppData.getInstance().getPinCode());

        screen.findViewById(R.id.pin_clear).performClick();
        assertEquals("", MainAppData.getInstance().getPinCode());
        assertFalse(PinLockManager.showPinDialog(cr));
    }

    @Test
    public void unlockedAppIsLockedAgainOnlyAfterBeingAwayLongerThanTheLockDelay() {
        MainAppData.getInstance().setPinCode("2468");
        PinLockManager.setLastPause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(PinLockManager.LOCK_AFTER_MS + 1));
        assertTrue(PinLockManager.showPinDialog(RuntimeEnvironment.getApplication()));
        assertFalse(PinLockManager.checkPin("1357"));
        assertTrue(PinLockManager.showPinDialog(RuntimeEnvironment.getApplication()));
        assertTrue(PinLockManager.checkPin("2468"));

        PinLockManager.setLastPause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertFalse("a moment away keeps it open", PinLockManager.showPinDialog(RuntimeEnvironment.getApplication()));
        PinLockManager.setLastPause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(PinLockManager.LOCK_AFTER_MS + 1));
        assertTrue(PinLockManager.showPinDialog(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void lockedNoteAndAfterCallScreensOpenThePinScreenInsteadOfTheApp() throws Exception {
        File rec = recording(new File(MainAppData.getInstance().getDefaultStorageLocation()), "CALLBOX_c.wav", 3,
                System.currentTimeMillis());
        MainAppData.getInstance().setPinCode("2468");
        PinLockManager.setLastPause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(PinLockManager.LOCK_AFTER_MS + 1));

        Intent note = new Intent(RuntimeEnvironment.getApplication(), NewNoteActivity.class)
                .putExtra("file", rec.getAbsolutePath()).putExtra("name", rec.getName())
                .putExtra("folder", rec.getParent());
        NewNoteActivity noteScreen = Robolectric.buildActivity(NewNoteActivity.class, note).setup().get();
        assertTrue(noteScreen.isFinishing());
        started(noteScreen, PinEntryDialog.class);

        Intent afterCall = new Intent(RuntimeEnvironment.getApplication(), AfterCallActivity.class)
                .putExtra("calltype", Consts.CALL_TYPE_CALL_RECORDED).putExtra("phone", "+15550100")
                .putExtra("filename", rec.getName()).putExtra("duration", "3").putExtra("type", "inc")
                .putExtra("format", "wav").putExtra("size", (int) rec.length())
                .putExtra("date", Long.toString(System.currentTimeMillis()));
        AfterCallActivity after = Robolectric.buildActivity(AfterCallActivity.class, afterCall).setup().get();
        after.findViewById(R.id.calldetails_aftetcall).performClick();
        started(after, PinEntryDialog.class);

        PinLockManager.checkPin("2468");
        after = Robolectric.buildActivity(AfterCallActivity.class, afterCall).setup().get();
        after.findViewById(R.id.calldetails_aftetcall).performClick();
        started(after, CallRecorder.class);
    }

    @Test
    public void cloudButtonRefusesAnUnlinkedProviderAndQueuesForTheLinkedOne() throws Exception {
        File rec = recording(new File(MainAppData.getInstance().getDefaultStorageLocation()), "CALLBOX_up.wav", 3,
                System.currentTimeMillis());
        CallRecorder cr = startMain().get();
        File queue = new File(cr.getFilesDir(), "queue-file");
        longPress(list(cr, 0), shownRow(cr, 0, rec));
        idle();
        PlayerJobsTest.menu(cr).findViewById(R.id.btn_cloud).performClick();
        assertEquals(cr.getString(R.string.not_linked), ShadowToast.getTextOfLatestToast());
        assertTrue(!queue.exists() || new QueueFile(queue).isEmpty());

        MainAppData.getInstance().setDropboxLinked(true);
        MainAppData.getInstance().setDropboxAccessToken("token");
        PlayerJobsTest.menu(cr).findViewById(R.id.btn_cloud).performClick();
        QueueFile queued = new QueueFile(queue);
        assertEquals(rec.getAbsolutePath(), new String(queued.peek()));
        assertFalse("the menu closes", CallRecorder.lp_menu_active);
    }

    @Test
    public void premiumFlagWithoutAPurchaseInTheStoreIsDroppedOnStart() {
        MainAppData.getInstance().setPremium(true);
        MainAppData.getInstance().setUseAutoGmail(true);
        startMain();
        assertFalse(MainAppData.getInstance().isPremium());
        assertFalse(MainAppData.getInstance().getUseAutoGmail());
    }

    @Test
    public void countAndSizeLimitsKeepTheNewestRecordingsAndNoLimitKeepsAll() throws Exception {
        File dir = new File(MainAppData.getInstance().getDefaultStorageLocation());
        long now = System.currentTimeMillis();
        File[] recs = new File[12];
        for (int i = 0; i < recs.length; i++) {
            recs[i] = recording(dir, "CALLBOX_n" + i + ".wav", 1, now - i * 60000L);
        }
        MemoryManager manager = new MemoryManager(dir.getAbsolutePath(), RuntimeEnvironment.getApplication(), 0);
        manager.runCleanup();
        assertEquals("limit off", 12, dir.listFiles((d, n) -> n.endsWith(".wav")).length);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Preferences.USE_MEMORY_LIMIT, true).putInt(Preferences.MEMORY_LIMIT_TYPE, 1)
                .putInt(Preferences.FILE_NUMBER_LIMIT_OPTION, 0).commit();
        manager.runCleanup();
        for (int i = 0; i < recs.length; i++) {
            assertEquals("recording " + i, i < 10, recs[i].exists());
        }

        // 5 MB cap: the newest are kept until their sizes pass it, here six of seven 60 s recordings
        File sized = new File(dir, "sized");
        sized.mkdirs();
        File[] large = new File[7];
        for (int i = 0; i < large.length; i++) {
            large[i] = recording(sized, "CALLBOX_s" + i + ".wav", 60, now - i * 60000L);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Preferences.MEMORY_LIMIT_TYPE, 2).putInt(Preferences.FILE_SIZE_LIMIT_OPTION, 0).commit();
        new MemoryManager(sized.getAbsolutePath(), RuntimeEnvironment.getApplication(), 0).runCleanup();
        for (int i = 0; i < large.length; i++) {
            assertEquals("large recording " + i, i < 6, large[i].exists());
        }
    }
}
