package com.calldorado.android.service;

import android.app.Application;
import android.content.Intent;

import com.calldorado.SdkTestSupport;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.data.Item;
import com.calldorado.util.CryptoUtils;
import com.calldorado.util.EncodingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import loopback.CallerIdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calldorado.SdkTestSupport.send;

/**
 * Each test gets a fresh loopback backend folder, so the spam log checked below can only come from
 * this test.
 */
@RunWith(RobolectricTestRunner.class)
public class CalldoradoCommunicationServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ClientConfig config;
    private CallerIdServer server;
    private File backend;

    @Before
    public void handshake() throws Exception {
        backend = folder.newFolder("backend");
        // One directory entry. The search below sends the same number written with spaces, so a
        // hit means the lookup matched it despite the formatting.
        server = SdkTestSupport.startCallerIdServer(backend, "+4533221100|Pizza Roma|business|1|0|Copenhagen|Denmark");
        app = RuntimeEnvironment.getApplication();
        config = CalldoradoApplication.getInstance(app).getClientConfig();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchedNumberIsFoundInTheServerDirectory() throws Exception {
        // The number is sent encrypted with this iv, and the iv travels in the same intent, so the
        // service gets both.
        byte[] iv = CryptoUtils.generateIv();
        send(new Intent("com.calldorado.android.intent.SEARCH").putExtra("iv", iv)
                .putExtra("phone", EncodingUtils.encode(CryptoUtils.encrypt("+45 33 22 11 00".getBytes(), iv))));
        // The search finishes asynchronously; its result is read only once it is stored in the
        // client config.
        SdkTestSupport.runUntil(() -> config.getServerSearch() != null);

        Item item = config.getServerSearch().getItems().get(0);
        assertEquals("Pizza Roma", item.getName());
        assertTrue(item.isBusiness());
        assertEquals("Copenhagen", item.getAddresses().get(0).getCity());
    }

    @Test
    public void spamReportReachesTheServer() throws Exception {
        // The assertions below expect screen type 3 to be logged as MISSED.
        send(new Intent("com.calldorado.android.intent.SPAM_REQUEST").putExtra("screenType", 3)
                .putExtra("spam-number", "+4599887766").putExtra("spam-status", "spam"));
        File log = new File(backend, CallerIdServer.SPAM_LOG);
        // The log file appears only once the report has reached the loopback server.
        SdkTestSupport.runUntil(log::exists);

        // Substring checks, so other fields and their order in the logged JSON do not matter.
        String entry = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(entry.contains("\"number\":\"+4599887766\""));
        assertTrue(entry.contains("\"screen\":\"MISSED\""));
    }
}
