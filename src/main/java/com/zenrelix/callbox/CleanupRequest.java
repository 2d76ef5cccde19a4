/*
 * Runs a MemoryManager cleanup on a background thread through AsyncTask, then tells a listener on
 * the UI thread. The constructor builds the manager from the directory name, context and target
 * call duration. doInBackground calls runCleanup, and onPostExecute passes this task to the
 * listener.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.os.AsyncTask;

public class CleanupRequest extends AsyncTask<Void, Void, Void> {
    public interface CleanupRequestResultListener {
        void onAsyncRequestComplete(CleanupRequest result);
    }

    private static final String TAG = "CleanupRequest";
    MemoryManager memoryManager;
    private CleanupRequestResultListener mResultListener = null;

    public CleanupRequest(final Context c, final String dirName,
                          CleanupRequestResultListener listener, final int targetCallDuration) {
        mResultListener = listener;
        memoryManager = new MemoryManager(dirName, c, targetCallDuration);
    }


    protected Void doInBackground(Void... params) {
        memoryManager.runCleanup();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            mResultListener.onAsyncRequestComplete(this);
        } catch (Exception e) {

        }
        // The manager reference is dropped once the listener has run, so the finished task no
        // longer holds it; an AsyncTask can be executed only once anyway.
        memoryManager = null;
    }
}
