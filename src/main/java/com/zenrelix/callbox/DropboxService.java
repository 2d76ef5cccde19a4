/*
 * Uploads recordings listed in a tape QueueFile named queue-file to Dropbox, one path at a time,
 * as a JobIntentService job. runThisService checks the static alreadyRunning flag and the
 * Wi-Fi-only setting before it enqueues the job. onHandleWork rechecks connectivity, sets up the
 * shared Dropbox client, then loops: getNextFile peeks at the head path, the file is uploaded into
 * /allcalls or /favorites, and only then does removeCurrentFile pop the entry and the call is
 * marked synced. The loop stops on an empty queue, lost Wi-Fi, the 20-minute budget or an
 * exception; finally clears alreadyRunning and broadcasts if anything uploaded.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.zenrelix.lib.log.LogConfig;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxService extends JobIntentService {

    
    public static String TAG = "DropboxService";

    /**
     * Upload budget per job: 1,200,000 ms = 1,200 s = 20 minutes, measured from startTime and
     * checked before each queue read.
     */
    protected static final int SEND_TIMEOUT = 1200000;      // 20 minutes
    /**
     * Set to true by getNextFile when it returns null because the budget ran out, and to false
     * otherwise.
     */
    boolean timeout = false;
    /**
     * Static guard shared by runThisService and the worker. It is set before enqueueing, so later
     * calls return early, and it is cleared on every exit path of onHandleWork. The upload loop
     * also runs only while it stays true.
     */
    static boolean alreadyRunning;
    private long startTime = 0;

    /**
     * Returns without enqueueing when a pass is already flagged, or when Wi-Fi-only mode is on and
     * Wi-Fi is not connected.
     */
    public static void runThisService(Context context) {

        if (alreadyRunning) {
            Log.i(TAG, "alreadyRunning is true, abandoning....");
            return;
        }

        if (MainAppData.getInstance().getWifiOnlyDropbox()) {
            boolean networkOnline = Util.checkWifiOnAndConnected();
            if (!networkOnline) {
                return;
            }
        }

        // Set before enqueueing, so a second call made before the job starts does not enqueue it
        // again.
        alreadyRunning = true;


        enqueueWork(context, DropboxService.class, Consts.JOB_ID_DROPBOX_SERVICE, new Intent());
    }

    public DropboxService() {
        super();
    }


    /**
     * Returns the head path without removing it, or null when the queue is empty, the budget is
     * spent, or reading fails. Each call opens and closes the QueueFile, so no handle is held
     * across an upload.
     */
    private String getNextFile() {

        try {
            timeout = false;
            // For example, with startTime 0 and the clock at 1,200,001 ms the difference exceeds
            // SEND_TIMEOUT, so the loop gets null and ends as if the queue were empty.
            if (System.currentTimeMillis() - startTime > SEND_TIMEOUT) {
                timeout = true;
                return null;
            }
            File queueFileLocation = new File(this.getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFileLocation);
            byte[] data = queue.peek();
            queue.close();

            if (data != null) {
                return new String(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            // queue file could not be read, start over with an empty one
            resetQueueFile();
        }



        return null;
    }

    /**
     * Empties the queue, dropping every pending path; called when the queue could not be read into
     * memory.
     */
    private void resetQueueFile() {

        try {
            File queueFileLocation = new File(this.getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFileLocation);
            queue.clear();
            queue.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Pops the head entry and returns its path, or null on any failure. Every caller ignores the
     * result and relies only on the removal, so an entry leaves the queue only once it has been
     * uploaded or given up on.
     */
    private String removeCurrentFile() {

        try {

            File queueFileLocation = new File(this.getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFileLocation);
            byte[] data = queue.peek();
            // If the queue is empty, peek yields null and the String constructor throws; the catch
            // then returns null and nothing is removed.
            String filePath = new String(data);

            queue.remove();
            queue.close();
            return filePath;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Runs on the JobIntentService worker thread. It clears alreadyRunning before each early
     * return, so a later runThisService call can enqueue again.
     */
    @Override
    public void onHandleWork(Intent intent) {


        if (MainAppData.getInstance().getWifiOnlyDropbox()) {
            boolean networkOnline = Util.checkWifiOnAndConnected();
            if (!networkOnline) {
                alreadyRunning = false;
                return;
            }
        }

        boolean deviceOnline = isDeviceOnline();
        if (!deviceOnline) {
            alreadyRunning = false;
            return;
        }

        boolean syncData = false;
        startTime = System.currentTimeMillis();
        String filePath = null;
        try {
            if (LogConfig.DEBUG) {
                Log.d(TAG, "Starting upload....");
            }

            // The client is built once, before the loop. A rejected token shows up as
            // InvalidAccessTokenException and is handled below.
            DropboxClientFactory.init(MainAppData.getInstance().getDropboxAccessToken());

            // Each pass works on the current head of the queue. If an upload throws, the entry
            // stays at the head unless the retry handling below removes it.
            while (alreadyRunning){
                filePath = getNextFile();
                if (filePath == null || filePath.length() <= 0) {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "Nothing to upload, out a here...");
                    }
                    alreadyRunning = false;
                    break;
                }

                // Wi-Fi is rechecked for each file, so losing Wi-Fi stops the loop between uploads
                // and leaves the rest queued.
                if (MainAppData.getInstance().getWifiOnlyDropbox()) {
                    boolean networkOnline = Util.checkWifiOnAndConnected();
                    if (!networkOnline) {
                        alreadyRunning = false;
                        break;
                    }
                }

                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Found file for upload: " + filePath);
                }
                File file = new File(filePath);

                // A recording deleted after it was queued is dropped from the queue, and the loop
                // goes on to the next entry.
                if (!file.exists()) {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "File does not exist");
                    }
                    removeCurrentFile();
                    continue;
                }

                FileInputStream inputStream = new FileInputStream(filePath);
                DbxClientV2 client = DropboxClientFactory.getClient();

                String syncFolder;
                // For example, .../mycallbox/allcalls/rec1 uploads as /allcalls/rec1, and any
                // other path goes to /favorites/rec1.
                if(filePath.contains("/mycallbox/allcalls/")) {
                    syncFolder = "/allcalls";

                } else {
                    syncFolder = "/favorites";
                }
                try {
                    // OVERWRITE replaces a remote file with the same name. A file uploaded again,
                    // because it was never removed from the queue, therefore does not hit a name
                    // conflict.
                    client.files().uploadBuilder(syncFolder + "/" + file.getName())
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                } finally {
                    inputStream.close();
                }
                // Lets finally broadcast only when at least one file reached Dropbox.
                syncData = true;
                removeCurrentFile();


                updateSyncedv2(filePath, FileUtil.SYNC_STATUS_SYNCED);

                MainAppData.getInstance().setDropboxRetryCount(0, DropboxService.this);

                if (LogConfig.DEBUG) {
                    Log.d(TAG, "File uploaded to Dropbox:" + filePath);
                }

            }

        } catch (InvalidAccessTokenException e) {
            e.printStackTrace();

            // An invalid token unlinks the account, cancels the scheduled job when shouldCancelJob
            // agrees, flags the token error and may notify the user. The queue is left intact.
            MainAppData.getInstance().setDropboxLinked(false);
            if (CloudStartJobUtil.shouldCancelJob(DropboxService.this)) {
                CloudStartJobUtil.cancelJob(DropboxService.this);
            }

            MainAppData.getInstance().setDropboxTokenError(true);

            if (MainAppData.getInstance().getDisplayNotifications()) {
                String title = getResources().getString(R.string.not_linked);
                NotificationUtil.showNotification(4, title);
            }
        } catch (FileNotFoundException e) {
            // The head path could not be opened, so it is dropped rather than failing on it again
            // next run.
            removeCurrentFile();

            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            // Only when setDropboxRetryCount(1, ...) returns false is the head entry dropped,
            // marked not synced and the counter reset. When it returns true, the entry stays
            // queued for a later job.
            if (!MainAppData.getInstance().setDropboxRetryCount(1, DropboxService.this)) {
                try {
                    removeCurrentFile();
                    updateSyncedv2(filePath, FileUtil.SYNC_STATUS_NOT_SYNCED);
                    MainAppData.getInstance().setDropboxRetryCount(0, DropboxService.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            Log.i(TAG, "Exiting, alreadyrunning:" + alreadyRunning);
            // Cleared on every exit, including after exceptions, so the next runThisService call
            // can enqueue again.
            alreadyRunning = false;
            if(syncData) {
                sendBroadcast();
            }

        }

    }

    /**
     * Logs and swallows any Exception from CallDataManager, so a failed status update does not
     * abort the loop or a catch block.
     */
    private void updateSyncedv2(String filePath, int status) {
        try {
            CallDataManager.getInstance().updateSyncStatus(filePath, status);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }


    /**
     * Checks the active network up to five times, sleeping 2,000 ms before each check, so it waits
     * up to about 10 s. It returns true on the first connected result; any exception, such as an
     * interrupted sleep, ends polling with false.
     */
    private boolean isDeviceOnline() {
        int retry = 5;
        // Get connectivity manager and network info
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            for (int i = 0; i < retry; i++) {

                try {
                    Thread.sleep(2000);
                    // Check if we have an active network connection
                    NetworkInfo ninfo = connMgr.getActiveNetworkInfo();
                    if (null == ninfo || !ninfo.isConnected()) {
                        if (LogConfig.DEBUG) {
                            Log.d(TAG, "Device NOT Online sleeping....");
                        }
                        continue;
                    }
                    // We have an active network connection
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "Device Online! ");
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private void sendBroadcast() {

        // Sets CallRecorder's static flag, then notifies in-process receivers with sync_status 1
        // and index 0.
        CallRecorder.newrecordings = true;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Consts.SYNC_INTENT_NAME);
        broadcastIntent.putExtra("sync_status", 1);
        broadcastIntent.putExtra("index", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

}
