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
import java.util.Properties;

import loopback.SpRecordServer;

import static com.zenrelix.callbox.CloudTestSupport.bytes;
import static com.zenrelix.callbox.CloudTestSupport.queued;
import static com.zenrelix.callbox.CloudTestSupport.record;
import static com.zenrelix.callbox.CloudTestSupport.syncStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** SpRecord: a new recording is queued by FileUtil and uploaded by SpRecordService. */
@RunWith(RobolectricTestRunner.class)
public class SpRecordUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private SharedPreferences prefs;
    private SpRecordServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else in setUp, so the settings made below are not cleared by it.
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The server keeps its files in a folder that the TemporaryFolder rule deletes after each
        // test.
        server = new SpRecordServer(tmp.newFolder("sprecord"));
        server.addAccount("me@example.com", "tok-42");
        // commit() writes synchronously, so the server URL and auto-sync flag are stored before
        // the service reads them.
        prefs.edit().putString("PREF_SPRECORD_SERVER", server.url()).putBoolean("PREF_SPRECORD_AUTO_SYNC", true).commit();
        MainAppData.getInstance().setSpRecordLinked(true);
        MainAppData.getInstance().setSpRecordUserToken("tok-42");
        MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_SPRECORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runQueuedJob() {
        CloudTestSupport.runQueuedJob(app, Consts.JOB_ID_SPRECORD_SERVICE, SpRecordService.class);
    }

    @Test
    public void newRecordingReachesSpRecordWithItsCallData() throws Exception {
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);
        // uploadfromService only queues the file. Nothing is sent until the queued job runs.
        assertEquals(1, queued(app, "queue-file-sprecord"));

        runQueuedJob();

        assertArrayEquals(bytes(rec), bytes(server.upload(rec.getName())));
        Properties fields = server.fields(rec.getName());
        assertEquals("tok-42", fields.getProperty("user"));
        assertEquals("in", fields.getProperty("call_dir"));
        assertEquals("+4412345", fields.getProperty("phonefrom"));
        // A successful upload removes the file from the queue.
        assertEquals(0, queued(app, "queue-file-sprecord"));
        assertEquals(FileUtil.SYNC_STATUS_SYNCED, syncStatus(rec));
    }

    @Test
    public void failedUploadStaysQueuedAndCountsARetry() throws Exception {
        // Stopping the server before anything is queued makes the upload attempt fail to connect.
        server.stop();
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);

        runQueuedJob();

        // A failed attempt leaves the file queued and raises the retry count from 0 to 1.
        assertEquals(1, queued(app, "queue-file-sprecord"));
        assertEquals(1, prefs.getInt(Preferences.SPRECORD_UPLOAD_COUNT, 0));
    }

    @Test
    public void refusedTokenUnlinksAndKeepsTheRecordingQueued() throws Exception {
        // The server refuses a token it never registered. The expected result is unlink, token
        // cleared to "", and the file kept queued.
        MainAppData.getInstance().setSpRecordUserToken("revoked");
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);

        runQueuedJob();

        assertFalse(MainAppData.getInstance().getSpRecordLinked());
        assertEquals("", MainAppData.getInstance().getSpRecordUserToken());
        assertEquals(1, queued(app, "queue-file-sprecord"));
    }
}
