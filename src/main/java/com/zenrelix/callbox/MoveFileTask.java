package com.zenrelix.callbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Moves a file inside the Dropbox app folder: execute(srcPath, destPath).
 */
class MoveFileTask extends AsyncTask<String, Void, Boolean> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private Exception mException;

    public interface Callback {
        void onUploadComplete();

        void onError(Exception e);
    }

    MoveFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            mDbxClient.files().moveV2(params[0], params[1]);
            return true;
        } catch (Exception e) {
            mException = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mException != null) {
            // The outcome is decided by the stored exception, not by the returned Boolean.
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete();
        }
    }
}
