/*
 * Fragment for a set of recordings picked by long-press, acting on each entry of the
 * MultiSelectList list chosen by the "index" argument: it deletes them, uploads them to the cloud,
 * moves them to their destination folder, shares them, or opens the note editor for one file.
 * newInstance packs the arguments into a Bundle; onCreateView reads the index, and
 * onActivityCreated reads the rest, configures FileUtil and attaches the click listeners, so no
 * button acts before that has run. The delete, cloud and favourites actions report back to the
 * host activity through OnCompleteListener with a change type, the position and the list index.
 * updateSelectedCount switches the label between one file's name and a count, and disables the
 * note button when more than one file is selected.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;

/**
 * Fragment for batch operations on multiselected files
 *
 */
public class LongpressMenuFragment extends Fragment {
    public static final String TAG = "LongpressMenuFragment";

    /**
     * Each button stays null until onCreateView finds it in the inflated layout.
     */
    ImageButton m_delete = null;
    ImageButton m_cloud = null;
    ImageButton m_favorites = null;
    ImageButton m_share = null;
    ImageButton m_newnote = null;

    TextView selectInfo;
    TextView txtEdit;
    private RecFileData m_rfd;
    private String m_fullPath;
    private String Filename;
    private String m_Folder;
    private String m_destfolder;
    private String m_phone;
    private String m_calldate;
    /**
     * Picks which MultiSelectList list every action walks; it is read from the arguments in both
     * onCreateView and onActivityCreated.
     */
    int m_index = 0;
    private int m_position = 0;
    /**
     * Points to this fragment once onActivityCreated runs; ShareAction uses it to reach the
     * activity.
     */
    LongpressMenuFragment f;
    /**
     * Created in onCreateView and configured in onActivityCreated; every file operation goes
     * through it.
     */
    FileUtil fu;

    private OnCompleteListener mListener;

