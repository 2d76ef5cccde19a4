package com.zenrelix.callbox;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.preference.PreferenceManager;

import com.calldorado.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zenrelix.callbox.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Retry job: scheduled while a cloud uploads automatically; each run starts the upload services. */
@RunWith(RobolectricTestRunner.class)
public class CloudStartJobTest {

    /**
     * Each test gets a fresh application, so the context and scheduler are fetched again after the
     * static services are reset.
     */
    private Context app;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void hourlyUnmeteredJobRunsTheLinkedServicesAndIsCancelledWhenNoneIsLeft() throws Exception {
        // The job is scheduled only while a cloud both syncs automatically and is linked, so both
        // flags are set before scheduleOrCancel.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_SPRECORD_AUTO_SYNC", true).commit();
        MainAppData.getInstance().setSpRecordLinked(true);
        CloudStartJobUtil.scheduleOrCancel(app, true);

        JobInfo job = scheduler.getPendingJob(Consts.JOB_ID_CLOUD_START_SERVICE);
        assertNotNull(job);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        // 60 * 60 * 1000 = 3,600,000 ms, an interval of one hour.
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        final CloudStartJobService service = Robolectric.buildService(CloudStartJobService.class).create().get();
        // True means the work goes on off the main thread, so the test waits for jobFinished
        // instead of asserting at once.
        assertTrue(service.onStartJob(SdkTestSupport.jobParameters(Consts.JOB_ID_CLOUD_START_SERVICE)));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // Only the linked cloud's service is enqueued; Dropbox is not linked, so its job stays
        // absent.
        assertNotNull(scheduler.getPendingJob(Consts.JOB_ID_SPRECORD_SERVICE));
        assertNull(scheduler.getPendingJob(Consts.JOB_ID_DROPBOX_SERVICE));

        MainAppData.getInstance().setSpRecordLinked(false);
        // With the last cloud unlinked, passing false cancels the pending retry job.
        CloudStartJobUtil.scheduleOrCancel(app, false);
        assertNull(scheduler.getPendingJob(Consts.JOB_ID_CLOUD_START_SERVICE));
    }
}
