package com.zenrelix.callbox;

import android.Manifest;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the player-area tests: the app past terms and permissions, recordings, the lists. */
class PlayerTestSupport {

    /** The state a user who accepted the terms and granted the permissions starts in. */
    static void installedApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        MainAppData.getInstance().setTermsAccepted(true);
        MainAppData.getInstance().setFirstTime(false);
        // The call database is one process-wide connection; each test has a new app and data folder.
        ReflectionHelpers.setStaticField(CallDbHelper.class, "singleDbInstance", null);
        // Process-start state of the main screen's statics (each test is a new start of the app).
        CallRecorder.newrecordings = true;
        FileListData.getInstance(0).clear();
        FileListData.getInstance(1).clear();
        CallRecorder.playerActive = false;
        CallRecorder.lp_menu_active = false;
        CallRecorder.currentpage = 0;
        // The storage folders must exist before recordings are written into them.
        new File(MainAppData.getInstance().getDefaultStorageLocation()).mkdirs();
        new File(MainAppData.getInstance().getFavoritesStorageLocation()).mkdirs();
    }

    static ActivityController<CallRecorder> startMain() {
        // setup runs create, start and resume; the idle runs what they posted.
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (lists load on background threads). */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 20 ms, about 20 s; returns false instead of throwing so the
        // caller asserts.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            // Idling runs only the main looper; the pause gives background loaders time to post
            // their results.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * A recorded call as the recorder leaves it: a 8 kHz mono 16-bit WAV of the given length in
     * the folder and its row in the call database. The media player knows its length.
     */
    static File recording(File dir, String name, int seconds, long timestamp) throws IOException {
        File f = new File(dir, name);
        // 8000 samples a second of 2 bytes each: 10 s is 160000 bytes.
        int dataLength = seconds * 8000 * 2;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: RIFF size is file length minus 8 (36 + data); PCM format 1, one channel,
        // byte rate 16000 = 8000 × 2, block align 2.
        h.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(h.array());
        bytes.write(new byte[dataLength]);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bytes.writeTo(out);
        }
        // The file time and the database timestamp are the same value.
        f.setLastModified(timestamp);
        RecFileData d = new RecFileData();
        d.filename = name;
        d.fullPath = f.getAbsolutePath();
        d.Phone = "+15550100";
        d.type = "inc";
        d.duration = Integer.toString(seconds);
        d.durationstring = Util.getDurationStringFromSecond(seconds);
        d.format = "wav";
        d.timestamp = Long.toString(timestamp);
        // Header plus data, for example 44 + 80000 for 5 s.
        d.size = (int) f.length();
        CallDataManager.getInstance().setDbData(d);
        // Robolectric's media player decodes nothing; it takes the length from this entry, with no
        // prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return f;
    }

    static ListView list(CallRecorder cr, int tab) {
        // The list of the pager page at this tab index.
        return cr.mAdapter.getfratposition(cr.mPager, tab).fileList;
    }

    /** The list row of a file, or -1. */
    static int row(ListView list, File f) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RecFileData r = (RecFileData) list.getAdapter().getItem(i);
            if (f.getAbsolutePath().equals(r.fullPath)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of a file once the (background) list load shows it. */
    static int shownRow(final CallRecorder cr, final int tab, final File f) throws Exception {
        // The wait's outcome is not checked; if the row never appears this returns -1.
        waitFor(() -> row(list(cr, tab), f) >= 0);
        return row(list(cr, tab), f);
    }

    /** Forgets the activities the start opened (e.g. the overlay-permission screen). */
    static void clearStarted(android.app.Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly; the row must be on screen, and the position also serves as
        // the id.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }
}
