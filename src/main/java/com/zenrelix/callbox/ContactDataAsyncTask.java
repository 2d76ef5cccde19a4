package com.zenrelix.callbox;

import android.os.AsyncTask;

/**
 * Loads extra contact data for one recording in the background, then hands the result to an
 * optional callback on the main thread.
 */
public class ContactDataAsyncTask extends AsyncTask<RecFileData, String, RecFileData> {
    private final String TAG = "CallRecorder";
    ContactDataAsyncTaskListener m_callback;
    RecFileData ret;

    @Override
    protected RecFileData doInBackground(RecFileData... params) {

        // Only params[0] is used. Calling with no argument throws.
        ret = CallDataManager.getInstance().getAdditionalContactData(params[0]);
        return ret;
    }

    public ContactDataAsyncTask() {
    }

    public void setCallback(ContactDataAsyncTaskListener callback) {
        m_callback = callback;
    }

    public interface ContactDataAsyncTaskListener {
        void onAsyncRequestComplete(RecFileData newEntry);
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground()
     *
     * @param result
     */
    protected void onPostExecute(RecFileData result) {

        // The callback is optional. Without one, the result is dropped.
        if (m_callback != null) {
            m_callback.onAsyncRequestComplete(result);
        }
    }
}
