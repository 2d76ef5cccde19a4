package com.zenrelix.callbox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Headless fragment that loads a recordings folder in the background into FileListData (newest
 * first, a day header row before each day) and tells the activity when the list is ready.
 */
public class LoadFilesTaskFragment extends Fragment {

    private static final String TAG = "LoadFilesTaskFragment";

    public interface AsyncRequestFileLoadListener {
        void onAsyncRequestComplete(boolean success, int index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that a running LoadTask survives a configuration change. Its result goes to
        // whichever activity is attached when it finishes.
        setRetainInstance(true);
    }

    public void loadFiles(int index, String folder) {
        // The thread pool lets loads for both tabs run at once. The default serial executor would
        // queue them one after the other.
        new LoadTask(index, folder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isToday(long ms) {
        return isSameDay(ms, System.currentTimeMillis());
    }

    public static boolean isSameDay(long ms1, long ms2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(ms1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(ms2);
        // Compares calendar days in the default time zone. Two times a minute apart across
        // midnight count as different days.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Falls back to the file's modification time when timestamp is null or not a number. It gives
     * 0 when there is no file either.
     */
    private static long timestampOf(RecFileData data) {
        try {
            return Long.parseLong(data.timestamp);
        } catch (Exception e) {
            return data.file != null ? data.file.lastModified() : 0L;
        }
    }

    /** The recordings of a folder, newest first, with a header row opening each day. */
    static ArrayList<RecFileData> readFolder(String folder, int index) {
        ArrayList<RecFileData> rows = new ArrayList<RecFileData>();
        File[] files = new MemoryManager(folder, CallRecorderApp.getInstance(), index).loadFiles();
        if (files == null) {
            return rows;
        }
        ArrayList<RecFileData> recordings = new ArrayList<RecFileData>();
        for (File f : files) {
            RecFileData data = CallDataManager.getInstance().getData(f.getAbsolutePath(), f);
            if (data != null) {
                // Stores the resolved time so sorting and grouping later parse a plain number.
                data.timestamp = Long.toString(timestampOf(data));
                recordings.add(data);
            }
        }
        Collections.sort(recordings, new Comparator<RecFileData>() {
            @Override
            public int compare(RecFileData a, RecFileData b) {
                long ta = timestampOf(a);
                long tb = timestampOf(b);
                // Newest first. The values are compared rather than subtracted, because the
                // difference of two long times cast to int could overflow.
                return ta > tb ? -1 : (ta < tb ? 1 : 0);
            }
        });
        long lastDay = -1;
        for (RecFileData data : recordings) {
            long ts = timestampOf(data);
            // The list is sorted, so a new day begins whenever the date changes. For example,
            // times on the 5th, 5th and 4th give header, row, row, header, row.
            if (lastDay == -1 || !isSameDay(lastDay, ts)) {
                RecFileData header = new RecFileData();
                header.isheader = true;
                header.timestamp = Long.toString(ts);
                header.headertitle = isToday(ts)
                        ? CallRecorderApp.getInstance().getString(R.string.today)
                        : DateFormat.getDateInstance(DateFormat.FULL).format(new Date(ts));
                rows.add(header);
                lastDay = ts;
            }
            rows.add(data);
        }
        return rows;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<RecFileData>> {
        final int index;
        final String folder;

        LoadTask(int index, String folder) {
            this.index = index;
            this.folder = folder;
        }

        @Override
        protected ArrayList<RecFileData> doInBackground(Void... params) {
            try {
                return readFolder(folder, index);
            } catch (Exception e) {
                Log.e(TAG, "loading " + folder, e);
                // A null result tells onPostExecute to keep the old list and report failure.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<RecFileData> rows) {
            if (rows != null) {
                ArrayList<RecFileData> list = FileListData.getInstance(index);
                list.clear();
                list.addAll(rows);
                // The list is marked clean and stamped only after a successful load.
                FileListData.setdataDirty(index, false);
                FileListData.setLastTimestamp(index, System.currentTimeMillis());
            }
            // The list is updated even when no listening activity is attached. In that case only
            // the callback is skipped.
            if (getActivity() instanceof AsyncRequestFileLoadListener) {
                ((AsyncRequestFileLoadListener) getActivity()).onAsyncRequestComplete(rows != null, index);
            }
        }
    }
}
