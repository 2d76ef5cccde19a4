package com.zenrelix.callbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import loopback.DropboxServer;

import static com.zenrelix.callbox.CloudTestSupport.bytes;
import static com.zenrelix.callbox.CloudTestSupport.queued;
import static com.zenrelix.callbox.CloudTestSupport.record;
import static com.zenrelix.callbox.CloudTestSupport.syncStatus;
import static com.zenrelix.callbox.CloudTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dropbox: a new recording is queued by FileUtil and uploaded by DropboxService. */
@RunWith(RobolectricTestRunner.class)
public class DropboxUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private SharedPreferences prefs;
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The server accepts only "token-1", the same token the app is given below.
        server = new DropboxServer(tmp.newFolder("dropbox"), "token-1");
        // PREF_DROPBOX_SERVER points the client at the local server.
        prefs.edit().putString("PREF_DROPBOX_SERVER", server.url()).putBoolean("PREF_DROPBOX_AUTO_SYNC", true).commit();
        MainAppData.getInstance().setDropboxAccessToken("token-1");
        MainAppData.getInstance().setDropboxLinked(true);
        // With Dropbox as the provider, uploadfromService queues the recording for DropboxService.
        MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_DROPBOX);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runQueuedJob() {
        CloudTestSupport.runQueuedJob(app, Consts.JOB_ID_DROPBOX_SERVICE, DropboxService.class);
    }

    @Test
    public void newRecordingReachesDropboxAndLeavesTheQueue() throws Exception {
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);
        // "queue-file" is the Dropbox queue's file.
        assertEquals(1, queued(app, "queue-file"));

        runQueuedJob();

        // The copy is stored under /allcalls/ with the recording's own name.
        assertArrayEquals(bytes(rec), bytes(server.file("/allcalls/" + rec.getName())));
        assertEquals(0, queued(app, "queue-file"));
        assertEquals(FileUtil.SYNC_STATUS_SYNCED, syncStatus(rec));
    }

    @Test
    public void failedUploadStaysQueuedCountsRetriesAndIsDroppedAtTheLimit() throws Exception {
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        // Stopping the server before queueing makes every upload attempt fail to connect.
        server.stop();
        new FileUtil(app).uploadfromService(rec);

        runQueuedJob();
        assertEquals(1, queued(app, "queue-file"));
        assertEquals(1, prefs.getInt(Preferences.DROPBOX_UPLOAD_COUNT, 0));

        // Starts at 1 because the first run already counted; MAX_RETRY_COUNT attempts in all drop
        // the recording and reset the counter. runThisService enqueues again the job that
        // runQueuedJob cancelled.
        for (int i = 1; i < MainAppData.MAX_RETRY_COUNT; i++) {
            DropboxService.runThisService(app);
            runQueuedJob();
        }
        assertEquals(0, queued(app, "queue-file"));
        assertEquals(FileUtil.SYNC_STATUS_NOT_SYNCED, syncStatus(rec));
        assertEquals(0, prefs.getInt(Preferences.DROPBOX_UPLOAD_COUNT, 0));
    }

    @Test
    public void refusedTokenUnlinksAndKeepsTheRecordingQueued() throws Exception {
        // Any token other than "token-1" is refused by the server.
        MainAppData.getInstance().setDropboxAccessToken("revoked");
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);

        runQueuedJob();

        assertFalse(MainAppData.getInstance().getDropboxLinked());
        assertTrue(MainAppData.getInstance().getDropboxTokenError());
        // The recording stays queued so it can still be uploaded once the account is linked again.
        assertEquals(1, queued(app, "queue-file"));
    }

    @Test
    public void deletingASyncedRecordingDeletesTheDropboxCopyUnlessACopyIsKept() throws Exception {
        final File gone = record(app, "+4412345", "first call".getBytes());
        new FileUtil(app).uploadfromService(gone);
        runQueuedJob();
        final File remote = server.file("/allcalls/" + gone.getName());
        assertTrue(remote.exists());

        new FileUtil(app).deleteFile(gone);
        // The remote copy is deleted in the background, so the test waits instead of asserting at
        // once.
        waitFor(() -> !remote.exists());

        prefs.edit().putBoolean("PREF_DROPBOX_LEAVE_COPY", true).commit();
        final File kept = record(app, "+4499999", "second call".getBytes());
        new FileUtil(app).uploadfromService(kept);
        runQueuedJob();
        new FileUtil(app).deleteFile(kept);
        // With a copy kept there is no remote change to wait for, so the wait is on the local
        // row's removal.
        waitFor(() -> syncStatus(kept) != FileUtil.SYNC_STATUS_SYNCED); // its row is gone
        assertTrue(server.file("/allcalls/" + kept.getName()).exists());
    }
}
