package com.zenrelix.callbox;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used to back-date recording
     * files.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** The main screen of an app whose terms were accepted earlier and which has its permissions. */
    static CallRecorder openMainScreen() throws Exception {
        // Static fields outlive a single Robolectric test, so the cached helper is cleared before
        // the screen opens.
        java.lang.reflect.Field db = CallDbHelper.class.getDeclaredField("singleDbInstance"); // this test's database
        db.setAccessible(true);
        db.set(null, null);
        // Granted before the activity is built, so the permissions already hold when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        CallRecorder.newrecordings = true; // a new process: the static list state starts over
        MainAppData.getInstance().setFirstTime(false);
        MainAppData.getInstance().setTermsAccepted(true);
        CallRecorder main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        // setup() leaves posted work pending on the main looper; idle() runs it before the screen
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each time so posted results can
     * land. On timeout it returns quietly, and the caller's assertions report the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !condition.call(); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a three-byte file into the folder, creating the folder if needed, and sets its
     * modification time.
     */
    static File recording(String folder, String name, long modified) throws IOException {
        File dir = new File(folder);
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The list groups rows by this time: "now" lands under "Today", and now − 3 days lands
        // under a different header.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void recordingsInTheStorageFolderAppearUnderTheirDayHeaders() throws Exception {
        String folder = MainAppData.getInstance().getDefaultStorageLocation();
        long now = System.currentTimeMillis();
        // The number part "p4412345" is shown as Phone "+4412345", as asserted below.
        recording(folder, "CALLBOX_1-2-2020_10-0-0_p4412345.mp3", now);
        recording(folder, "CALLBOX_1-2-2020_10-0-0_5550100.wav", now - 3 * DAY);

        CallRecorder main = openMainScreen();
        final RecListFragment all = main.mAdapter.getfratposition(main.mPager, 0);
        // Four rows are expected: the two files fall on different days, so each gets its own
        // header row followed by its recording.
        waitFor(() -> all.m_adapter.getCount() == 4);

        FileAdapter rows = all.m_adapter;
        assertEquals(4, rows.getCount());
        assertTrue(rows.getItem(0).isheader);
        assertEquals("Today", rows.getItem(0).headertitle);
        assertEquals("+4412345", rows.getItem(1).Phone);
        assertTrue(rows.getItem(2).isheader);
        assertEquals("5550100", rows.getItem(3).Phone);
        assertEquals(android.view.View.GONE, all.root.findViewById(R.id.empty_list).getVisibility());

        EditText search = (EditText) main.findViewById(R.id.search_edit);
        // The search button is clicked before text is set. Filtering by "555" then leaves a single
        // row, 5550100, with no header row.
        main.findViewById(R.id.search_button).performClick();
        search.setText("555");
        assertEquals(1, rows.getCount());
        assertEquals("5550100", rows.getItem(0).Phone);
    }

    @Test
    public void anEmptyFolderShowsTheEmptyState() throws Exception {
        CallRecorder main = openMainScreen();
        final RecListFragment favorites = main.mAdapter.getfratposition(main.mPager, 1);
        // The hidden loading spinner marks that loading has finished, so the empty-state check is
        // not made too early.
        waitFor(() -> favorites.root.findViewById(R.id.loadingprogress).getVisibility() == android.view.View.GONE);
        assertEquals(0, favorites.m_adapter.getCount());
        assertEquals(android.view.View.VISIBLE, favorites.root.findViewById(R.id.empty_list).getVisibility());
    }
}
