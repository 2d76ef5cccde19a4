/*
 * Loads ads into the application's ad buffer as JobScheduler jobs. scheduleAdLoadingJob maps a
 * trigger name to a fixed job id; onStartJob maps the id back to a name and a LoadTrigger, skips
 * when ads are off or the buffer is full with no no-fill results (unless it is a timer job), and
 * otherwise starts an AdWaterfall whose callback ends the job through onAdReceived. onAdReceived
 * stores the result, broadcasts it locally to CallerIdActivity, records no-fill stats and may set
 * an alarm that returns through onStartCommand as a TIMER_INTENT job. With network debug on, a
 * ConnectivityCallback is registered to log network events.
 */
package com.calldorado.android.ad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import app.callerid.AdListener2;
import app.callerid.NetworkModelList;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.util.ViewUtils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AdLoadingJobService extends JobService implements AdListener2 {
    static final String TAG = AdLoadingJobService.class.getSimpleName();
    /**
     * Network event history shared with ConnectivityCallback, which appends to it and saves it;
     * whichever side needs it first loads it.
     */
    NetworkModelList adHistory;
    private CalldoradoApplication application;
    private JobParameters jobParams;
    private ClientConfig clientConfig;
    /**
     * Waterfalls started by this instance and not yet reported back: raised in onStartJob, lowered
     * in onAdReceived, and read only for log output.
     */
    private int activeWaterfalls = 0;

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.logInfo(TAG, "onStopJob");
        // Returning false asks the scheduler not to reschedule a job it stopped.
        return false;
    }

    public static void scheduleAdLoadingJob(Context context, String trigger) {

        DebugLog.logDebug(TAG, "scheduleAdLoadingJob from " + trigger);

        int jobIdForTrigger;
        ComponentName mJobService = new ComponentName(context.getPackageName(), AdLoadingJobService.class.getName());

        // These ids must match the two switches in onStartJob; an unknown trigger gets 3520, which
        // onStartJob reads as "default" with LoadTrigger RECOVERED.
        switch (trigger) {
            case "REBOOT_INTENT":
                jobIdForTrigger = 1000;
                break;
            case "INIT_SDK_INTENT":
                jobIdForTrigger = 2000;
                break;
            case "UPGRADE_INTENT":
                jobIdForTrigger = 3000;
                break;
            case "TIMER_INTENT":
                jobIdForTrigger = 4000;
                break;
            case "START_CALL_INTENT":
                jobIdForTrigger = 5000;
                break;
            case "SEARCH_INTENT":
                jobIdForTrigger = 6000;
                break;
            case "SERVICE_RECOVERED_INTENT":
                jobIdForTrigger = 7000;
                break;
            default:
                jobIdForTrigger = 3520;
                break;
        }

        // Scheduling an id that is already pending replaces that job, so repeats of one trigger
        // collapse into one job, while different triggers can run side by side; any network
        // connection is required.
        JobInfo.Builder builder = new JobInfo.Builder(jobIdForTrigger, mJobService)
                .setBackoffCriteria(2000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setMinimumLatency(0)
                .setPersisted(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler mJobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (mJobScheduler != null) {
            mJobScheduler.schedule(builder.build());
        } else {
            DebugLog.logError(TAG, "Jobscheduler is null");
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.application = CalldoradoApplication.getInstance(this);
        this.clientConfig = this.application.getClientConfig();

    }

    /**
     * Per instance, so each newly created service registers its own callback again.
     */
    private boolean networkCallbackSet = false;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Stored for jobFinished in onAdReceived; with overlapping jobs it holds the latest one
        // until a waterfall callback restores its own params.
        jobParams = params;
        String trigger = "default";
        switch (params.getJobId()) {
            case 1000:
                trigger = "REBOOT_INTENT";
                break;
            case 2000:
                trigger = "INIT_SDK_INTENT";
                break;
            case 3000:
                trigger = "UPGRADE_INTENT";
                break;
            case 4000:
                trigger = "TIMER_INTENT";
                break;
            case 5000:
                trigger = "START_CALL_INTENT";
                break;
            case 6000:
                trigger = "SEARCH_INTENT";
                break;
            case 7000:
                trigger = "SERVICE_RECOVERED_INTENT";
                break;
        }

        // REBOOT is only a starting value; the switch below always assigns, and unknown ids get
        // RECOVERED.
        AdBufferItem.LoadTrigger loadTrigger = AdBufferItem.LoadTrigger.REBOOT;
        switch (params.getJobId()) {
            case 1000:
                loadTrigger = AdBufferItem.LoadTrigger.REBOOT;
                break;
            case 2000:
                loadTrigger = AdBufferItem.LoadTrigger.INIT_SDK;
                break;
            case 3000:
                loadTrigger = AdBufferItem.LoadTrigger.UPGRADE;
                break;
            case 4000:
                loadTrigger = AdBufferItem.LoadTrigger.TIMER;
                break;
            case 5000:
                loadTrigger = AdBufferItem.LoadTrigger.CALL;
                break;
            case 6000:
                loadTrigger = AdBufferItem.LoadTrigger.SEARCH;
                break;
            case 7000:
                loadTrigger = AdBufferItem.LoadTrigger.RECOVERED;
                break;
            default:
                loadTrigger = AdBufferItem.LoadTrigger.RECOVERED;
                break;
        }

        DebugLog.logInfo(TAG, "onStartJob from " + trigger);

        if (!clientConfig.shouldShowAds()) {
            DebugLog.logError(TAG, "Not loading ads, user is premium");
            // False tells the scheduler the work is already done, so jobFinished is not needed
            // here.
            return false;
        }


        if (clientConfig.isNetworkDebugEnabled()) {
            if (adHistory == null) {
                adHistory = AdvertisingIdTask.loadNetworkList(this);
            }

            if (!networkCallbackSet) {
                if (getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


                    // registerDefaultNetworkCallback needs API 26; below that the flag stays false
                    // and registration is tried again on every later job.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && connectivityManager != null) {

                        networkCallbackSet = true;


                        connectivityManager.registerDefaultNetworkCallback(new ConnectivityCallback(AdLoadingJobService.this));
                    } else {
                        DebugLog.logDebug(TAG, "API version not supported");
                        DebugLog.logDebug(TAG, "connectivityManager is " + connectivityManager +
                                ", Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                    }
                } else {
                    DebugLog.logDebug(TAG, "Context null");
                }
            }
            DebugLog.logDebug(TAG, "isDefaultNetworkCallbackSet = " + networkCallbackSet);
        }


        // Loads when the buffer has room or holds no-fill results, and a timer job loads even into
        // a full buffer: with max size 3 and three filled ads, only TIMER_INTENT gets through.
        if ((application.getAdBuffer().size() < application.getAdBuffer().getMaxSize()) || (application.getAdBuffer().containsNoFillResults())
                || "TIMER_INTENT".equals(trigger)) {
            DebugLog.logDebug(TAG, "loadAd started with network from " + loadTrigger.toString());

            if (clientConfig.isNetworkDebugEnabled())
                AdZone.onLoadStarted(this);
            activeWaterfalls = activeWaterfalls + 1;
            DebugLog.logDebug(TAG, "activeWaterfalls=" + activeWaterfalls);
            // Records in private prefs which trigger started this waterfall and when, clearing the
            // previous error; apply writes in the background.
            SharedPreferences investigationPrefs = getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = investigationPrefs.edit();
            editor.putString("INVESTIGATION_KEY_TRIGGER_NAME", loadTrigger.toString());
            editor.putString("INVESTIGATION_KEY_WATERFALL_ERROR", "");
            editor.putLong("INVESTIGATION_KEY_TRIGGER_TIME_START", System.currentTimeMillis());
            editor.apply();
            // Each waterfall finishes its own job, also when another job started meanwhile.
            new AdWaterfall(this, new AdListener2() {
                @Override
                public void onAdReceived(AdBufferItem adBufferItem) {
                    // Restores this job's own params before the shared handler calls jobFinished
                    // with them.
                    jobParams = params;
                    AdLoadingJobService.this.onAdReceived(adBufferItem);
                }
            }, loadTrigger);
        } else {
            String message = "Skipping load. \n currentAds=" + application.getAdBuffer().size() +
                    ", activeWaterfalls=" + activeWaterfalls + ", containsNoFillResults=" + application.getAdBuffer().containsNoFillResults() +
                    ", action=" + trigger;
            DebugLog.logWarning(TAG, message);
            ViewUtils.showDebugMessage(this, message);
            // A skipped job is reported as done at once, like the premium case.
            return false;
        }

        // The skip branch returns false above; this load is finished by onAdReceived.
        return true;
    }

    @Override
    public final void onAdReceived(AdBufferItem adBufferItem) {
        // Reached once per waterfall through the wrapper in onStartJob, so the count drops even
        // for a null result.
        activeWaterfalls = activeWaterfalls - 1;
        application.getAdBuffer().addAd(this, adBufferItem);

        final ComponentName componentName = new ComponentName(AdLoadingJobService.this,
                CallerIdActivity.class);
        final Intent broadcastIntent =
                new Intent("AD_BROADCAST_ACTION");
        broadcastIntent.putExtra("AD_BROADCAST_EXTRA", adBufferItem);
        broadcastIntent.setComponent(componentName);
        broadcastIntent.setPackage(getPackageName());
        // LocalBroadcastManager only delivers to receivers registered in this process.
        LocalBroadcastManager.getInstance(AdLoadingJobService.this).
                sendBroadcast(broadcastIntent);

        DebugLog.logDebug(TAG, "onAdLoadingFinished adPriorityQueue size()=" +
                application.getAdBuffer().size() + ", activeWaterfalls=" + activeWaterfalls);

        if (adBufferItem != null) {
            // Only loads from triggers other than CALL and SEARCH, and only in ad trigger mode 4,
            // set the reload alarm.
            if (adBufferItem.getLoadTrigger() != AdBufferItem.LoadTrigger.CALL &&
                    adBufferItem.getLoadTrigger() != AdBufferItem.LoadTrigger.SEARCH &&
                    clientConfig.getAdTriggerMode() == 4) {     // Schedule event to load new ad
                // The delay comes from the ad's zone config for its trigger; a delay of 60000 sets
                // the alarm one minute from now.
                long adLoadDelay = adBufferItem.getZoneConfig().getReloadDelay(this, adBufferItem.getLoadTrigger());

                Intent intent = new Intent(this, AdLoadingJobService.class);
                intent.setAction("TIMER_INTENT");
                // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time,
                // so a new alarm replaces a pending one instead of adding another.
                PendingIntent pendingIntent = PendingIntent.getService(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // RTC does not wake the device; the alarm is delivered at the next wake-up after
                // that time.
                alarmManager.set(AlarmManager.RTC,
                        System.currentTimeMillis() + adLoadDelay,
                        pendingIntent);
            }

            // No-fill results are counted by whether the device is online; a null result is
            // counted the same way below.
            if (!adBufferItem.hasFill()) {
                if (ViewUtils.isNetworkAvailable(this)) {
                    StatsReceiver.broadcastStats(this, "waterfall_nofill_has_connection", null);
                } else {
                    StatsReceiver.broadcastStats(this, "waterfall_nofill_has_no_connection", null);
                }
            }

        } else {
            DebugLog.logError(TAG, "adResultSet==null - waterfall list might be empty");
            if (ViewUtils.isNetworkAvailable(this)) {
                StatsReceiver.broadcastStats(this, "waterfall_nofill_has_connection", null);
            } else {
                StatsReceiver.broadcastStats(this, "waterfall_nofill_has_no_connection", null);
            }
        }

        // Ends the job whose params are stored now, without a reschedule; each started waterfall
        // must reach this line for its job to finish.
        jobFinished(jobParams, false);
    }

    /** The timer alarm starts this service with action TIMER_INTENT: the reload runs as a job. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start command is ignored, and the service stops itself for this start id
        // either way.
        if (intent != null && "TIMER_INTENT".equals(intent.getAction())) {
            scheduleAdLoadingJob(this, "TIMER_INTENT");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo(TAG, "onDestroy");
        super.onDestroy();
    }
}
