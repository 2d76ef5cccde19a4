/*
 * Runs when the scheduled cloud-start job fires and starts each upload service that is enabled in
 * the default shared preferences. onStartJob hands the work to a new thread and returns true, so
 * the system keeps the job active until jobFinished is called. doSync reads the provider flags and
 * starts the Gmail, Dropbox, Google Drive and SpRecord services as those flags allow. onCreate and
 * onDestroy only log, and only in debug builds.
 */
package com.zenrelix.callbox;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.lib.log.LogConfig;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CloudStartJobService extends JobService {
    private static final String TAG = "CloudStartJobService";

    @Override
    public void onCreate() {
        super.onCreate();
        if (LogConfig.DEBUG) {
            Log.d(TAG, "Service created");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogConfig.DEBUG) {
            Log.d(TAG, "Service destroyed");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (LogConfig.DEBUG) {
            Log.d(TAG, "on start job: " + params.getJobId());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSync(CloudStartJobService.this);
                // jobFinished is called from the worker thread once every enabled service has been
                // started; false means no failure retry is asked for, and the periodic schedule
                // still applies.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (LogConfig.DEBUG) {
            Log.d(TAG, "on stop job: " + parameters.getJobId());
        }
        // Returning false tells the system not to retry when it stops the job early; the worker
        // thread is not interrupted here.
        return false;
    }

    private void doSync(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropboxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean dropboxAutoUpload = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        boolean gdriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
        boolean gdriveAutoUpload = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        boolean gmailAutoUpload = prefs.getBoolean("USE_AUTO_GMAIL", false);
        boolean spreadLinked = prefs.getBoolean("PREF_SPRECORD_LINKED", false);
        boolean spreadAutoUpload = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);

        // Gmail has no linked flag, so its auto setting alone starts the service; each other
        // provider needs both its linked flag and its auto-sync flag to be true.
        if (gmailAutoUpload) {
            GmailService.runThisService(context);
        }
        if (dropboxLinked && dropboxAutoUpload) {
            DropboxService.runThisService(context);
        }
        if (gdriveLinked && gdriveAutoUpload) {
            GoogleDriveService.runThisService(context);
        }
        if (spreadLinked && spreadAutoUpload) {
            SpRecordService.runThisService(context);
        }
    }
}
