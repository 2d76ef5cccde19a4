package com.zenrelix.callbox;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import loopback.GmailServer;
import loopback.SpRecordServer;

import static com.zenrelix.callbox.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud settings screens, each opened from the main screen's drawer, link and unlink. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class CloudSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private ActivityController<CallRecorder> main;

    @Before
    public void setUp() {
        CloudTestSupport.resetServices();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // Terms accepted and first run over, so the main screen opens directly without the terms
        // screen.
        MainAppData.getInstance().setTermsAccepted(true);
        MainAppData.getInstance().setFirstTime(false);
    }

    @After
    public void tearDown() {
        // AuthActivity.result is static; clearing it keeps one test's token from linking Dropbox
        // in the next.
        AuthActivity.result = null;
    }

    /** Opens the main screen and taps a drawer entry; returns the settings screen's view. */
    private View open(int drawerButton) {
        main = Robolectric.buildActivity(CallRecorder.class).setup();
        // Drained after setup and after the tap so the drawer's fragment transaction has run
        // before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(drawerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.main_holder).getView();
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void dropboxLinksWithTheSignInTokenAndUnlinks() {
        View screen = open(R.id.button_dropbox);
        screen.findViewById(R.id.btn_link).performClick();
        // Tapping link leaves the app for Dropbox sign-in.
        assertEquals(AuthActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Sign-in cannot finish here; the try begins with the token Dropbox's sign-in stores.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "42");
        // The linked state shows up only after a resume, so this pause and resume plays the return
        // from sign-in.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MainAppData.getInstance().getDropboxLinked());
        assertEquals("token-1", MainAppData.getInstance().getDropboxAccessToken());
        assertEquals(Consts.CLOUD_PROVIDER_DROPBOX, MainAppData.getInstance().getCloudProvider());
        // Turning auto-sync on schedules the cloud job; unlinking must cancel it.
        screen.findViewById(R.id.auto_sync_check).performClick();
        assertNotNull(jobs().getPendingJob(Consts.JOB_ID_CLOUD_START_SERVICE));

        screen.findViewById(R.id.btn_unlink).performClick();
        assertFalse(MainAppData.getInstance().getDropboxLinked());
        // Unlinking clears the token to an empty string, not null.
        assertEquals("", MainAppData.getInstance().getDropboxAccessToken());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_link_holder).getVisibility());
        assertNull(jobs().getPendingJob(Consts.JOB_ID_CLOUD_START_SERVICE));
    }

    @Test
    public void gmailAuthorizesThePickedAccountSendsATestMailAndTurnsOff() throws Exception {
        final GmailServer server = new GmailServer(tmp.newFolder("gmail"));
        // Points the app's Gmail calls at the local loopback server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_GMAIL_SERVER", server.rootUrl()).commit();
        // One Google account on the device, the one the picker returns.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        View screen = open(R.id.button_gmail);
        // The premium gate stays over the screen; the try begins behind it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.protected_premium).getVisibility());

        screen.findViewById(R.id.gmail_check).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Google Play services' account picker answers with the chosen account.
        shadowOf(main.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        final TextView status = (TextView) screen.findViewById(R.id.status_message);
        // The status text changes only after a wait, so the test polls it rather than checking at
        // once.
        waitFor(() -> app.getString(R.string.gmail_authorized).equals(status.getText().toString()));
        assertTrue(MainAppData.getInstance().getUseAutoGmail());
        assertEquals("me@example.com", MainAppData.getInstance().getAutoGmailSendTo());

        screen.findViewById(R.id.test_gmail_button).performClick();
        waitFor(() -> app.getString(R.string.gmail_test_sent).equals(status.getText().toString()));
        // The loopback server stores each sent mail; the first one must be addressed to the picked
        // account.
        MimeMessage mail = new MimeMessage(Session.getDefaultInstance(new Properties()),
                new FileInputStream(server.sentMails()[0]));
        assertEquals("me@example.com", mail.getAllRecipients()[0].toString());

        // Unchecking turns auto-Gmail off and clears the account name to an empty string.
        screen.findViewById(R.id.gmail_check).performClick();
        assertFalse(MainAppData.getInstance().getUseAutoGmail());
        assertEquals("", MainAppData.getInstance().getAutoGmailAccountName());
        server.stop();
    }

    @Test
    public void googleDriveLinksOnceConnectedAndUnlinks() {
        View screen = open(R.id.button_googledrive);
        screen.findViewById(R.id.btn_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Play services is missing here, so the connection fails", MainAppData.getInstance().getGdriveLinked());

        // What Google Play services calls once the Drive connection is made.
        ((GoogleDriveSettingsFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("GoogleDriveSettingsFragment")).onConnected(null);
        // onConnected alone marks Drive linked and makes it the cloud provider.
        assertTrue(MainAppData.getInstance().getGdriveLinked());
        assertEquals(Consts.CLOUD_PROVIDER_GDRIVE, MainAppData.getInstance().getCloudProvider());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_unlink).getVisibility());

        screen.findViewById(R.id.btn_unlink).performClick();
        assertFalse(MainAppData.getInstance().getGdriveLinked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_link).getVisibility());
    }

    @Test
    public void spRecordLinksByEmailUnlinksAndLinksByToken() throws Exception {
        SpRecordServer server = new SpRecordServer(tmp.newFolder("sprecord"));
        server.addAccount("me@example.com", "tok-42");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SPRECORD_SERVER", server.url()).commit();
        View screen = open(R.id.button_sprecord);
        // The one field takes an email or a token; both must link to the same account token.
        EditText emailOrToken = (EditText) screen.findViewById(R.id.email_or_token);

        emailOrToken.setText("me@example.com");
        screen.findViewById(R.id.btn_link).performClick();
        waitFor(() -> MainAppData.getInstance().getSpRecordLinked());
        assertEquals("tok-42", MainAppData.getInstance().getSpRecordUserToken());
        assertEquals("me@example.com", MainAppData.getInstance().getSpRecordUserEmail());
        assertEquals(Consts.CLOUD_PROVIDER_SPRECORD, MainAppData.getInstance().getCloudProvider());

        screen.findViewById(R.id.btn_unlink).performClick();
        assertFalse(MainAppData.getInstance().getSpRecordLinked());
        assertEquals("", MainAppData.getInstance().getSpRecordUserToken());

        // Linking again, this time by the token itself.
        emailOrToken.setText("tok-42");
        screen.findViewById(R.id.btn_link).performClick();
        waitFor(() -> MainAppData.getInstance().getSpRecordLinked());
        assertEquals("tok-42", MainAppData.getInstance().getSpRecordUserToken());
        server.stop();
    }

    @Test
    public void spRecordUnknownEmailShowsTheActivationErrorAndStaysUnlinked() throws Exception {
        SpRecordServer server = new SpRecordServer(tmp.newFolder("sprecord"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SPRECORD_SERVER", server.url()).commit();
        View screen = open(R.id.button_sprecord);
        ((EditText) screen.findViewById(R.id.email_or_token)).setText("nobody@example.com");
        screen.findViewById(R.id.btn_link).performClick();

        final android.support.design.widget.TextInputLayout wrapper =
                (android.support.design.widget.TextInputLayout) screen.findViewById(R.id.email_or_token_wrapper);
        // The error appears only after a wait, once the server rejects the email.
        waitFor(() -> wrapper.getError() != null);
        assertEquals(app.getString(R.string.sprecord_activate_error), wrapper.getError().toString());
        assertFalse(MainAppData.getInstance().getSpRecordLinked());
        server.stop();
    }
}