    /**
     * The host activity must implement OnCompleteListener, otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure container activity implement the callback
        try {
            mListener = (OnCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }


    /**
     * For a count above one the note button is greyed and unclickable and the label shows the
     * formatted items_selected string; for exactly one it is re-enabled and the label shows the
     * first selected entry's name; zero or a negative count changes nothing. Any exception, such
     * as views that are still null or an empty list, is only printed.
     */
    public void updateSelectedCount(int count){
        try {
            if (count > 1) {
                m_newnote.setImageDrawable(getResources().getDrawable(R.drawable.neditdis));
                m_newnote.setClickable(false);

                txtEdit.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                String is = String.format(getResources().getString(R.string.items_selected), count );
                selectInfo.setText(is);

            } else if (count==1){
                m_newnote.setImageDrawable(getResources().getDrawable(R.drawable.nedit));

                m_newnote.setClickable(true);
                txtEdit.setTextColor(getResources().getColor(R.color.text_color_lighter_gray));
                // Requires a non-empty list; get(0) on an empty one throws and is caught below.
                ListItemRecFileData rd = MultiSelectList.getinstance().getList(m_index).get(0);

                selectInfo.setText(rd.name);
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

    /**
     * The host receives one of the Consts.DATACHANGED_* values plus the position and list index
     * taken from the arguments.
     */
    public interface OnCompleteListener {
        public void onLongPressComplete(int changeType, int position, int listIndex);
    }
    
    
    /**
     * The values go into the argument Bundle so the fragment can rebuild them when it is
     * recreated.
     */
    public static LongpressMenuFragment newInstance( int index, int position, RecFileData rd, String filename, String fullpath, String folder, String destination, String phone, String date) {
    	LongpressMenuFragment f = new LongpressMenuFragment();


        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("filename", filename);
        args.putString("fullpath", fullpath);
        args.putString("folder", folder);
        args.putString("destfolder", destination);
        args.putString("phone", phone);
        args.putString("date", date);
        args.putInt("index", index);


        f.setArguments(args);

        return f;
    }
    
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	fu= new FileUtil(getActivity().getApplicationContext());
		// Inflated without a parent, so the view is returned unattached and the container adds it.
		View view =inflater.inflate(R.layout.longpress_menu, null);
		if (view!=null){
			m_delete=(ImageButton) view.findViewById(R.id.btn_delete);
			m_cloud=(ImageButton) view.findViewById(R.id.btn_cloud);
			m_favorites=(ImageButton) view.findViewById(R.id.btn_favorites);
			m_share=(ImageButton) view.findViewById(R.id.btn_share);
			m_newnote=(ImageButton) view.findViewById(R.id.btn_new_note);
            selectInfo = (TextView) view.findViewById(R.id.text_file_info);
            txtEdit = (TextView) view.findViewById(R.id.txt_new_note);
            // Read here as well, because the favourites icon is chosen before onActivityCreated
            // runs.
            m_index = getArguments().getInt("index");
            // Indexes 0 and 1 get the same icon; any other index keeps the layout's default.
            if (m_index ==0 ){
               m_favorites.setImageResource(R.drawable.nfavorite);
            } else if (m_index ==1 ){
                m_favorites.setImageResource(R.drawable.nfavorite);
            }


		}
        return view;
	} 

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        f = this;

        // Listeners are attached here, after onCreateView has found the buttons.
        m_delete.setOnClickListener(DeleteAction);
        m_cloud.setOnClickListener(CloudAction);
        m_favorites.setOnClickListener(FavoritesAction);
        m_share.setOnClickListener(ShareAction);
        m_newnote.setOnClickListener(NewNoteAction);
        Filename = getArguments().getString("filename");
        m_Folder = getArguments().getString("folder");
        m_destfolder = getArguments().getString("destfolder");
        m_index = getArguments().getInt("index");
        m_phone = getArguments().getString("phone");
        m_fullPath = getArguments().getString("fullpath");
        m_calldate = getArguments().getString("date");
        m_position = getArguments().getInt("position");
        m_rfd=(RecFileData) getArguments().getParcelable("recfiledata");
        // FileUtil is given this selection's phone, list index and position before any button can
        // act through it.
        fu.setparams(m_phone, "", m_index, m_position);

        // The label starts out as the name of the first selected entry.
        updateSelectedCount(1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();



    }


    
    /**
     * Deletes each selected file, with its path built as folder + "/" + filename, then reports
     * DATACHANGED_FILE_DELETED. If any deletion throws, the loop stops and the listener is not
     * called.
     */
    View.OnClickListener DeleteAction = new View.OnClickListener(){
    	@Override
		public void onClick(View v) { 
            try {
                // The size is read once; the list itself is fetched again on each pass.
                int size = MultiSelectList.getinstance().getList(m_index).size();
                for (int i = 0; i < size; i++) {
                    ListItemRecFileData rd = MultiSelectList.getinstance().getList(m_index).get(i);
                    File file = new File(rd.folder + "/" + rd.filename);
                    fu.deleteFile(file);
                }
                mListener.onLongPressComplete(Consts.DATACHANGED_FILE_DELETED, m_position, m_index);
            } catch (Exception ex){
                ex.printStackTrace();
            }

            return;
		}
    };

    /**
     * If the chosen cloud provider is not linked, a toast is shown and nothing is uploaded or
     * reported; otherwise each selected file is uploaded and DATACHANGED_SYNC_STATUS is reported.
     */
    View.OnClickListener CloudAction = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean linked = MainAppData.getInstance().getDropboxLinked();
            int m_cloudtype = MainAppData.getInstance().getCloudProvider();
            // Each link check applies only when the provider type matches, so a provider type
            // outside these four passes every check.
            if (m_cloudtype==Consts.CLOUD_PROVIDER_DROPBOX && !linked){
                Toast.makeText(getActivity().getApplicationContext(), R.string.not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            boolean gdrivelinked = MainAppData.getInstance().getGdriveLinked();
            if (m_cloudtype==Consts.CLOUD_PROVIDER_GDRIVE && !gdrivelinked){
                Toast.makeText(getActivity().getApplicationContext(), R.string.gdrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            boolean onedrivelinked = MainAppData.getInstance().getOneDriveLinked();
            if (m_cloudtype==Consts.CLOUD_PROVIDER_ONEDRIVE && !onedrivelinked){
                Toast.makeText(getActivity().getApplicationContext(), R.string.onedrive_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            boolean sprecordLinked = MainAppData.getInstance().getSpRecordLinked();
            if (m_cloudtype==Consts.CLOUD_PROVIDER_SPRECORD && !sprecordLinked){
                Toast.makeText(getActivity().getApplicationContext(), R.string.sprecord_not_linked, Toast.LENGTH_LONG).show();
                return;
            }

            // If the list lookup throws, size stays 0: nothing is uploaded, but the listener is
            // still called.
            int size = 0;
            try {
                size = MultiSelectList.getinstance().getList(m_index).size();
            } catch ( Exception ex){
                ex.printStackTrace();
            }
            for (int i=0; i<size; i++) {
                ListItemRecFileData rd = MultiSelectList.getinstance().getList(m_index).get(i);
                File file = new File(rd.folder + "/" + rd.filename);
                fu.uploadFiletoCloud(file, rd.folder, true);
            }
            mListener.onLongPressComplete(Consts.DATACHANGED_SYNC_STATUS, m_position, m_index);

		}
	};

    View.OnClickListener ShareAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(f.getActivity())
                        .setText(getString(R.string.share_signature))
                        .setSubject(getString(R.string.share_email_subject))
                        .setType("audio/*");
                Uri recordingUri;
                int size = MultiSelectList.getinstance().getList(m_index).size();
                for (int i=0; i < size; i++){
                    ListItemRecFileData rd = MultiSelectList.getinstance().getList(m_index).get(i);
                    if (Build.VERSION.SDK_INT >= 24) {
                        File file = new File(rd.folder + "/" + rd.filename);
                        recordingUri = ContentUriProvider.getUriForFile(getActivity(), Consts.FILE_PROVIDER_AUTHORITY, file);
                    } else {
                        recordingUri = Uri.parse("file://" + rd.folder + "/" + rd.filename);
                    }

                    builder.addStream(recordingUri);
                }


                Intent shareIntent = builder.getIntent();

                startActivityForResult(Intent.createChooser(shareIntent, ""), 12345);

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    };


    /**
     * Moves each selected file from its folder into its destfolder by renaming it. Only when the
     * rename succeeds are CallDataManager and the Dropbox copy told about the move; a failed
     * rename, for example across mount points, leaves that file in place without notice.
     * DATACHANGED_FAVORITES_MOVED is then reported.
     */
    View.OnClickListener FavoritesAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int size = MultiSelectList.getinstance().getList(m_index).size();
                for (int i = 0; i < size; i++) {
                    ListItemRecFileData rd = MultiSelectList.getinstance().getList(m_index).get(i);
                    File file = new File(rd.folder + "/" + rd.filename);
                    File destfile = new File(rd.destfolder + "/" + rd.filename);


                    boolean success = file.renameTo(destfile);
                    if (success) {

                        CallDataManager.getInstance().fileMoved(file.getAbsolutePath(), destfile.getAbsolutePath(), false, null);
                        fu.moveDropboxFile(file, destfile, m_index, false);
                    }
                }
                mListener.onLongPressComplete(Consts.DATACHANGED_FAVORITES_MOVED, m_position, m_index);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };



    /**
     * Opens NewNoteActivity for the file given in the arguments, not for the selection list;
     * updateSelectedCount makes this button unclickable when more than one file is selected.
     */
    View.OnClickListener NewNoteAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(getActivity(), NewNoteActivity.class);
            i.putExtra("file", m_fullPath);
            i.putExtra("name", Filename);
            i.putExtra("folder", m_Folder);
            startActivityForResult(i, CallRecorder.NEW_NOTE_DIALOG_CODE);

        }
    };
}
