package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.zenrelix.lib.util.SharedPreferencesCompat;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

/**
 * Settings screen for linking Google Drive and for its sync options. Linking connects a
 * GoogleApiClient with the Drive API; when Google Play services needs the user (account choice,
 * consent) it is resolved with request 1666, which CallRecorder hands back to this fragment.
 */
public class GoogleDriveSettingsFragment extends Fragment implements IPendingTask, IRecFragment,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static final int REQUEST_CODE_RESOLUTION = 1666;
    public static final String TAG = "GoogleDriveSettings";

    private View root = null;
    private Button btn_link = null;
    private Button btn_unlink = null;
    CheckBox cb_auto_sync;
    CheckBox cb_fav_sync;
    CheckBox cb_wifi_only;
    TextView tvDefaultProviderDescription;

    boolean islinked = false;
    boolean isautoenabled = false;
    int syncOption;
    Context context;

    private GoogleApiClient googleApiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        root = inflater.inflate(R.layout.gdrive_settings, null);

        RelativeLayout header = (RelativeLayout) root.findViewById(R.id.header_holder);
        header.setBackgroundColor(getResources().getColor(R.color.left_drawer_red));

        RelativeLayout title = (RelativeLayout) root.findViewById(R.id.ll_title);
        title.setOnClickListener(backClicked);

        btn_link = (Button) root.findViewById(R.id.btn_link);
        btn_link.setOnClickListener(mButtonClicked);
        btn_unlink = (Button) root.findViewById(R.id.btn_unlink);
        btn_unlink.setOnClickListener(mButtonClicked);
        tvDefaultProviderDescription = (TextView) root.findViewById(R.id.txt_default_provider);

        cb_auto_sync = (CheckBox) root.findViewById(R.id.auto_sync_check);
        cb_fav_sync = (CheckBox) root.findViewById(R.id.gdrive_sync_favorites);
        cb_wifi_only = (CheckBox) root.findViewById(R.id.wifi_only_check_gdrive);

        getValues();
        initControls();

        // Listeners are attached after the stored state is shown, so showing it writes nothing.
        cb_auto_sync.setOnCheckedChangeListener(m_checkboxlistener);
        cb_fav_sync.setOnCheckedChangeListener(m_checkboxlistener);
        cb_wifi_only.setOnCheckedChangeListener(m_checkboxlistener);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        InterstitialController.showInterstitial(CallRecorder.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user settled what Play services asked for; connecting again finishes the link.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK && googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Drive connected, linking");
        MainAppData.getInstance().setCloudProvider(Consts.CLOUD_PROVIDER_GDRIVE);
        // unlink the other provider
        MainAppData.getInstance().setSpRecordLinked(false);
        MainAppData.getInstance().setSpRecordUserToken("");
        MainAppData.getInstance().setSpRecordUserEmail("");
        islinked = true;
        setValues(3, 0);
        if (root != null) {
            getValues();
            initControls();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG, "Drive connection failed: " + result);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, REQUEST_CODE_RESOLUTION);
            } catch (Exception e) {
                Log.e(TAG, "resolution failed", e);
            }
        } else {
            Toast.makeText(activity, R.string.gdrive_not_linked, Toast.LENGTH_LONG).show();
        }
    }

    View.OnClickListener mButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_link) {
                // Uploads queued for an earlier account are dropped before linking.
                resetQueueFile();
                if (googleApiClient == null) {
                    googleApiClient = new GoogleApiClient.Builder(CallRecorderApp.getInstance())
                            .addApi(Drive.API)
                            .addScope(Drive.SCOPE_FILE)
                            .addConnectionCallbacks(GoogleDriveSettingsFragment.this)
                            .addOnConnectionFailedListener(GoogleDriveSettingsFragment.this)
                            .build();
                }
                googleApiClient.connect();
            } else if (id == R.id.btn_unlink) {
                // Unlinking drops the queue and the folder ids found in the old account.
                resetQueueFile();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove("PREF_CALL_X_FOLDER_DRIVE_ID");
                editor.remove("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID");
                editor.remove("PREF_FAVORITES_FOLDER_DRIVE_ID");
                SharedPreferencesCompat.apply(editor);
                if (googleApiClient != null) {
                    googleApiClient.disconnect();
                }
                islinked = false;
                setValues(3, 0);
                getValues();
                initControls();
            }
        }
    };

    View.OnClickListener backClicked = new View.OnClickListener() {
        public void onClick(View v) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    CheckBox.OnCheckedChangeListener m_checkboxlistener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.auto_sync_check) {
                setValues(5, 0);
            } else if (buttonView.getId() == R.id.wifi_only_check_gdrive) {
                MainAppData.getInstance().setWifiOnlyGdrive(isChecked);
            } else if (buttonView.getId() == R.id.gdrive_sync_favorites) {
                setValues(2, isChecked ? Consts.GDRIVE_OPTION_FAVORITES : Consts.GDRIVE_OPTION_AUTO);
            }
        }
    };

    private void resetQueueFile() {
        try {
            QueueFile queue = new QueueFile(new File(context.getFilesDir(), "queue-file-gdrive"));
            queue.clear();
            queue.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initControls() {
        cb_auto_sync.setChecked(isautoenabled);
        cb_auto_sync.setEnabled(islinked);
        cb_wifi_only.setChecked(MainAppData.getInstance().getWifiOnlyGdrive());
        cb_wifi_only.setEnabled(islinked);
        cb_fav_sync.setChecked(syncOption == Consts.GDRIVE_OPTION_FAVORITES);
        cb_fav_sync.setEnabled(islinked);

        btn_link.setEnabled(!islinked);
        btn_unlink.setEnabled(islinked);
        btn_link.setVisibility(islinked ? View.GONE : View.VISIBLE);
        btn_unlink.setVisibility(islinked ? View.VISIBLE : View.GONE);

        if (MainAppData.getInstance().getCloudProvider() == Consts.CLOUD_PROVIDER_GDRIVE) {
            tvDefaultProviderDescription.setText(R.string.default_desc_gdrive);
        } else {
            tvDefaultProviderDescription.setText(R.string.default_desc_not_gdrive);
        }
    }

    private void getValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        islinked = MainAppData.getInstance().getGdriveLinked();
        isautoenabled = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        syncOption = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", Consts.GDRIVE_OPTION_AUTO);
    }

    // what: 2 = sync option, 3 = link state, 5 = auto sync
    private void setValues(int what, int option) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (what == 2) {
            editor.putInt("PREF_GDRIVE_OPTION_TYPE", option);
            SharedPreferencesCompat.apply(editor);
        } else if (what == 3) {
            MainAppData.getInstance().setGdriveLinked(islinked);
            CloudStartJobUtil.scheduleOrCancel(context, islinked);
        } else if (what == 5) {
            boolean isChecked = cb_auto_sync.isChecked();
            editor.putBoolean("PREF_GDRIVE_AUTO_SYNC", isChecked);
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

    @Override
    public boolean match(Fragment fragment) {
        return fragment instanceof GoogleDriveSettingsFragment;
    }
}
