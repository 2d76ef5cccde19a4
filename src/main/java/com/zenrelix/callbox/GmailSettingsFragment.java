/*
 * Settings screen for automatic Gmail sending: the user enables it, picks and authorizes a Google
 * account, sets recipient, subject and body, and can send a test message. Ticking the enable box
 * checks the recipient, empties the on-disk queue, saves the flag, schedules the cloud job and
 * calls getResultsFromApi. That method opens the account picker, reports no network, or runs
 * MakeRequestTask to list labels as an access check. Picker and consent results come back through
 * onActivityResult, which repeats the check. setError is the common failure path: it unticks the
 * box without firing its listener, clears the saved flag, cancels the job when CloudStartJobUtil
 * asks for it, and disables the test button. Settings live in the MainAppData singleton, and the
 * three text fields are written back only in onDestroy.
 */
package com.zenrelix.callbox;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.Message;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

public class GmailSettingsFragment extends  Fragment implements IRecFragment, IPendingTask {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    final static int REQUEST_ACCOUNT_PICKER = 1000;
    final static int REQUEST_AUTHORIZATION = 1001;
    final static int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    final static int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Full mail scope for the single credential, which both the label check and the test send use.
     */
    private static final String[] SCOPES = { GmailScopes.MAIL_GOOGLE_COM };

    /**
     * Built in onCreateView with no account selected, so the first getResultsFromApi opens the
     * picker unless onActivityResult or testClicked has set a name first.
     */
    GoogleAccountCredential mCredential;

    /**
     * Views are bound in onCreateView; setError, setStatus and initControls dereference most of
     * them without null checks, so those methods must run only after the view exists.
     */
    CheckBox chkEnabled;
    CheckBox chkWifiOnly;
    EditText edSendTo;
    EditText edSubject;
    EditText edText;
    LinearLayout lnError;
    LinearLayout lnStatus;
    RelativeLayout rlProtected;
    Button btnTest;
    TextView   txtError;
    TextView   txtStatus;
    ProgressBar pb;
    ImageView iv;

    View root;

    // Used to show an authorization error if the authorization flow does not complete in time
    private Handler mHandlerPostInterstitial = new NotificationHandler(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.gmail_settings, null);

        RelativeLayout ll = (RelativeLayout)root.findViewById(R.id.ll_title);
        ll.setOnClickListener(backClicked);
        chkEnabled = (CheckBox)root.findViewById(R.id.gmail_check);
        chkWifiOnly = (CheckBox)root.findViewById(R.id.wifi_only_check);
        edSendTo = (EditText)root.findViewById(R.id.gmail_sendto);
        edSubject = (EditText)root.findViewById(R.id.gmail_subject);
        edText = (EditText)root.findViewById(R.id.gmail_text);
        lnError = (LinearLayout)root.findViewById(R.id.error);
        lnStatus = (LinearLayout)root.findViewById(R.id.status);
        btnTest = (Button)root.findViewById(R.id.test_gmail_button);

        rlProtected = (RelativeLayout)root.findViewById(R.id.protected_premium);

        // Premium users never see the overlay; for others, tapping it opens the upgrade screen.
        if(MainAppData.getInstance().isPremium()) {
            rlProtected.setVisibility(View.GONE);
        } else {
            rlProtected.setOnClickListener(protectedClicked);
        }

        txtError = (TextView)root.findViewById(R.id.error_message);
        txtStatus  = (TextView)root.findViewById(R.id.status_message);
        pb = (ProgressBar)root.findViewById(R.id.status_progress);
        iv = (ImageView)root.findViewById(R.id.status_image);
        // Must follow the findViewById calls above, because initControls can reach setError, which
        // touches chkEnabled, lnError, txtError and btnTest.
        initControls();

