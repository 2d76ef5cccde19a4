package com.calldorado.android.ad;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.calldorado.SdkTestSupport;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.ui.debugDialogItems.waterfall.RecyclerListAdapter;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.data.SkuInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ad loading jobs run the zone's waterfall (the custom one once the editor saved it) to no fill. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadingJobTest {

    private Context app;
    private ClientConfig config;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = CalldoradoApplication.getInstance(app).getClientConfig();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        CalldoradoApplication.getInstance(app).getAdBuffer().clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdLoadingJobService runJob(String trigger, int jobId) throws Exception {
        AdLoadingJobService.scheduleAdLoadingJob(app, trigger);
        assertNotNull(scheduler.getPendingJob(jobId));
        AdLoadingJobService service = Robolectric.buildService(AdLoadingJobService.class).create().get();
        assertTrue(service.onStartJob(SdkTestSupport.jobParameters(jobId)));
        idle();
        return service;
    }

    @Test
    public void editedWaterfallIsWhatTheNextAdLoadingJobRunsToNoFill() throws Exception {
        // The editor: add flurry to the after-call zone and mark it as a test ad unit, then leave.
        ActivityController<WaterfallActivity> controller = Robolectric.buildActivity(WaterfallActivity.class).setup();
        idle();
        Fragment zone = controller.get().getSupportFragmentManager().getFragments().get(0);
        zone.getView().findViewById(R.id.fab).performClick();
        idle();
        ListView providers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        providers.performItemClick(null, 4, 4);
        idle();
        RecyclerView rows = zone.getView().findViewById(R.id.content_waterfall_rc_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        RecyclerListAdapter.ItemViewHolder flurry = (RecyclerListAdapter.ItemViewHolder) rows.findViewHolderForAdapterPosition(5);
        assertEquals("flurry", flurry.titleView.getText().toString());
        flurry.getTestAdCheckBox().performClick();
        controller.pause();

        final List<AdBufferItem> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((AdBufferItem) intent.getSerializableExtra("AD_BROADCAST_EXTRA"));
            }
        }, new IntentFilter("AD_BROADCAST_ACTION"));

        AdLoadingJobService service = runJob("SEARCH_INTENT", 6000);

        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, received.size());
        String info = received.get(0).getDebugInfo(app);
        assertTrue(info, info.startsWith("trigger=SEARCH, fill=false, dfp=NOT_REQUESTED"));
        assertTrue(info, info.endsWith("flurry=FAILED no fill"));
        assertEquals(1, CalldoradoApplication.getInstance(app).getAdBuffer().size());
        assertTrue(CalldoradoApplication.getInstance(app).getAdBuffer().containsNoFillResults());
        assertEquals("no fill", app.getSharedPreferences("investigation_prefs", 0).getString("INVESTIGATION_KEY_WATERFALL_ERROR", ""));
        assertEquals(1, StatsReceiver.getCount(app, "waterfall_nofill_has_connection")
                + StatsReceiver.getCount(app, "waterfall_nofill_has_no_connection"));
    }

    @Test
    public void editorPageRecreatedByTheSystemStillAddsToItsZone() throws Exception {
        ActivityController<WaterfallActivity> controller = Robolectric.buildActivity(WaterfallActivity.class).setup();
        idle();
        controller.recreate();
        idle();
        int before = profileCount();
        Fragment zone = controller.get().getSupportFragmentManager().getFragments().get(0);
        zone.getView().findViewById(R.id.fab).performClick();
        idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).performItemClick(null, 4, 4);
        controller.pause();
        assertEquals(before + 1, profileCount());
    }

    private int profileCount() {
        int count = 0;
        for (com.calldorado.data.AdZone zone : CalldoradoApplication.getInstance(app).getAdManager().getAdZones()) {
            count += zone.getAdProfileList().size();
        }
        return count;
    }

    @Test
    public void loadTypeFourReloadsOnTheTimerAsAJob() throws Exception {
        config.setLoadType(4);
        runJob("INIT_SDK_INTENT", 2000);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent timer = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("TIMER_INTENT", timer.getAction());
        Robolectric.buildService(AdLoadingJobService.class, timer).create().startCommand(0, 1);
        assertNotNull(scheduler.getPendingJob(4000));
    }

    @Test
    public void premiumUserLoadsNoAds() throws Exception {
        config.xjX(new SkuInfo("premium_yearly"));
        AdLoadingJobService.scheduleAdLoadingJob(app, "START_CALL_INTENT");
        AdLoadingJobService service = Robolectric.buildService(AdLoadingJobService.class).create().get();
        assertFalse(service.onStartJob(SdkTestSupport.jobParameters(5000)));
        assertEquals(0, CalldoradoApplication.getInstance(app).getAdBuffer().size());
    }
}
