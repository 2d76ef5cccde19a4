package com.zenrelix.callbox;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import loopback.AdConfigServer;
import loopback.SpRecordServer;

import static com.zenrelix.callbox.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Ad config: AdParamsAsyncTask reads the config and refreshes the linked SpRecord plan. */
@RunWith(RobolectricTestRunner.class)
public class AdParamsAsyncTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdConfigServer adServer;
    private SpRecordServer spRecord;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        adServer = new AdConfigServer(tmp.newFolder("ads"));
        spRecord = new SpRecordServer(tmp.newFolder("sprecord"));
        // The same token the tests set as the linked user's, so the plan read belongs to this
        // account.
        spRecord.addAccount("me@example.com", "tok-42");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_AD_CONFIG_URL", adServer.configUrl())
                .putString("PREF_SPRECORD_SERVER", spRecord.url()).commit();
    }

    @After
    public void tearDown() {
        adServer.stop();
        spRecord.stop();
    }

    private void run() throws Exception {
        final AdParamsAsyncTask task = new AdParamsAsyncTask();
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void configIsAppliedAndTheLinkedAccountsPlanIsRead() throws Exception {
        adServer.setConfig("{\"uselist\":1,\"useexit\":2,\"useplayer\":1,\"useinterstitial\":1}");
        // Premium is set to true first, so reading false after run() shows the plan was refreshed
        // from the server.
        MainAppData.getInstance().setSpRecordLinked(true);
        MainAppData.getInstance().setSpRecordUserToken("tok-42");
        MainAppData.getInstance().setSpRecordUserPremium(true);

        run();

        assertEquals(1, MainAppData.getInstance().getUseAdsInList());
        assertEquals(2, MainAppData.getInstance().getUseExitDialog());
        assertFalse(MainAppData.getInstance().getSpRecordUserPremium());
    }

    @Test
    public void outOfRangeValueKeepsThePreviousSetting() throws Exception {
        // Both start at 0 so that any change made by the config is visible.
        MainAppData.getInstance().setUseAdsInList(0);
        MainAppData.getInstance().setUseExitDialog(0);
        // 5 for uselist is rejected and 0 stays, while useexit 1 in the same config is still
        // applied, so one bad value does not drop the rest.
        adServer.setConfig("{\"uselist\":5,\"useexit\":1}");

        run();

        assertEquals(0, MainAppData.getInstance().getUseAdsInList());
        assertEquals(1, MainAppData.getInstance().getUseExitDialog());
    }
}