        // ExponentialBackOff makes the credential retry failed token requests with growing delays
        // instead of failing on the first attempt.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        return root;
    }


    @Override
    public boolean match(Fragment f) {
        // Matches by type only, so any two instances of this fragment count as the same screen.
        if(f instanceof  GmailSettingsFragment) {
            return true;
        }
        return false;
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A chosen account is saved to MainAppData and set on the credential, then the
                // access check runs again with it.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        MainAppData.getInstance().setAutoGmailAccountName(accountName);
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                // Cancelling the picker unticks the box with its listener attached, so the
                // unchecked branch also runs: it clears the saved account name and flag and
                // disables the test button.
                if(resultCode == Activity.RESULT_CANCELED) {
                    if(chkEnabled != null) {
                        chkEnabled.setChecked(false);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // On consent the label check runs again; any other result does nothing here.
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * Attempt to call the API, after verifying that an account was selected
     * and the device currently has online access. If no account is selected,
     * the user is asked to choose one.
     */
    private void getResultsFromApi() {
        // Order matters: account first, then network, then the request, so the task never runs
        // without an account or connection.
        if(mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (! isDeviceOnline()) {
            setError(R.string.not_online);
        } else {
            // Stored before the request because sendEmailTask and MakeRequestTask.onPostExecute
            // read the account from MainAppData, not from the credential.
            MainAppData.getInstance().setAutoGmailAccountName(mCredential.getSelectedAccountName());
            // Runs off the main thread; success ends in onPostExecute, while an exception cancels
            // the task and ends in onCancelled.
            new MakeRequestTask(mCredential).execute();
        }
    }

    private void chooseAccount() {
        // The picker's answer arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
        Intent mIntent  =  mCredential.newChooseAccountIntent();
        startActivityForResult(mIntent, REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline;
        // the Wi-Fi-only setting is not checked here.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, not just this screen.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    View.OnClickListener protectedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), UpgradeActivity.class);
            startActivity(i);
            // The whole back stack is cleared after opening the upgrade screen, so returning from
            // it does not land on this locked page.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    View.OnClickListener testClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                // The recipient is read from the field, not from the saved value; the task also
                // reads subject and body from their fields at send time.
                String sSendTo = edSendTo.getText().toString();
                if(isValidEmail(sSendTo)) {
                    // Uses the saved account name, so the test sends from whichever account the
                    // last access check stored.
                    mCredential.setSelectedAccountName(MainAppData.getInstance().getAutoGmailAccountName());
                    setStatus(false, R.string.sending_mail);
                    new sendEmailTask(mCredential).execute();

                } else {
                    // An invalid recipient goes through setError, so a rejected test also turns
                    // automatic sending off.
                    setError(R.string.gmail_test_not_sent);
                    edSendTo.setError(getResources().getString(R.string.invalid_email_short));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener serves both checkboxes and branches on the view id.
     */
    CheckBox.OnCheckedChangeListener m_checkboxlistener =  new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView.getId() == R.id.gmail_check) {
                if (!isChecked) {
                    // Turning off clears the saved account name as well as the flag, and cancels
                    // the job when CloudStartJobUtil asks for it.
                    MainAppData.getInstance().setAutoGmailAccountName("");
                    MainAppData.getInstance().setUseAutoGmail(false);
                    Activity context = getActivity();

                    if(CloudStartJobUtil.shouldCancelJob(context)) {
                        CloudStartJobUtil.cancelJob(context);
                    }

                    if(btnTest != null) {
                        btnTest.setEnabled(false);
                    }

                } else {
                    lnError.setVisibility(View.GONE);
                    String sSendTo = edSendTo.getText().toString();
                    // An empty recipient is accepted here, because a successful access check fills
                    // it with the account address; for example "" passes while "abc" fails.
                    if (!isValidEmail(sSendTo) && sSendTo.length() != 0) {
                        setError(R.string.invalid_email);
                        edSendTo.setError(getResources().getString(R.string.invalid_email_short));

                    } else {
                        // Any pending entries in the queue file are dropped before sending is
                        // turned on.
                        resetQueueFile();
                        // The flag is saved and the job scheduled before the access check
                        // finishes; if the check fails, setError undoes both.
                        MainAppData.getInstance().setUseAutoGmail(true);
                        Activity context = getActivity();

                        if(CloudStartJobUtil.shouldScheduleJob(context)) {
                            CloudStartJobUtil.scheduleJob(context);
                        }

                        getResultsFromApi();

                        if(btnTest != null) {
                            btnTest.setEnabled(true);
                        }
                    }
                }
            } else if(buttonView.getId() == R.id.wifi_only_check) {
                MainAppData.getInstance().setUseAutoGmailWifiOnly(isChecked);
            }
        }
    };

    private void initControls() {
        // Saved state is applied before the listeners are attached, so restoring a ticked box does
        // not reset the queue or start an access check.
        chkEnabled.setChecked(MainAppData.getInstance().getUseAutoGmail());
        chkWifiOnly.setChecked(MainAppData.getInstance().getUseAutoGmailWifiOnly());
        chkEnabled.setOnCheckedChangeListener(m_checkboxlistener);
        chkWifiOnly.setOnCheckedChangeListener(m_checkboxlistener);
        edSendTo.setText(MainAppData.getInstance().getAutoGmailSendTo());
        // An empty saved recipient is not flagged; a non-empty invalid one goes through setError,
        // which turns sending off.
        if(!isValidEmail(MainAppData.getInstance().getAutoGmailSendTo())) {
            if(MainAppData.getInstance().getAutoGmailSendTo().length() > 0) {

                setError(R.string.invalid_email);
                edSendTo.setError(getResources().getString(R.string.invalid_email_short));

            }
        }

        edSubject.setText(MainAppData.getInstance().getAutoGmailSubject());
        edText.setText(MainAppData.getInstance().getAutoGmailMessage());

        btnTest.setOnClickListener(testClicked);
        // Read after the check above, so a setError there also leaves the test button disabled.
        btnTest.setEnabled(chkEnabled.isChecked());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fields are persisted only here, so edits are not saved while the screen is open.
        MainAppData.getInstance().setAutoGmailSendTo(edSendTo.getText().toString());
        MainAppData.getInstance().setAutoGmailSubject(edSubject.getText().toString());
        MainAppData.getInstance().setAutoGmailMessage(edText.getText().toString());

        // Leaving with sending enabled but an invalid recipient turns sending off through setError
        // and also shows a toast.
        if(MainAppData.getInstance().getUseAutoGmail()) {
            if(!isValidEmail(edSendTo.getText().toString())) {
                setError(R.string.invalid_email);
                Toast.makeText(getActivity(),getResources().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPendingTaskStatus(int pendingid, int status, int progress) {

    }

    private void resetQueueFile() {
        QueueFile queue = null;
        try {
            // QueueFile opens or creates the file under the app's files directory, and clear
            // removes every entry.
            File file = new File(getActivity().getFilesDir(), "queue-file-gmail");
            queue = new QueueFile(file);
            queue.clear();
            queue.close();

        }
        catch (IOException e) {
            // Failures are only printed, so enabling goes ahead even when the queue could not be
            // cleared.
            e.printStackTrace();
        }
    }

    private void setError(int textid) {

        // The listener is detached around the untick so the unchecked branch does not run; unlike
        // a user untick, this keeps the saved account name.
        chkEnabled.setOnCheckedChangeListener(null);
        chkEnabled.setChecked(false);
        chkEnabled.setOnCheckedChangeListener(m_checkboxlistener);

        setStatus(true, textid);

        MainAppData.getInstance().setUseAutoGmail(false);
        // Uses the application object as context rather than getActivity(), which returns null
        // once the fragment is detached.
        CallRecorderApp context = CallRecorderApp.getInstance();
        if(CloudStartJobUtil.shouldCancelJob(context)) {
            CloudStartJobUtil.cancelJob(context);
        }

        if(btnTest != null) {
            btnTest.setEnabled(false);
        }
    }

    private void setStatus(boolean isError, int id) {

        // The error and status panels are exclusive: showing one hides the other.
        if(isError) {
            lnError.setVisibility(View.VISIBLE);
            lnStatus.setVisibility(View.GONE);
            txtError.setText(id);
        } else {

            lnError.setVisibility(View.GONE);
            lnStatus.setVisibility(View.VISIBLE);
            // Only the sending_mail status shows the spinner; every other status shows the image.
            if(id == R.string.sending_mail) {
                pb.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
            } else {
                pb.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            }
            txtStatus.setText(id);
        }
    }


    /**
     * Sends one test message built from the current field values; its constructor builds the Gmail
     * client on the UI thread, because getResources and getActivity need the attached fragment.
     */
    private   class sendEmailTask extends AsyncTask<Void, Void, Boolean> {
        private com.google.api.services.gmail.Gmail mService = null;
        private Exception mLastError = null;

        sendEmailTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from SendGmail.rootUrl, the same way as in MakeRequestTask.
            mService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .setRootUrl(SendGmail.rootUrl(getActivity()))
                    .build();
        }

        /**
         * Background task to call Gmail API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception becomes false, which onPostExecute shows as "not sent".
                return sendEmail();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean output) {
            // Never null, because doInBackground always returns true or false.
            if(output) {
                setStatus(false, R.string.gmail_test_sent);
            } else {
                // Uses setStatus, not setError, so a failed send leaves automatic sending enabled.
                setStatus(true, R.string.gmail_test_not_sent);
            }
        }

        private boolean sendEmail() {

            MimeMessage email;
            try {
                // The recipient, subject and body come from the fields; the sender is the saved
                // account name.
                email = SendGmail.createEmail(edSendTo.getText().toString(),MainAppData.getInstance().getAutoGmailAccountName(), edSubject.getText().toString(),
                        edText.getText().toString());

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if(email == null) {
                return false;
            }
            Message msg;
            try {
                msg =SendGmail.sendMessage(mService, MainAppData.getInstance().getAutoGmailAccountName(), email);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Success means only that the API returned a Message object.
            if(msg != null) {
                return true;
            }

            return false;
        }
    }


    /**
     * An asynchronous task that handles the Gmail API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, Boolean > {
        /**
         * Checks Gmail access for the selected account; the result is handled in onPostExecute, or
         * in onCancelled after an exception.
         */
        private Gmail mService = null;
        private Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .setRootUrl(SendGmail.rootUrl(getActivity()))
                    .build();
        }

        /**
         * Background task to call Gmail API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected Boolean  doInBackground(Void... params) {
            try {
                // Success means listing the labels did not throw; the names collected are never
                // used.
                testApi();
                return true;
            } catch (Exception e) {
                mLastError = e;
                e.printStackTrace();
                // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, which
                // handles mLastError there.
                cancel(true);
                return false;
            }
        }

        /**
         * Fetch the Gmail labels of the selected account to verify API access.
         * @throws IOException
         */
        private void testApi() throws IOException {
            // Get the labels in the user's account.
            String user = "me";
            List<String> labels = new ArrayList<String>();
            ListLabelsResponse listResponse =
                    mService.users().labels().list(user).execute();
            for (Label label : listResponse.getLabels()) {
                labels.add(label.getName());
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean  output) {
            Log.e("lala", "onPostExecute:res" + output);
            if (output) {
                // The listener is detached so ticking the box does not rerun the enable branch,
                // which would reset the queue and start another access check.
                chkEnabled.setOnCheckedChangeListener(null);
                chkEnabled.setChecked(true);
                chkEnabled.setOnCheckedChangeListener(m_checkboxlistener);
                // Replaces the recipient, in the field and in MainAppData, with the account
                // address, even if the user had typed another one.
                edSendTo.setText(MainAppData.getInstance().getAutoGmailAccountName());
                MainAppData.getInstance().setAutoGmailSendTo(MainAppData.getInstance().getAutoGmailAccountName());

                MainAppData.getInstance().setUseAutoGmail(true);
                Activity context = getActivity();
                if (CloudStartJobUtil.shouldScheduleJob(context)) {
                    CloudStartJobUtil.scheduleJob(context);
                }
                btnTest.requestFocus();
                setStatus(false, R.string.gmail_authorized);


            } else {
               setError(R.string.authorization_error);
            }
        }

        /**
         * Shows the authorization error; it is posted once the consent screen has been opened.
         */
        final Runnable setErrorDelayed = new Runnable() {
            @Override
            public void run() {
                setError(R.string.authorization_error);
            }
        };

        @Override
        protected void onCancelled() {
            // With no stored exception there is nothing to report.
            if (mLastError != null) {
                Log.e("lala", "onCancelled");
                try {
                    // This exception carries the consent intent; its result comes back as
                    // REQUEST_AUTHORIZATION, and on RESULT_OK the access check runs again.
                    if (mLastError instanceof UserRecoverableAuthIOException) {
                        Log.e("lala", "onCancelled, Starting Authorization");
                        startActivityForResult(
                                ((UserRecoverableAuthIOException) mLastError).getIntent(),
                                REQUEST_AUTHORIZATION);
                        // Posts the error for 1000 ms later through the fragment's handler;
                        // nothing in this file removes that callback.
                        mHandlerPostInterstitial.postDelayed(setErrorDelayed, 1000);
                    } else {
                        Log.e("lala", "onCancelled, Some other error");
                        setError(R.string.authorization_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public boolean isValidEmail(String target) {
        if (target == null) {
            return false;
        } else {
            return   Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
