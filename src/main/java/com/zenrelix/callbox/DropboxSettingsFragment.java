/*
 * Settings screen for the Dropbox link and its sync options. onCreateView binds views and
 * listeners; getValues loads state from default SharedPreferences and MainAppData into fields, and
 * initControls pushes those fields into the widgets. onResume repeats this after an OAuth round
 * trip: Link starts Dropbox OAuth and sets buttonClicked, so the next onResume stores the returned
 * token, makes Dropbox the provider and clears the SpRecord link. Checkbox changes go through
 * setValues, which writes preferences or the link flag and calls
 * CloudStartJobUtil.scheduleOrCancel. Link and Unlink both empty the upload queue file first.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.zenrelix.lib.util.SharedPreferencesCompat;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

public class DropboxSettingsFragment extends Fragment implements IPendingTask, IRecFragment {

    private static final int REQUEST_LINK_TO_DBX = 0;
    
    private View root = null;
    private Button btn_link = null;
    private Button btn_unlink = null;
    private Button btn_default_provider = null;

    LinearLayout llLinkHolder;
    CheckBox cb_leave_copy;
    CheckBox cb_auto_sync;
    CheckBox cb_fav_sync;
    CheckBox cb_wifi_only;

    TextView tvDefaultProviderDescription;

    /**
     * Cached link state; initControls enables or disables every control from it.
     */
    boolean islinked = false;
    boolean leaveCopy;
    boolean isautoenabled = false;
    /**
     * Marks that Link was tapped, so the next onResume treats the OAuth result as new. onResume
     * clears it before reading the token, so each result is processed once.
     */
    private boolean buttonClicked = false;
    /**
     * Holds Consts.DROPBOX_OPTION_FAVORITES or DROPBOX_OPTION_AUTO and defaults to AUTO.
     */
    int syncOption;
    int defaultCloudProvider;
    /**
     * Application context taken in onCreateView. getValues and setValues read preferences through
     * it, so neither may run before onCreateView.
     */
    Context context;


    FullAccount account;

    /**
     * Shared client from DropboxClientFactory, refreshed in onResume whenever a token is stored.
     */
    DbxClientV2 client;

    public static final String TAG = "DropboxSettingsFragment";



    /**
     * Rebuilds the client from any saved token and, if returning from OAuth, saves the new token.
     * getValues then reloads the fields, setValues(3, 0) persists islinked and schedules or
     * cancels the job to match, and initControls refreshes the widgets.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            String accessToken = MainAppData.getInstance().getDropboxAccessToken();
            // A null or empty token means nothing is linked, so no client is built.
            if (accessToken != null && accessToken.length() > 0) {
                DropboxClientFactory.init(accessToken);
                client = DropboxClientFactory.getClient();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (buttonClicked) {
            buttonClicked = false;
            String accessToken = Auth.getOAuth2Token();
            // A null or empty token means OAuth did not finish; nothing is stored and the screen
            // shows the previous state.
            if (accessToken != null && accessToken.length() > 0) {
                MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_DROPBOX);
                MainAppData.getInstance().setDropboxAccessToken(accessToken);
                MainAppData.getInstance().setDropboxLinked(true);

                // unlink the other provider
                MainAppData.getInstance().setSpRecordLinked(false);
                MainAppData.getInstance().setSpRecordUserToken("");
                MainAppData.getInstance().setSpRecordUserEmail("");
            }
        }

        getValues();
        setValues(3, 0);

        initControls();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving this screen asks InterstitialController to show with the app instance.
        InterstitialController.showInterstitial(CallRecorder.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Empties queue-file in the app's files directory, the queue DropboxService uploads from. It
     * needs the fragment to be attached, since it goes through getActivity().
     */
    private void resetQueueFile() {

        try {
            File queueFileLocation = new File(this.getActivity().getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(queueFileLocation);
            queue.clear();
            queue.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Inflates without a parent, then attaches listeners before getValues and initControls run.
     * Because of that order, any setChecked in initControls that changes a box fires
     * m_checkboxlistener and writes the value back through setValues.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be set before getValues, which reads preferences through it.
        context = getActivity().getApplicationContext();
        root = inflater.inflate(R.layout.dropbox_settings, null);

        RelativeLayout header = (RelativeLayout) root.findViewById(R.id.header_holder);
        header.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));

        RelativeLayout title = (RelativeLayout) root.findViewById(R.id.ll_title);
        title.setOnClickListener(backClicked);

        btn_link = (Button) root.findViewById(R.id.btn_link);
        btn_link.setOnClickListener(mButtonClicked);

        tvDefaultProviderDescription = (TextView) root.findViewById(R.id.txt_default_provider);

        btn_unlink = (Button) root.findViewById(R.id.btn_unlink);
        btn_unlink.setOnClickListener(mButtonClicked);

        btn_default_provider = (Button) root.findViewById(R.id.btn_default_provider);
        btn_default_provider.setOnClickListener(mButtonClicked);

        cb_leave_copy = (CheckBox) root.findViewById(R.id.dropbox_copy_check);
        cb_leave_copy.setOnCheckedChangeListener(m_checkboxlistener);

        cb_auto_sync = (CheckBox) root.findViewById(R.id.auto_sync_check);
        cb_auto_sync.setOnCheckedChangeListener(m_checkboxlistener);

        cb_fav_sync = (CheckBox) root.findViewById(R.id.dropbox_sync_favorites);
        cb_fav_sync.setOnCheckedChangeListener(m_checkboxlistener);

        cb_wifi_only = (CheckBox) root.findViewById(R.id.wifi_only_check_dropbox);
        cb_wifi_only.setOnCheckedChangeListener(m_checkboxlistener);

        llLinkHolder = (LinearLayout)root.findViewById(R.id.btn_link_holder);

        getValues();
        initControls();
        return root;
    }

    // listener for all checkbox
    CheckBox.OnCheckedChangeListener m_checkboxlistener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Leave-copy and auto-sync read the box state inside setValues, Wi-Fi-only writes
            // MainAppData directly, and favourites maps checked to DROPBOX_OPTION_FAVORITES and
            // unchecked to DROPBOX_OPTION_AUTO.
            if (buttonView.getId() == R.id.dropbox_copy_check) {
                setValues(1, 0);

            } else if (buttonView.getId() == R.id.auto_sync_check) {
                setValues(5, 0);

            }  else if (buttonView.getId() == R.id.wifi_only_check_dropbox) {
                MainAppData.getInstance().setWifiOnlyDropbox(isChecked);

            } else if (buttonView.getId() == R.id.dropbox_sync_favorites) {

                if (cb_fav_sync.isChecked()) {
                    setValues(2, Consts.DROPBOX_OPTION_FAVORITES);
                } else {
                    setValues(2, Consts.DROPBOX_OPTION_AUTO);
                }
            }
        }
    };


    // OnClickListener for the link, unlink and default provider buttons
    View.OnClickListener mButtonClicked = new View.OnClickListener() {
        // Link clears the queue and starts OAuth; the token is read in onResume. An
        // IllegalStateException from starting OAuth is swallowed, and buttonClicked is still set.
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_link) {
                try {
                    resetQueueFile();
                    Auth.startOAuth2Authentication(CallRecorderApp.getInstance(), "YOUR_DROPBOX_APP_KEY");
                } catch(IllegalStateException ie) {
                    // we caught an exception here, not good
                }
                buttonClicked = true;

            } else if (id == R.id.btn_unlink) {
                // Unlink empties the queue and the stored token, then setValues(3, 0) saves
                // islinked as false and passes false to scheduleOrCancel. getValues and
                // initControls then redraw the screen from the new state.
                resetQueueFile();
                MainAppData.getInstance().setDropboxAccessToken("");
                islinked = false;
                setValues(3, 0);
                getValues();
                initControls();

            } else if (id == R.id.btn_default_provider) {
                // Toggles the default between CLOUD_PROVIDER_DROPBOX and CLOUD_PROVIDER_GDRIVE and
                // updates the label and button to match. Either way, the SpRecord link fields are
                // cleared below.
                int defaultProvider = MainAppData.getInstance().getCloudProvider();
                if (defaultProvider == Consts.CLOUD_PROVIDER_DROPBOX) {
                    updateDefaultProvideInfo(false);
                    MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_GDRIVE);
                } else {
                    MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_DROPBOX);
                    updateDefaultProvideInfo(true);
                }

                // reset syncrecord provider
                MainAppData.getInstance().setSpRecordLinked(false);
                MainAppData.getInstance().setSpRecordUserToken("");
                MainAppData.getInstance().setSpRecordUserEmail("");

            }
        }
    };


    View.OnClickListener backClicked = new View.OnClickListener() {
        public void onClick(View v) {

            // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack, not just this
            // fragment.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    };

    /**
     * true shows default_desc_dropbox with a green default_cloud_provider button; false shows
     * default_desc_not_dropbox with a gray set_default_provider button.
     */
    private void updateDefaultProvideInfo(boolean isDefault) {
        if (isDefault) {
            tvDefaultProviderDescription.setText(R.string.default_desc_dropbox);
            btn_default_provider.setBackgroundResource(R.drawable.ripple_button_green);
            btn_default_provider.setText(R.string.default_cloud_provider);
        } else {
            tvDefaultProviderDescription.setText(R.string.default_desc_not_dropbox);
            btn_default_provider.setBackgroundResource(R.drawable.ripple_button_gray);
            btn_default_provider.setText(R.string.set_default_provider);
        }
    }

    /**
     * Every option and the default-provider button are enabled only while linked, and Link only
     * while unlinked. The link holder and the Unlink button swap visibility, and the
     * default-provider look follows MainAppData's current provider.
     */
    private void initControls() {

        cb_auto_sync.setChecked(isautoenabled);
        cb_auto_sync.setEnabled(islinked);

        cb_wifi_only.setChecked(MainAppData.getInstance().getWifiOnlyDropbox());
        cb_wifi_only.setEnabled(islinked);

        cb_leave_copy.setEnabled(islinked);
        cb_leave_copy.setChecked(leaveCopy);

        cb_fav_sync.setEnabled(islinked);
        if (syncOption == Consts.DROPBOX_OPTION_FAVORITES)
            cb_fav_sync.setChecked(true);
        else
            cb_fav_sync.setChecked(false);

        btn_link.setEnabled(!islinked);
        btn_unlink.setEnabled(islinked);
        btn_default_provider.setEnabled(islinked);

        if (islinked) {
            llLinkHolder.setVisibility(View.GONE);
            btn_unlink.setVisibility(View.VISIBLE);
        } else {
            llLinkHolder.setVisibility(View.VISIBLE);
            btn_unlink.setVisibility(View.GONE);
        }

        if (MainAppData.getInstance().getCloudProvider() == Consts.CLOUD_PROVIDER_DROPBOX) {
            updateDefaultProvideInfo(true);
        } else {
            updateDefaultProvideInfo(false);
        }

    }

    /**
     * Link state and provider come from MainAppData. Auto-sync and leave-copy default to false,
     * and the sync option defaults to DROPBOX_OPTION_AUTO.
     */
    private void getValues() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        islinked = MainAppData.getInstance().getDropboxLinked();
        isautoenabled = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        leaveCopy = prefs.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
        syncOption = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", Consts.DROPBOX_OPTION_AUTO);
        defaultCloudProvider = MainAppData.getInstance().getCloudProvider();

    }


    // what: 1 = leave copy, 2 = sync option, 3 = link state, 5 = auto sync
    private void setValues(int what, int option) {

        // Codes 1 and 5 read their checkbox at call time, 2 stores the option argument, and 3
        // persists islinked. Codes 3 and 5 also pass the new state to scheduleOrCancel, and any
        // other code writes nothing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (what == 1) {
            editor.putBoolean("PREF_DROPBOX_LEAVE_COPY", cb_leave_copy.isChecked());
            SharedPreferencesCompat.apply(editor);
        } else if (what == 2) {
            editor.putInt("PREF_DROPBOX_OPTION_TYPE", option);
            SharedPreferencesCompat.apply(editor);

        } else if (what == 3) {
            MainAppData.getInstance().setDropboxLinked(islinked);
            CloudStartJobUtil.scheduleOrCancel(context, islinked);

        } else if (what == 5) {
            boolean isChecked = cb_auto_sync.isChecked();

            editor.putBoolean("PREF_DROPBOX_AUTO_SYNC", isChecked);
            SharedPreferencesCompat.apply(editor);
            CloudStartJobUtil.scheduleOrCancel(context, isChecked);
        }
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void onPendingTaskStatus(int status, int taskid, int selectedid) {

    }

    /**
     * Matches by type, so any instance of this fragment counts.
     */
    @Override
    public boolean match(Fragment fragment) {

        return fragment instanceof DropboxSettingsFragment;
    }
}
