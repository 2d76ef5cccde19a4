package com.zenrelix.callbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static com.zenrelix.callbox.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player-area jobs, each started from the main screen (CallRecorder) as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    File allcalls;
    File favorites;
    /**
     * JUnit makes a new instance for each test, so every test has its own "now"; recording times
     * and the cleanup ages are counted back from it.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        installedApp();
        allcalls = new File(MainAppData.getInstance().getDefaultStorageLocation());
        favorites = new File(MainAppData.getInstance().getFavoritesStorageLocation());
    }

    @Test
    public void tappedRecordingPlaysSeeksSwitchesToEarpieceAndEndsWithTheRatingPrompt() throws Exception {
        // A 10-second file, whose media length is registered as 10000 ms, so the seek bar's
        // maximum is 10000.
        File rec = recording(allcalls, "CALLBOX_ana.wav", 10, now);
        CallRecorder cr = startMain().get();
        shadowOf(list(cr, 0)).performItemClick(shownRow(cr, 0, rec));
        // Moves the looper clock 2 s on so playback advances; 1900 rather than 2000 leaves room
        // for the start delay.
        idleFor(2000);

        View player = cr.getSupportFragmentManager().findFragmentById(R.id.slidepanel_holder).getView();
        SeekBar seek = (SeekBar) player.findViewById(R.id.seekBarPlay);
        TextView elapsed = (TextView) player.findViewById(R.id.tv_current_time);
        assertEquals(10000, seek.getMax());
        assertEquals(Util.getDurationStringFromSecond(10), ((TextView) player.findViewById(R.id.tv_total_time)).getText().toString());
        assertTrue("plays", seek.getProgress() >= 1900);

        // Forward jumps 5 s from about 2000, so the progress lands near 7000; the window allows
        // for the 50 ms that follow.
        player.findViewById(R.id.av_forward).performClick();
        idleFor(50);
        assertTrue(seek.getProgress() >= 6900 && seek.getProgress() < 7300);
        assertEquals(Util.getDurationString(7000), elapsed.getText().toString());

        // The same button pauses; the position is taken right after, and 2 s later it has moved by
        // less than 100.
        player.findViewById(R.id.av_play).performClick();
        int paused = seek.getProgress();
        idleFor(2000);
        assertTrue("paused", Math.abs(seek.getProgress() - paused) < 100);
        // Rewind goes 5 s back from the paused position.
        player.findViewById(R.id.av_rew).performClick();
        idleFor(50);
        assertTrue(Math.abs(seek.getProgress() - (paused - 5000)) < 100);

        // Turning speakerphone off restarts playback on the earpiece; being more than 500 past the
        // rewind point shows it went on from there and not from 0.
        cr.findViewById(R.id.menu_speaker).performClick();
        idleFor(1000);
        assertFalse(MainAppData.getInstance().isSpeakerPhone());
        assertTrue("resumes where it was", seek.getProgress() > paused - 5000 + 500);

        // Runs well past the end: the bar returns to 0 and the end of playback brings up the
        // rating prompt.
        idleFor(10000);
        assertEquals(0, seek.getProgress());
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
    }

    @Test
    public void longPressMenuDeletesARecordingAndMovesAnotherToFavorites() throws Exception {
        // One minute older than the other, so the two rows sort apart.
        final File gone = recording(allcalls, "CALLBOX_gone.wav", 5, now - 60000);
        final File kept = recording(allcalls, "CALLBOX_kept.wav", 5, now);
        final CallRecorder cr = startMain().get();

        longPress(list(cr, 0), shownRow(cr, 0, gone));
        idle();
        menu(cr).findViewById(R.id.btn_delete).performClick();
        // The file is gone right after the click, but the list reloads on a background thread,
        // hence the wait.
        assertFalse(gone.exists());
        assertTrue(waitFor(() -> row(list(cr, 0), gone) == -1));

        longPress(list(cr, 0), shownRow(cr, 0, kept));
        idle();
        menu(cr).findViewById(R.id.btn_favorites).performClick();
        final File moved = new File(favorites, kept.getName());
        assertFalse(kept.exists());
        assertTrue(moved.exists());
        // Tab 1 is the favorites list; the file has to show there and no longer in tab 0.
        assertTrue(waitFor(() -> row(list(cr, 1), moved) >= 0 && row(list(cr, 0), kept) == -1));
    }

    @Test
    public void noteAndNewNameFromTheMenuPersistAndTheRecordingIsShared() throws Exception {
        File rec = recording(allcalls, "CALLBOX_bob.wav", 5, now);
        final CallRecorder cr = startMain().get();
        // Drops what the start opened, so the note screen is the next start looked at.
        clearStarted(cr);
        longPress(list(cr, 0), shownRow(cr, 0, rec));
        idle();
        menu(cr).findViewById(R.id.btn_new_note).performClick();
        Intent noteIntent = shadowOf(cr).getNextStartedActivityForResult().intent;

        // The note screen is built from the very intent the main screen sent, as the system would
        // start it.
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.edit_note)).setText("call back on Tuesday");
        ((EditText) note.findViewById(R.id.edit_filename)).setText("bob_offer");
        note.findViewById(R.id.ok_button).performClick();
        assertTrue(note.isFinishing());
        // The typed name gets the ".wav" extension and stays in the same folder.
        final File renamed = new File(allcalls, "bob_offer.wav");
        assertTrue(renamed.exists());
        // The note is stored under the renamed path.
        assertEquals("call back on Tuesday",
                CallDataManager.getInstance().getData(renamed.getAbsolutePath(), renamed).note);

        // Hands the result back to the main screen and presses back, before the renamed row is
        // long-pressed.
        shadowOf(cr).receiveResult(noteIntent, Activity.RESULT_OK, new Intent());
        cr.onBackPressed();
        longPress(list(cr, 0), shownRow(cr, 0, renamed));
        idle();
        menu(cr).findViewById(R.id.btn_share).performClick();
        // Sharing goes through a chooser; the wrapped send intent carries the file.
        Intent send = started(cr, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content Uri of the app's file provider, not as a plain file path.
        assertEquals(Consts.FILE_PROVIDER_AUTHORITY, stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/bob_offer.wav"));
    }

    @Test
    public void drawerSettingsScreensWriteTheSettingsAndTheCleanupRemovesOldRecordings() throws Exception {
        CallRecorder cr = startMain().get();
        cr.findViewById(R.id.button_settings).performClick();
        idle();
        View settings = shown(cr).getView();
        // The checkbox click turns recording off; the WAV choice stores audio format 1.
        settings.findViewById(R.id.recording_check).performClick();
        settings.findViewById(R.id.rb_wav).performClick();
        assertFalse(MainAppData.getInstance().isRecordingEnabled());
        assertEquals(1, MainAppData.getInstance().getAudioFormat());

        cr.findViewById(R.id.button_memory_settings).performClick();
        idle();
        View memory = shown(cr).getView();
        assertTrue(shown(cr) instanceof MemorySettingsFragment);
        memory.findViewById(R.id.memory_check).performClick();
        memory.findViewById(R.id.rb_limit_date).performClick();
        ((Spinner) memory.findViewById(R.id.sp_limit_option)).setSelection(0);
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cr);
        assertTrue(prefs.getBoolean(Preferences.USE_MEMORY_LIMIT, false));
        // The fallback values differ from the expected ones, so these checks only pass if the
        // screen wrote the settings: date limit is type 3, option 0.
        assertEquals(3, prefs.getInt(Preferences.MEMORY_LIMIT_TYPE, 1));
        assertEquals(0, prefs.getInt(Preferences.FILE_DATE_LIMIT_OPTION, -1));

        // After a recording, RecordService runs this cleanup over the recordings folder.
        final File old = recording(allcalls, "CALLBOX_old.wav", 5, now - 10 * MemoryManager.MILLIS_PER_DAY);
        File recent = recording(allcalls, "CALLBOX_new.wav", 5, now - 2 * MemoryManager.MILLIS_PER_DAY);
        // The cleanup runs off the main thread, hence the wait.
        new CleanupRequest(cr, allcalls.getAbsolutePath(), null, 0).execute();
        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(recent.exists());
    }

    @Test
    public void pinIsAskedAfterTheAppWasAwayAndOnlyTheRightPinOpensIt() throws Exception {
        // The controller is kept so the screen can be paused and resumed like an app sent away.
        ActivityController<CallRecorder> main = startMain();
        CallRecorder cr = main.get();
        clearStarted(cr);
        cr.findViewById(R.id.button_pin_code_protection).performClick();
        idle();
        View pinSetup = shown(cr).getView();
        ((EditText) pinSetup.findViewById(R.id.pin_new)).setText("2468");
        ((EditText) pinSetup.findViewById(R.id.pin_confirm)).setText("2468");
        pinSetup.findViewById(R.id.pin_save).performClick();
        idle();
        assertEquals("2468", MainAppData.getInstance().getPinCode());
        // Saving closes the PIN screen.
        assertNull(shown(cr));

        // One minute away is past the lock delay, so resuming finishes the main screen and opens
        // the PIN screen.
        main.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        main.resume();
        Intent ask = started(cr, PinEntryDialog.class);
        assertTrue(cr.isFinishing());

        PinEntryDialog entry = Robolectric.buildActivity(PinEntryDialog.class, ask).setup().get();
        EditText pin = (EditText) entry.findViewById(R.id.pin_edit);
        pin.setText("1357");
        entry.findViewById(R.id.pin_ok).performClick();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.pin_error).getVisibility());
        // A wrong PIN shows the error, starts nothing and keeps the screen open.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(entry.isFinishing());
        pin.setText("2468");
        entry.findViewById(R.id.pin_ok).performClick();
        started(entry, CallRecorder.class);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void upgradeEndsUnpaidSoPremiumPartsStayGatedUntilAPurchaseArrives() {
        CallRecorder cr = startMain().get();
        clearStarted(cr);

        cr.findViewById(R.id.button_upgrade).performClick();
        Intent upgrade = started(cr, UpgradeActivity.class);
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        // Without a store behind it, the buy step ends the screen without a purchase, so premium
        // stays off.
        screen.findViewById(R.id.btn_buy).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(MainAppData.getInstance().isPremium());

        cr.findViewById(R.id.button_gmail).performClick();
        idle();
        // The premium screen opens but stays covered.
        assertEquals(View.VISIBLE, shown(cr).getView().findViewById(R.id.protected_premium).getVisibility());

        // A purchase delivered straight to the billing listener turns premium on and swaps the
        // drawer's upgrade button for the premium one.
        cr.mBillingManager.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"callbox_premium\"}", "signature")));
        assertTrue(MainAppData.getInstance().isPremium());
        assertEquals(View.VISIBLE, cr.findViewById(R.id.button_premium).getVisibility());
        assertEquals(View.GONE, cr.findViewById(R.id.button_upgrade).getVisibility());
    }

    @Test
    public void ratingPromptAtStartTakesALowRatingAsFeedbackMail() {
        // The prompt is only checked with the store package present; five launches and a first
        // launch two hours back are the values this test needs for it to show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo("com.android.vending"));
        RuntimeEnvironment.getApplication().getSharedPreferences(Consts.APP_RATER_PREF, 0).edit()
                .putLong(Consts.LAUNCH_COUNT, 5).putLong(Consts.DATE_FIRST_LAUNCH, now - 2 * 3600 * 1000L).commit();
        CallRecorder cr = startMain().get();
        idleFor(200);
        clearStarted(cr);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog);
        ((RatingDialog) dialog).getRatingBarView().setRating(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.my_title).getVisibility());
        EditText feedback = findEditText(dialog.getWindow().getDecorView());
        feedback.setText("playback is too quiet");
        // The OK button is found by its text; only a shown one is clicked.
        clickButton(dialog.getWindow().getDecorView(), cr.getString(android.R.string.ok));
        Intent mail = started(cr, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The rating goes into the mail as a float, hence "2.0".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Rating: 2.0"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("playback is too quiet"));
    }

    @Test
    public void upgradeReminderComesAfterLaunchesAndDaysAndOpensTheUpgradeScreen() {
        // Nine launches and a first launch three days back are the values this test needs for the
        // reminder to show.
        RuntimeEnvironment.getApplication().getSharedPreferences(Consts.UPGRADE_REMINDER_PREF, 0).edit()
                .putLong(Consts.UPGRADE_REMINDER_LAUNCH_COUNT, 9)
                .putLong(Consts.UPGRADE_REMINDER_DATE_FIRST_LAUNCH, now - 3 * MemoryManager.MILLIS_PER_DAY).commit();
        CallRecorder cr = startMain().get();
        idleFor(200);
        clearStarted(cr);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        started(cr, UpgradeActivity.class);
    }

    @Test
    public void drawerSharesTheAppAndAHiddenIconIsExplainedOnTheNextStart() {
        CallRecorder cr = startMain().get();
        clearStarted(cr);
        cr.findViewById(R.id.button_share).performClick();
        Intent send = started(cr, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(cr.getString(R.string.share_recorder), send.getStringExtra(Intent.EXTRA_TEXT));

        cr.findViewById(R.id.button_hide_app_icon).performClick();
        idle();
        ((CheckBox) shown(cr).getView().findViewById(R.id.hide_icon_check)).performClick();
        // Hiding the icon disables the launcher alias, not the main screen.
        ComponentName launcher = new ComponentName(cr, "com.zenrelix.callbox.LauncherAlias");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                cr.getPackageManager().getComponentEnabledSetting(launcher));

        // On the next start the explanation is shown once and its flag is turned off.
        CallRecorder again = startMain().get();
        assertTrue(startedActivities(again).contains(ShowInfoActivity.class.getName()));
        assertFalse(MainAppData.getInstance().getShowHideInfo());
    }

    @Test
    public void protectedAppsWarningOnTheFirstStartOfADeviceThatStopsBackgroundApps() {
        // The device counts as one that stops background apps because the package manager resolves
        // the first known protected-apps screen.
        MainAppData.getInstance().setFirstTime(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(ProtectedDeviceWarning.PROTECTED_APPS_SCREENS[0]);
        CallRecorder cr = startMain().get();
        clearStarted(cr);
        Fragment warning = cr.getSupportFragmentManager().findFragmentById(R.id.warning_holder);
        assertTrue(warning instanceof ProtectedDeviceWarning);
        warning.getView().findViewById(R.id.btn_protected_settings).performClick();
        started(cr, ProtectedDeviceWarning.PROTECTED_APPS_SCREENS[0].getClassName());
    }

    // ---

    static View menu(CallRecorder cr) {
        // The long-press menu is found by its tag.
        return cr.getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment").getView();
    }

    static Fragment shown(CallRecorder cr) {
        return cr.getSupportFragmentManager().findFragmentById(R.id.main_holder);
    }

    /** The next activity the screen started with this action or class (the SDK starts its own ones too). */
    static Intent started(Activity a, String actionOrClass) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(i.getAction())
                    || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) {
                return i;
            }
        }
        throw new AssertionError("nothing started with " + actionOrClass);
    }

    static Intent started(Activity a, Class<?> screen) {
        return started(a, screen.getName());
    }

    static java.util.List<String> startedActivities(Activity a) {
        java.util.List<String> names = new java.util.ArrayList<>();
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            // Intents without a component are listed by their action.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    /**
     * A package entry with only its name set.
     */
    static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    static EditText findEditText(View v) {
        // Depth first; hidden fields are skipped, so this returns the first visible one.
        if (v instanceof EditText && v.isShown()) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first shown view with exactly this text and fails if there is none.
     */
    static void clickButton(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
