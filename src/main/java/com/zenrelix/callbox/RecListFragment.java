/*
 * Displays one page of call recordings, chosen by the "index" argument: 0 lists the default
 * storage folder and 1 the favorites folder, each with the other as destination. Rows come from
 * FileListData through a FileAdapter. RefreshFolders starts a load through a LoadFilesTaskFragment
 * found or added by tag, and dataLoaded ends it by clearing the loading flag and updating the
 * adapter and the empty-state image. A tap plays a recording unless the long-press menu is active,
 * in which case it selects the row, as long-presses and a row's dots control do. Selections go to
 * this page's MultiSelectList entry and to the hosting CallRecorder activity.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class RecListFragment extends Fragment implements IPendingTask {
    static final String TAG = "RecListFragment";
    /**
     * Folder listed on this page; m_destfolder is the other folder of the default/favorites pair.
     * setFolders sets both from m_index.
     */
    String m_folder;
    String m_destfolder;
    /**
     * Page number taken from the "index" argument and passed as the key to FileListData,
     * MultiSelectList and CallRecorder.setNewSelectedItem.
     */
    int m_index = 0;

    public FileAdapter m_adapter;
    /**
     * Set when RefreshFolders starts a load and cleared by dataLoaded. While it is set, further
     * non-async refreshes return early.
     */
    private boolean dirloading = false;
    View root = null;

    ImageView emptyList;
    public ListView fileList = null;
    private int lastvisibleitem = 0;
    private Context m_context;

    /**
     * First visible position and its top pixel offset, saved by RefreshFolders and restored by
     * setfileadapter through setSelectionFromTop. Both start at 0, so the first adapter opens at
     * the top.
     */
    int index = 0;
    int top = 0;

    View overlayParent;
    private int previousposition;
    private TextView tv_nofiles;

    private Handler mHandlerPost = new NotificationHandler(this);

    /**
     * In long-press menu mode a tap selects the row as a long-press would, but without the
     * playerActive check. Otherwise the recording plays, with CallRecorder.runPlayer given the
     * row's "play_anim" view, this page's folder and the list.
     */
    private class CallItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Log.w(TAG, "CallLog just got an item clicked: " + position);
            if (CallRecorder.lp_menu_active == true) {
                setNewSelectedItem(parent, view, position, id);
            } else {
                RecFileData item = (RecFileData) parent.getItemAtPosition(position);
                ImageView playAnim = (ImageView) view.findViewWithTag("play_anim");
                CallRecorder.getInstance().runPlayer(item, m_folder, playAnim, fileList);

            }
        }
    }

    private class CallItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long-presses are refused while a recording plays; returning false leaves the event
            // unconsumed.
            if (CallRecorder.playerActive) {
                return false;
            }
            Log.w(TAG, "CallLog just got an item long-clicked: " + position);
            return setNewSelectedItem(parent, view, position, id);
        }
    }

    /**
     * Fragments must be made here or be given an "index" argument in some other way, since
     * onCreateView reads it from getArguments without a null check.
     */
    public static RecListFragment newInstance(int index) {
        RecListFragment f = new RecListFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    /**
     * The search methods below forward to the adapter and do nothing until onCreateView has
     * created it.
     */
    public void setSearch(String text) {
        if (m_adapter != null) {
            m_adapter.setSearch(text);
        }
    }

    public void prepareSearch() {
        if (m_adapter != null) {
            m_adapter.prepareSearchData();
        }
    }

    public void stopSearch() {
        if (m_adapter != null) {
            m_adapter.stopSearch();
        }
    }

    public void gotoDate(SummarizedCallGraphData item) {
        if (m_adapter != null) {
            m_adapter.gotoDate(fileList, item);
        }
    }

    /**
     * Header rows and ad rows (isAd above 0) cannot be selected and return false. Any exception,
     * such as a null item or a failed cast, is printed and also yields false.
     */
    private boolean setNewSelectedItem(AdapterView<?> parent, View view, int position, long id) {
        try {
            RecFileData item = (RecFileData) (parent.getItemAtPosition(position));
            if (item.isAd > 0 || item.isheader == true) {
                return false;
            }
            return invokeSelectItem(item, view, position, false);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    View.OnClickListener dotsSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The view's tag must be a RecItemViewHolder: its position indexes the adapter,
                // and its callRowHolder is the row searched for tagged children. Failures are
                // printed and logged to Crashlytics.
                RecItemViewHolder holder = (RecItemViewHolder) v.getTag();
                RecFileData fdata = m_adapter.getItem(holder.position);
                invokeSelectItem(fdata, holder.callRowHolder, holder.position, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Builds the selection record for one row from the row's child views tagged "zika_row_header"
     * and "check_frame", then hands it to the adapter and to the activity. The activity's answer
     * is returned, and the long-click listener passes it back to the list.
     */
    private boolean invokeSelectItem(final RecFileData item, final View view, final int index, final boolean singlecheck) {
        ListItemRecFileData clickeditem = new ListItemRecFileData();

        clickeditem.viewHolder = view.findViewWithTag("zika_row_header");
        clickeditem.checkFrameHolder = (RelativeLayout) view.findViewWithTag("check_frame");
        clickeditem.position = index;
        clickeditem.filename = item.filename;
        clickeditem.folder = m_folder;
        clickeditem.destfolder = m_destfolder;
        clickeditem.Phone = item.Phone;
        clickeditem.date = item.timestamp;
        clickeditem.file = item.file;

        // The phone number stands in as the display name when the name is null or empty; e.g. name
        // null with Phone "123" gives name "123".
        if (item.name != null && item.name.length() > 0) {
            clickeditem.name = item.name;
        } else {
            clickeditem.name = item.Phone;
        }

        // Unless selectItem returns true, all visible rows are rebuilt via invalidateViews, posted
        // to the UI thread.
        boolean nochecks = m_adapter.selectItem(index, clickeditem);
        if (!nochecks) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (fileList != null) {
                        fileList.invalidateViews();
                    }
                }
            });
        }

        final CallRecorder parent = (CallRecorder) getActivity();
        if (parent != null) {
            return parent.setNewSelectedItem(item, index, m_index);
        } else {
            return false;
        }
    }

    /**
     * Redraws visible rows from the current adapter data without reloading. It needs fileList,
     * which exists only after onCreateView.
     */
    public void refresh() {
        fileList.invalidateViews();
    }

    /**
     * Rebuilds this page's selection from scratch: the list is cleared, then every row that is
     * neither a header nor an ad is added. Unlike invokeSelectItem, it does not fill in the name,
     * and it sets view holders only when getChildAt(i) returns a view.
     */
    public void selectAll() {
        try {
            if (m_adapter == null) {
                return;
            }
            final int count = m_adapter.getCount();
            MultiSelectList.getinstance().getList(m_index).clear();
            boolean itemselected = false;
            for (int i = 0; i < count; i++) {
                RecFileData item = m_adapter.getItem(i);
                if (item.isheader || item.isAd != 0) {
                    continue;
                }
                ListItemRecFileData clickeditem = new ListItemRecFileData();
                View view = fileList.getChildAt(i);
                if (view != null) {
                    clickeditem.viewHolder = view.findViewWithTag("zika_row_header");
                    clickeditem.checkFrameHolder = (RelativeLayout) view.findViewWithTag("check_frame");
                }

                clickeditem.position = i;
                clickeditem.filename = item.filename;
                clickeditem.folder = m_folder;
                clickeditem.destfolder = m_destfolder;
                clickeditem.Phone = item.Phone;
                clickeditem.date = item.timestamp;
                clickeditem.file = item.file;

                MultiSelectList.getinstance().getList(m_index).add(clickeditem);
                // Only the first selectable row is reported to the activity inside the loop; e.g.
                // for rows header, A, B the call gets A at position 1.
                if (!itemselected) {
                    itemselected = true;
                    final CallRecorder parent = (CallRecorder) getActivity();
                    parent.setNewSelectedItem(item, i, m_index);
                }
            }

            // Once at least one row was added, loadAsync is posted to report to the activity
            // again, and the adapter is notified so the list rebinds its rows.
            if (itemselected) {
                mHandlerPost.postDelayed(loadAsync, 0);
                m_adapter.notifyDataSetChanged();
            }

        } catch (Exception unex) {
            unex.printStackTrace();
        }
    }

    /**
     * Calls the activity's setNewSelectedItem with a null item and position 1 for this page. A
     * null activity or any other failure is printed and ignored.
     */
    final Runnable loadAsync = new Runnable() {
        public void run() {
            try {
                final CallRecorder parent = (CallRecorder) getActivity();
                parent.setNewSelectedItem(null, 1, m_index);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Any index other than 0 or 1 leaves both folders as they were, which is null on a new
     * fragment.
     */
    private void setFolders() {
        if (m_index == 0) {
            m_folder = MainAppData.getInstance().getDefaultStorageLocation();
            m_destfolder = MainAppData.getInstance().getFavoritesStorageLocation();
        } else if (m_index == 1) {
            m_folder = MainAppData.getInstance().getFavoritesStorageLocation();
            m_destfolder = MainAppData.getInstance().getDefaultStorageLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.call_log, null);
        fileList = (ListView) root.findViewById(R.id.play_file_list);
        ViewCompat.setNestedScrollingEnabled(fileList, true);

        tv_nofiles = (TextView) root.findViewById(R.id.no_files);
        emptyList = (ImageView) root.findViewById(R.id.empty_list);

        // The index and folders must be set before setfileadapter, which builds the adapter for
        // m_index.
        m_index = getArguments().getInt("index");
        setFolders();
        m_context = getActivity().getApplicationContext();

        setfileadapter();

        fileList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Clears the menu-showing flag once the first visible row is more than one away
                // from lastvisibleitem. With lastvisibleitem 0, a first row of 2 gives |0 - 2| = 2
                // and clears it; rows 0 and 1 do not.
                if (Math.abs(lastvisibleitem - firstVisibleItem) > 1) {
                    CallRecorder.lp_menu_showing = false;
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "CallLog onResume about to load recording list again, does this work?, index:" + m_index);
        // Reloads when new recordings are flagged, when this page has no list data, or when its
        // data is marked dirty. Otherwise the old list stays: only the selection is cleared and
        // any open long-press menu is closed.
        if (CallRecorder.newrecordings == true) {
            Log.i(TAG, "CallLog Refreshing Folder, new recordings");
            RefreshFolders(false, true);
        } else if (FileListData.getInstance(m_index) == null) {
            RefreshFolders(false, true);
        } else if (FileListData.getdataDirty(m_index) == true) {
            RefreshFolders(false, true);
        } else {
            MultiSelectList.getinstance().getList(m_index).clear();
            if (CallRecorder.lp_menu_active == true) {
                final CallRecorder parent = (CallRecorder) getActivity();
                parent.CloseLPMenu(0, 0, 0);
            }
        }

    }

    public void RefreshFolders(boolean async, boolean showspinner) {
        try {
            // Only a non-async call is dropped while a load runs; async calls start another load
            // anyway.
            if (async == false && dirloading == true) {
                Log.i(TAG, "Refresh all from Service, DIR LOADING ALREADY, returning...");
                return;
            }
            index = fileList.getFirstVisiblePosition();
            View v = fileList.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();

            if (showspinner == true) {
                ProgressBar progress = (ProgressBar) root.findViewById(R.id.loadingprogress);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }


            dirloading = true;
            setFolders();

            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }
            FragmentManager fm = act.getSupportFragmentManager();
            // The loader is looked up by tag, so refreshes reuse one headless fragment. loadFiles
            // runs at once, even on a fragment whose commitAllowingStateLoss transaction has not
            // yet executed.
            LoadFilesTaskFragment loadTask = (LoadFilesTaskFragment) fm.findFragmentByTag("LoadFilesTaskFragment");
            if (loadTask == null) {
                // add the fragment
                loadTask = new LoadFilesTaskFragment();
                fm.beginTransaction().add(loadTask, "LoadFilesTaskFragment").commitAllowingStateLoss();
            }
            loadTask.loadFiles(m_index, m_folder);

        } catch (Exception ex) {
            Log.e(TAG, "Error in RefreshFolders:", ex);
        }
    }

    /**
     * Each call makes a fresh adapter and listeners, restores the saved scroll position and hides
     * the spinner. It shows the empty-list image only when this page's FileListData holds no rows.
     */
    public void setfileadapter() {
        Log.e(TAG, "Creating adapter, Setting adapter. Index: " + m_index + ", Folder: " + m_folder);
        m_adapter = new FileAdapter(m_context, m_index, this);
        fileList.setAdapter(m_adapter);
        fileList.setOnItemClickListener(new CallItemClickListener());
        fileList.setOnItemLongClickListener(new CallItemLongClickListener());
        fileList.setSelectionFromTop(index, top);

        ProgressBar progress = (ProgressBar) root.findViewById(R.id.loadingprogress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        if (FileListData.getInstance(m_index).size() == 0) {
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
        }
    }

    public void dataLoaded() {
        // Clearing the flag lets the next non-async RefreshFolders start; the spinner and the
        // empty-list image then follow the new data size.
        dirloading = false;
        Log.e(TAG, "DATA LOADED. Index: " + m_index + ", Folder: " + m_folder);
        m_adapter.dataLoaded();
        ProgressBar progress = (ProgressBar) root.findViewById(R.id.loadingprogress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (FileListData.getInstance(m_index).size() == 0) {
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
        }
    }

    /**
     * Progress reports from pending tasks are received but not shown on this page.
     */
    @Override
    public void onPendingTaskStatus(int type, int current, int total) {
    }

}
