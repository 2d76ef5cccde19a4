/*
 * Loads extra contact data for one call record on a background thread. It then fills its list row
 * on the UI thread, but only if the view holder still shows the position the task was started for.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.os.AsyncTask;

public class FileDataFetch extends AsyncTask<Void, Void, RecFileData>{

    private RecItemViewHolder holder;
    int position;
    RecFileData fileData;
    Context context;

    public FileDataFetch( RecItemViewHolder holder, int position, RecFileData fileData, Context context) {
        this.holder = holder;
        this.position=position;
        this.fileData=fileData;
        this.context=context;
    }

    @Override
    protected void onPostExecute(RecFileData fileData) {
        super.onPostExecute(fileData);
        // Holders are reused while scrolling, so a changed position means this row now shows
        // another record and the late result is dropped.
        if ( holder.position == position ) {
            FileAdapter.fillRowData( this.fileData, holder, context );
        }
    }

    @Override
    protected RecFileData doInBackground(Void... params) {
        CallDataManager callDataManager=CallDataManager.getInstance();
        fileData = callDataManager.getAdditionalContactData( fileData );
        // Flags the record so its contact data is known to be loaded.
        fileData.contactDataLoaded=true;
        return fileData;
    }
}
