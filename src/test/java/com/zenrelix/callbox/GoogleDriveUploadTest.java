package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.zenrelix.callbox.CloudTestSupport.bytes;
import static com.zenrelix.callbox.CloudTestSupport.queued;
import static com.zenrelix.callbox.CloudTestSupport.record;
import static com.zenrelix.callbox.CloudTestSupport.syncStatus;
import static com.zenrelix.callbox.CloudTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive: a new recording is queued by FileUtil and written by GoogleDriveService into the
 * app's Drive folder (the Drive stand-in keeps it under files/gdrive). Connecting needs Google
 * Play services, so each try begins at the connection's onConnected callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveUploadTest {

    private Context app;

    @Before
    public void setUp() {
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        // Automatic sync, linking and the provider choice together make uploadfromService queue
        // for Drive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_GDRIVE_AUTO_SYNC", true).commit();
        MainAppData.getInstance().setGdriveLinked(true);
        MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_GDRIVE);
    }

    /**
     * Starts the service FileUtil asked for. Its worker asks Google Play services to connect; Play
     * services is missing here, so the attempt fails and the run stops. The test then gives the
     * answer Play services would have given: onConnected.
     */
    private void startAndConnect() throws Exception {
        // uploadfromService starts GoogleDriveService by intent; the test takes that intent and
        // runs the service itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GoogleDriveService.class.getName(), started.getComponent().getClassName());
        // Delivers the intent with flags 0 and start id 1.
        GoogleDriveService service = Robolectric.buildService(GoogleDriveService.class, started).create().startCommand(0, 1).get();
        // onConnected is called only after the failed connection attempt has cleared the run
        // guard.
        waitFor(() -> !GoogleDriveService.alreadyRunning);
        // No connection hint is passed.
        service.onConnected(null);
    }

    @Test
    public void newRecordingReachesTheDriveFolderAndLeavesTheQueue() throws Exception {
        final File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);
        // Drive has its own queue file, apart from the Dropbox and Gmail ones.
        assertEquals(1, queued(app, "queue-file-gdrive"));

        startAndConnect();
        // Not while the upload thread writes the queue: tape queues are read by one at a time.
        waitFor(() -> syncStatus(rec) == FileUtil.SYNC_STATUS_SYNCED && !CloudTestSupport.working(GoogleDriveService.class));
        assertEquals(0, queued(app, "queue-file-gdrive"));

        // Recordings go to mycallbox/allcalls under the files/gdrive root, with the recording's
        // own name.
        File stored = new File(app.getFilesDir(), "gdrive/mycallbox/allcalls/" + rec.getName());
        assertArrayEquals(bytes(rec), bytes(stored));
        assertEquals(FileUtil.SYNC_STATUS_SYNCED, syncStatus(rec));
    }

    @Test
    public void failedUploadStaysQueuedAndCountsARetry() throws Exception {
        // The Drive folder cannot be written: a plain file stands where it should be.
        new File(app.getFilesDir(), "gdrive").createNewFile();
        // With the folder IDs already stored, the write itself is what fails on the blocked path.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_CALL_X_FOLDER_DRIVE_ID", "DriveId:mycallbox")
                .putString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", "DriveId:mycallbox/allcalls")
                .putString("PREF_FAVORITES_FOLDER_DRIVE_ID", "DriveId:mycallbox/favorites").commit();
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadfromService(rec);

        startAndConnect();

        assertEquals(1, queued(app, "queue-file-gdrive"));
        // One failed attempt counts one retry.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(Preferences.GDRIVE_UPLOAD_COUNT, 0));
    }
}
