/*
 * Uploads queued call recordings in the background, one at a time. runThisService sets a static
 * flag and enqueues a job. onHandleWork then reads the head of a persistent tape queue of file
 * paths, uploads that file with SpRecordClient, and removes the head only after success or once
 * retries run out. Each outcome updates the recording's sync status through CallDataManager, and
 * an UNAUTHORIZED result unlinks the account and stops. The finally block clears the flag and
 * sends a local broadcast if anything was uploaded.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenrelix.lib.log.LogConfig;
import com.squareup.tape.QueueFile;

import java.io.File;

public class SpRecordService extends JobIntentService {

    public static String TAG = "SpRecordService";
    /**
     * Shared by runThisService and the worker loop. It is true while a job is queued or draining,
     * and it is also the loop condition, so setting it false ends the loop after the current file.
     */
    static boolean alreadyRunning = false;

    /**
     * A second call while the flag is set returns without enqueueing another job.
     */
    public static void runThisService(Context context) {
        if (!alreadyRunning) {
            alreadyRunning = true;
        } else {
            Log.i(TAG, "alreadyRunning is true, abandoning....");

            return;
        } // end if/else

        enqueueWork(context, SpRecordService.class, Consts.JOB_ID_SPRECORD_SERVICE, new Intent());
    } // end runThisService method

    /**
     * Peeks at the queue head without removing it, opening and closing the queue file on each
     * call. It returns null when the queue is empty or cannot be opened.
     */
    private String getNextFile()  {
        String nextFileName = null;

        try {
            File queueFileV2 = new File(getFilesDir(), "queue-file-sprecord");
            QueueFile queueFile = new QueueFile(queueFileV2);
            byte[] queueElement = queueFile.peek();
            queueFile.close();
            if (queueElement != null) {
                // Each element holds the raw bytes of a path, decoded with the platform default
                // charset.
                nextFileName = new String(queueElement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextFileName;
    }

    /**
     * Removes the head element and returns its path. The loop calls it only after deciding the
     * file is done, so a crash before that point leaves the file queued.
     */
    private String removeCurrentFile()  {
        String nextFileName = null;

        try {
            File queueFileV2 = new File(getFilesDir(), "queue-file-sprecord");
            QueueFile queueFile = new QueueFile(queueFileV2);
            byte[] queueElement = queueFile.peek();
            nextFileName = new String(queueElement);
            queueFile.remove();
            queueFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextFileName;
    }

    @Override
    public void onHandleWork(Intent intent) {
        String srcFileDN = null;
        boolean syncSuccess = false;

        try {

            if (LogConfig.DEBUG) {
                Log.d(TAG, "Starting upload....");
            }

            // The user token is read once per job, so a token change during the loop is not seen
            // until the next job.
            SpRecordClient spRecordClient = new SpRecordClient(MainAppData.getInstance().getSpRecordUserToken());

            // Each pass handles the current head. Every branch that does not succeed clears the
            // flag, so a job makes at most one failed upload attempt.
            while (alreadyRunning) {
                srcFileDN = getNextFile();
                if (srcFileDN == null || srcFileDN.length() <= 0) {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "Nothing to upload, out a here...");
                    }
                    alreadyRunning = false;
                } else {
                    if (LogConfig.DEBUG) {
                        Log.d(TAG, "Found file for upload: " + srcFileDN);
                    }
                    File fileToUpload = new File(srcFileDN);

                    // Metadata for the recording is looked up by its path, then expanded with
                    // contact details before the upload.
                    RecFileData recFileData = CallDataManager.getInstance().getData(fileToUpload.getAbsolutePath(), fileToUpload);

                    SpRecordResult result = spRecordClient.uploadFile(this, fileToUpload, CallDataManager.getInstance().getAdditionalContactData(recFileData));

                    if (result == SpRecordResult.SUCCESS) {
                        removeCurrentFile();
                        syncSuccess = true;
                        updateSyncedv2(srcFileDN, FileUtil.SYNC_STATUS_SYNCED);
                        MainAppData.getInstance().setSpRecordRetryCount(0, this);
                        if (LogConfig.DEBUG) {
                            Log.d(TAG, "File uploaded to SpRecord:" + srcFileDN);
                        }
                    } else {
                        // An UNAUTHORIZED result clears the link, token and email, may cancel the
                        // cloud start job and may show a notification. It then stops without
                        // removing the file.
                        if (result == SpRecordResult.UNAUTHORIZED) {
                            MainAppData.getInstance().setSpRecordLinked(false);
                            MainAppData.getInstance().setSpRecordUserToken("");
                            MainAppData.getInstance().setSpRecordUserEmail("");
                            if (CloudStartJobUtil.shouldCancelJob(this)) {
                                CloudStartJobUtil.cancelJob(this);
                            }
                            if (MainAppData.getInstance().getDisplayNotifications()) {
                                NotificationUtil.showNotification(5, getResources().getString(R.string.sprecord_not_linked));
                            }

                            alreadyRunning = false;
                        } else {
                            // The returned boolean decides the file's fate. true keeps the file at
                            // the head for the next run; false drops it, marks it not synced and
                            // resets the count to 0.
                            boolean retryPos = MainAppData.getInstance().setSpRecordRetryCount(1, this);
                            if (retryPos) {
                                // Will retry next time when the onHandleWork is called
                                alreadyRunning = false;
                            } else {
                                // Out of retries, drop the file from the queue
                                try {
                                    removeCurrentFile();
                                    updateSyncedv2(srcFileDN, FileUtil.SYNC_STATUS_NOT_SYNCED);
                                    // Nullify retry count
                                    MainAppData.getInstance().setSpRecordRetryCount(0, this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                alreadyRunning = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown in the loop goes through the same retry decision. srcFileDN
            // holds the path read last, or null if the failure came before any read.
            boolean retryPos = MainAppData.getInstance().setSpRecordRetryCount(1, this);
            if (!retryPos) {
                // Out of retries, drop the file from the queue
                try {
                    removeCurrentFile();
                    updateSyncedv2(srcFileDN, FileUtil.SYNC_STATUS_NOT_SYNCED);
                    // Nullify retry count
                    MainAppData.getInstance().setSpRecordRetryCount(0, this);
                } catch (Exception queueException) {
                    queueException.printStackTrace();
                }
            }
        } finally {
            Log.i(TAG, "Exiting, alreadyrunning:" + alreadyRunning);
            // The flag is cleared here as well, so an exception path cannot leave it set and block
            // later runThisService calls.
            alreadyRunning = false;
            if (syncSuccess) {
                sendBroadcast();
            }
        }
    }

    /**
     * Errors from the status update are logged and swallowed, so they do not interrupt queue
     * handling.
     */
    private void updateSyncedv2(String filePath, int status) {
        try {

            CallDataManager.getInstance().updateSyncStatus(filePath, status);
        } catch(Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private void sendBroadcast() {
        Intent activityIntent = new Intent(Consts.SYNC_INTENT_NAME);
        // Receivers of SYNC_INTENT_NAME get sync_status 1 and index 0.
        activityIntent.putExtra("sync_status", 1);
        activityIntent.putExtra("index", 0);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(activityIntent);
    }

}
