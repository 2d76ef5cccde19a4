/*
 * Builds the view shown after a call and wires actions on the recording just made. getRootView
 * picks one of three layouts: a placeholder when constructed as dummy, a checkbox that turns
 * recording on while recording is disabled, or a menu whose play, delete, favorite, share and note
 * buttons act on the recording. The menu branch copies the RecFileData fields into instance fields
 * that the click listeners read later, so the listeners depend on that branch having run. Each
 * listener first finds the host Activity via getActivity and, except for the note action, finishes
 * it after acting.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.android.ui.views.custom.CalldoradoCustomView;

import java.io.File;
import java.sql.Date;

public class AftercallCustomView extends CalldoradoCustomView {

    private static final String TAG = AftercallCustomView.class.getName();
    ImageButton m_delete = null;
    LinearLayout m_play = null;
    LinearLayout callDetailsLayout;
    ImageButton m_favorites = null;
    ImageButton m_share = null;
    ImageButton m_newnote = null;
    private CheckBox m_recEnabled;
    private Context context;
    /**
     * Both storage folders are read once, when the view is created, so delete, favorites, note and
     * share keep using these paths even if the configured locations change; play instead reads the
     * default location at click time.
     */
    private String m_Folder = MainAppData.getInstance().getDefaultStorageLocation();
    private String m_destfolder = MainAppData.getInstance().getFavoritesStorageLocation();
    RecFileData recFileData;
    private RelativeLayout root;
    private Activity mActivity = null;
    private String name, m_phone, duration, intduration, type, timestamp, date, format;
    private String Filename;
    private int size;
    /**
     * When true, getRootView inflates only the placeholder layout and attaches no listeners.
     */
    private boolean mDummy = false;

    public AftercallCustomView(Context context, RecFileData rec_file_data, boolean dummy) {
        super(context);
        this.context = context;
        recFileData = rec_file_data;
        mDummy = dummy;
    }

    /**
     * Walks the ContextWrapper chain from the view's context down through base contexts until it
     * meets an Activity, and caches the first one found so later calls skip the walk. Returns null
     * if the chain ends without an Activity, and every click listener then does nothing.
     */
    public Activity getActivity(View v) {
        if (mActivity != null) {
            return mActivity;
        }
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                mActivity = (Activity) context;
                return mActivity;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public View getRootView() {

        Log.d(TAG, "getRootView()");

        try {
            if (mDummy) {
                root = (RelativeLayout) inflate(context, R.layout.dummy_new, getRelativeViewGroup());
                return root;
            } else if (!MainAppData.getInstance().isRecordingEnabled()) {

                root = (RelativeLayout)inflate(context, R.layout.cd_enable_recording, getRelativeViewGroup());

                m_recEnabled = (CheckBox)root.findViewById(R.id.recording_check);
                // The checkbox writes the recording setting directly on every toggle; the action
                // menu appears only the next time getRootView runs with recording enabled.
                m_recEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MainAppData.getInstance().setRecording(isChecked);

                    }
                });
                return root;
            }
            root = (RelativeLayout) inflate(context, R.layout.after_call_menu_calldorado, getRelativeViewGroup());

            m_phone = recFileData.Phone;
            Filename = recFileData.filename;
            duration = "" + recFileData.duration;
            intduration = recFileData.duration;
            type = recFileData.type;
            format = recFileData.format;
            size = recFileData.size;
            timestamp = recFileData.timestamp;

            // timestamp must be epoch milliseconds written as decimal digits; a non-numeric value
            // throws NumberFormatException, which the catch below swallows, so the menu is
            // returned with no listeners attached.
            date = new java.sql.Date(Long.parseLong(timestamp)).toLocaleString();

            m_delete = (ImageButton) root.findViewById(R.id.btn_delete);
            m_play = (LinearLayout) root.findViewById(R.id.btn_play);
            m_favorites = (ImageButton) root.findViewById(R.id.btn_favorites);
            m_share = (ImageButton) root.findViewById(R.id.btn_share);
            m_newnote = (ImageButton) root.findViewById(R.id.btn_new_note);
            callDetailsLayout = (LinearLayout) root.findViewById(R.id.calldetails_aftetcall);

            // Listeners are attached only after every field they read has been set.
            m_play.setOnClickListener(PlayAction);
            m_delete.setOnClickListener(DeleteAction);
            m_favorites.setOnClickListener(FavoritesAction);
            m_share.setOnClickListener(ShareAction);
            m_newnote.setOnClickListener(NewNoteAction);

        } catch (Exception e) {
            // Failures are only printed; root is returned as is, which is the layout inflated
            // before the failure, or the value left by an earlier call if inflation itself failed.
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public void executeOnPause() {
        Log.d(TAG, "excuteOnPause()");
    }

    @Override
    public void executeOnResume() {
        Log.d(TAG, "excuteOnResume()");
    }

    @Override
    public void executeOnStop() {
        Log.d(TAG, "excuteOnStop()");
    }

    @Override
    public void executeOnDestroy() {

    }

    /**
     * Opens the recording in the app's player by passing file and caller details in a Bundle to
     * the home activity, or through PIN entry first, then closes the after-call screen.
     */
    OnClickListener PlayAction = new OnClickListener() {
        @Override
        public void onClick(View v) {

            final Activity activity = getActivity((View)root.getParent());
            if (activity == null) {
                return;
            }

            // Refreshes the record with contact data; a non-empty contact name replaces the number
            // in m_phone, and since m_phone is a field, a later share also shows the name.
            recFileData = CallDataManager.getInstance().getAdditionalContactData(recFileData);
            if (recFileData.name != null && recFileData.name.length() > 0) {
                name = recFileData.name;
            }
            if (name != null && name.length() > 0) {
                m_phone = name;
            }

            Bundle b = new Bundle();
            // This local record shadows the field and carries only m_phone, which may now hold the
            // contact name; its lookup result supplies the user name and id put in the bundle.
            RecFileData recFileData = new RecFileData();

            recFileData.Phone = m_phone;

            recFileData = CallDataManager.getInstance().getAdditionalContactData(recFileData);

            // The path is built from the current default storage location, not from m_Folder.
            String fullpathAll = MainAppData.getInstance().getDefaultStorageLocation() + "/" + Filename;
            b.putBoolean("runinstantplayer", true);
            b.putString("fullpath", fullpathAll);
            b.putString("filename", Filename);
            b.putString("phone", m_phone);
            b.putString("user", recFileData.name);
            b.putString("userid", recFileData.user_id);
            b.putString("duration", duration);
            b.putString("ct", type);
            b.putInt("size", size);
            b.putString("format", format);
            // PinLockManager decides from the activity whether a PIN prompt is required; in both
            // branches the same full bundle is forwarded.
            if (PinLockManager.showPinDialog(activity)) {
                Intent intent = new Intent(activity, PinEntryDialog.class);
                intent.putExtras(b);
                activity.startActivity(intent);
            } else {
                StartActivity.startHomeActivity(activity, b);
            }
            // Runs in both branches, closing the after-call screen right after the next activity
            // is started.
            activity.finish();
        }

    };

    OnClickListener DeleteAction = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity((View)root.getParent());
            if (activity == null) {
                return;
            }

            // The result of the deletion is not checked; the screen closes either way.
            File f = new File(m_Folder + "/" + Filename);
            FileUtil fs = new FileUtil(activity);
            fs.deleteFile(f);

            activity.finish();
        }
    };

    OnClickListener FavoritesAction = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity((View)root.getParent());
            if (activity == null) {
                return;
            }

            // The file keeps its name and moves from the default folder to the favorites folder.
            File fsource = new File(m_Folder + "/" + Filename);
            File fdest = new File(m_destfolder + "/" + Filename);

            // The record and the remote copy are moved only if the local move succeeded.
            if (!fsource.renameTo(fdest)) {
                activity.finish();
                return;
            }

            // fsource still names the old path after renameTo, because a File holds only a path,
            // so both old and new absolute paths can be passed for the record update.
            CallDataManager.getInstance().fileMoved(fsource.getAbsolutePath(),
                    fdest.getAbsolutePath(), false, null);

            FileUtil fs = new FileUtil(activity);
            fs.moveDropboxFile(fsource, fdest, 0, false);

            activity.finish();
        }
    };

    OnClickListener NewNoteAction = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity((View)root.getParent());
            if (activity == null) {
                return;
            }

            // Opens the note editor with the recording's absolute path, bare file name and folder;
            // unlike the other actions it requests a result with code 0 and leaves the activity
            // open.
            Intent intent = new Intent();
            intent.setClass(activity, NewNoteActivity.class);
            File f;
            f = new File (m_Folder + "/" + Filename);
            intent.putExtra("file", f.getAbsolutePath());
            intent.putExtra("name", Filename);
            intent.putExtra("folder", m_Folder);

            activity.startActivityForResult(intent, 0);
        }
    };

    OnClickListener ShareAction = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Activity activity = getActivity((View)root.getParent());
            if (activity == null) {
                return;
            }

            final File file = new File(m_Folder + "/" + Filename);

            // The message body is HTML: caller (number or contact name), call date and the share
            // signature, separated by line breaks.
            Intent intent = ShareCompat.IntentBuilder.from(activity)
                    .setHtmlText(m_phone +
                            "<br>" +
                            date +
                            "<br><br>" +
                            activity.getString(R.string.share_signature))
                    .setSubject(activity.getString(R.string.share_email_subject))
                    .getIntent();

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the type after building replaces the builder's text type, so the intent
            // targets audio handlers.
            intent.setType("audio/*");

            Uri fileuri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ContentUriProvider.getUriForFile(activity, Consts.FILE_PROVIDER_AUTHORITY, file) : Uri.parse("file://" + file.getAbsolutePath());
            intent.putExtra(Intent.EXTRA_STREAM, fileuri);

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // When no activity handles the intent directly, a chooser is started instead, with
                // NEW_TASK added.
                Intent in = Intent.createChooser(intent, activity.getString(R.string.btn_share));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(in);
            }
            activity.finish();
        }
    };
}
