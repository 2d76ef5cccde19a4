package com.zenrelix.callbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import loopback.GmailServer;

import static com.zenrelix.callbox.CloudTestSupport.bytes;
import static com.zenrelix.callbox.CloudTestSupport.queued;
import static com.zenrelix.callbox.CloudTestSupport.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Gmail: a new recording is queued by FileUtil and mailed as an attachment by GmailService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class GmailUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private GmailServer server;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        // The server keeps each received mail as a file in this folder; sentMails lists them.
        server = new GmailServer(tmp.newFolder("gmail"));
        // PREF_GMAIL_SERVER points the sender at the local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_GMAIL_SERVER", server.rootUrl()).commit();
        // The device account must carry the same name as the auto-Gmail account set below.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        MainAppData data = MainAppData.getInstance();
        data.setUseAutoGmail(true);
        data.setAutoGmailAccountName("me@example.com");
        data.setAutoGmailSendTo("boss@example.com");
        data.setAutoGmailSubject("New call");
        data.setAutoGmailMessage("A new recording");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newRecordingIsMailedAsAttachmentAndLeavesTheQueue() throws Exception {
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadGmail(rec);
        // Gmail has its own queue file, apart from the Dropbox one.
        assertEquals(1, queued(app, "queue-file-gmail"));

        CloudTestSupport.runQueuedJob(app, Consts.JOB_ID_GMAIL_SERVICE, GmailService.class);

        File[] mails = server.sentMails();
        assertEquals(1, mails.length);
        MimeMessage mail = new MimeMessage(Session.getDefaultInstance(new Properties()), new FileInputStream(mails[0]));
        assertEquals("boss@example.com", mail.getAllRecipients()[0].toString());
        // The attachment is the message's second body part.
        BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
        assertEquals(rec.getName(), attachment.getFileName());
        File received = tmp.newFile();
        ((javax.mail.internet.MimeBodyPart) attachment).saveFile(received);
        assertArrayEquals(bytes(rec), bytes(received));
        assertEquals(0, queued(app, "queue-file-gmail"));
    }

    @Test
    public void failedSendStaysQueuedAndCountsARetry() throws Exception {
        // The server is stopped before queueing, so the send fails to connect.
        server.stop();
        File rec = record(app, "+4412345", "recorded audio".getBytes());
        new FileUtil(app).uploadGmail(rec);

        CloudTestSupport.runQueuedJob(app, Consts.JOB_ID_GMAIL_SERVICE, GmailService.class);

        assertEquals(1, queued(app, "queue-file-gmail"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // One failed send counts one retry.
        assertEquals(1, prefs.getInt(Preferences.GMAIL_SEND_COUNT, 0));
    }
}
