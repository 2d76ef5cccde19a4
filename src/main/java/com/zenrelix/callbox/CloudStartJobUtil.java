/*
 * Keeps one periodic JobScheduler job registered while at least one cloud upload is enabled, and
 * removes it when none is. scheduleOrCancel is the entry point: when adding it checks
 * shouldScheduleJob, and otherwise it checks shouldCancelJob. Both checks read the same preference
 * flags that CloudStartJobService reads when the job runs. Below Android O every method does
 * nothing or returns false, so no job is created here on older versions.
 */
package com.zenrelix.callbox;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.lib.log.LogConfig;

class CloudStartJobUtil {
    private static final String TAG = "CloudStartJobUtil";
    /**
     * Period in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // The pending job is looked up by its fixed ID first, because scheduling the same ID
            // again would replace the job and restart its period.
            JobInfo jobInfo = jobScheduler.getPendingJob(Consts.JOB_ID_CLOUD_START_SERVICE);
            if (jobInfo == null) {
                ComponentName service = new ComponentName(context, CloudStartJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(Consts.JOB_ID_CLOUD_START_SERVICE, service);
                // The job runs only on an unmetered network, and setPersisted keeps it across
                // reboots, which requires the boot-completed permission.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                builder.setPeriodic(ONE_HOUR);
                builder.setPersisted(true);
                jobInfo = builder.build();
                jobScheduler.schedule(jobInfo);
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Job scheduled");
                }
            } else {
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Job already exists");
                }
            }
        }
    }

    static void cancelJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling an ID that has no pending job has no effect, so repeated calls are
            // harmless.
            jobScheduler.cancel(Consts.JOB_ID_CLOUD_START_SERVICE);
            if (LogConfig.DEBUG) {
                Log.d(TAG, "Job canceled");
            }
        }
    }

    static boolean shouldScheduleJob(Context context) {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean dropboxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
            boolean dropboxAutoUpload = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
            boolean gdriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
            boolean gdriveAutoUpload = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
            boolean gmailAutoUpload = prefs.getBoolean("USE_AUTO_GMAIL", false);
            boolean spreadLinked = prefs.getBoolean("PREF_SPRECORD_LINKED", false);
            boolean spreadAutoUpload = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);

            // The result is true if any provider is fully enabled. Example: Dropbox linked but
            // with auto-sync off, Drive off and Gmail auto on gives true through Gmail alone.
            if (dropboxLinked && dropboxAutoUpload || gdriveLinked && gdriveAutoUpload || gmailAutoUpload
                    || spreadLinked && spreadAutoUpload) {
                ret = true;
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Job should be scheduled");
                }
            }
        }

        return ret;
    }

    static boolean shouldCancelJob(Context context) {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean dropboxLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
            boolean dropboxAutoUpload = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
            boolean gdriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
            boolean gdriveAutoUpload = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
            boolean gmailAutoUpload = prefs.getBoolean("USE_AUTO_GMAIL", false);
            boolean spreadLinked = prefs.getBoolean("PREF_SPRECORD_LINKED", false);
            boolean spreadAutoUpload = prefs.getBoolean("PREF_SPRECORD_AUTO_SYNC", false);

            // This is the exact negation of the shouldScheduleJob condition, so on O and above
            // exactly one of the two methods returns true for a given set of preferences.
            if ((!dropboxLinked || !dropboxAutoUpload) && (!gdriveLinked || !gdriveAutoUpload)
                    && !gmailAutoUpload && (!spreadLinked || !spreadAutoUpload)) {
                ret = true;
                if (LogConfig.DEBUG) {
                    Log.d(TAG, "Job should be canceled");
                }
            }
        }

        return ret;
    }

    static void scheduleOrCancel(Context context, boolean isAdd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // isAdd sets the direction. A setting turned on can only add the job, and a setting
            // turned off can only remove it; removal happens only when no provider still needs the
            // job.
            if (isAdd) {
                if (shouldScheduleJob(context)) {
                    scheduleJob(context);
                }
            } else {
                if (shouldCancelJob(context)) {
                    cancelJob(context);
                }
            }
        }
    }
}
