package com.calldorado.android.actionreceiver.chain;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.db.dao.EventDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calldorado.SdkTestSupport.send;

@RunWith(RobolectricTestRunner.class)
public class CommReplyReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ClientConfig config;
    private CallerIdServer server;

    @Before
    public void handshake() throws Exception {
        server = SdkTestSupport.startCallerIdServer(folder.newFolder("backend"));
        app = RuntimeEnvironment.getApplication();
        config = CalldoradoApplication.getInstance(app).getClientConfig();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A COMM_END as the server client sends it: the replies in the reply transport. */
    private static Intent commEnd(String clid, JSONArray replies) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(new JSONObject().put("replies", replies).toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Intent("com.calldorado.android.intent.COMM_END").putExtra("senderClidInit", clid)
                .putExtra("replyList", Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP));
    }

    @Test
    public void replyItemsAreAppliedForThisClientOnly() throws Exception {
        JSONObject cfg = new JSONObject().put("type", "cfg").put("ret", 0).put("Frk", "clid-1").put("vO1", true)
                .put("QHm", false).put("ee1", true).put("t0S", 1);
        JSONObject prio = new JSONObject().put("type", "screenprio").put("spid", "7").put("date", 1000L)
                .put("entries", new JSONArray().put(new JSONObject().put("package", app.getPackageName()).put("priority", 5)));
        JSONObject group = new JSONObject().put("type", "packages").put("pkid", "g1").put("created", "2020:01:31:23:59:59")
                .put("package", new JSONArray().put(new JSONObject().put("name", "other.app").put("clid", "clid-9")
                        .put("apid", "a9").put("pacemaker", true)));
        JSONObject reEngagement = new JSONObject().put("type", "reengagement").put("ret", "0")
                .put("items", new JSONArray().put(new JSONObject().put("name", "come back").put("url", "https://x.example")));
        JSONObject sku = new JSONObject().put("type", "sku").put("sku", "premium_1");
        JSONArray replies = new JSONArray().put(cfg).put(prio).put(group).put(reEngagement).put(sku);

        send(commEnd("clid-other", replies));
        assertFalse(config.isBlockHome());
        assertNull(config.getPackageGroup());

        shadowOf(app).clearStartedServices();
        send(commEnd("clid-1", replies));
        assertTrue(config.isBlockHome());
        assertEquals(5, config.getScreenPriority());
        assertEquals("7", CalldoradoApplication.getInstance(app).getScreenPrioStore().getScreenPrio().getSpid());
        assertEquals(1, EventDao.getInstance(app).countReEngagements());
        assertEquals("premium_1", config.getSkuInfo().getSku());
        assertEquals(GoogleSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        long before = config.getPackageGroup().findByClientId("clid-9").getTimestamp();
        Thread.sleep(5);
        send(new Intent("com.calldorado.android.intent.HEARTBEAT").putExtra("clid", "clid-9"));
        assertTrue(config.getPackageGroup().findByClientId("clid-9").getTimestamp() > before);
    }
}
