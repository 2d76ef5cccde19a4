/*
 * Loads one week of per-day call counts off the UI thread through CallDataManager.getCalls and
 * hands the list to a callback on the UI thread. The week is fixed when the task is constructed.
 */
package com.zenrelix.callbox;

import android.os.AsyncTask;

import java.util.ArrayList;

public class CallGraphDataAsyncTask extends AsyncTask<Integer, String, ArrayList<SummarizedCallGraphData>> {
    private final String TAG = "CallRecorder";
    CallGraphDataCallback mCallback;
    int mWeekOffset = 0;
    public CallGraphDataAsyncTask(CallGraphDataCallback cb, int weekOffset) {
        mCallback = cb;
        mWeekOffset = weekOffset;
    }

    @Override
    protected ArrayList<SummarizedCallGraphData> doInBackground(Integer... params) {
        ArrayList<SummarizedCallGraphData> list = CallDataManager.getInstance().getCalls(mWeekOffset);
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<SummarizedCallGraphData> val) {
        super.onPostExecute(val);
        // Without a callback the result is dropped.
        if (mCallback != null) {
            mCallback.onDataFetchComplete(val);
        }
    }

    public interface CallGraphDataCallback {
        void onDataFetchComplete(ArrayList<SummarizedCallGraphData> list);
    }
}
