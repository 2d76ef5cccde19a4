/*
 * Runs on a background thread to download an ad configuration as JSON and apply the recognized
 * settings to the shared MainAppData instance. The URL comes from the PREF_AD_CONFIG_URL
 * preference, or from the URL field when that preference is unset. After the download, if a
 * SpRecord account is linked, the account's premium flag is refreshed whether or not the download
 * succeeded. Parse failures are printed and swallowed, so a bad response leaves earlier settings
 * in place.
 */
package com.zenrelix.callbox;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class AdParamsAsyncTask extends AsyncTask<String, String, String> {

    private final String TAG = "CallRecorder";
    private String URL = "http://adconfig.example/ads.txt";

    @Override
    protected String doInBackground(String... params) {

        RestDownloader restDownloader = new RestDownloader();
        // The setting PREF_AD_CONFIG_URL can point the download at another server.
        RestDownloader.DownloadResponse downloadResponse = restDownloader.urlGet(android.preference.PreferenceManager
                .getDefaultSharedPreferences(CallRecorderApp.getInstance()).getString("PREF_AD_CONFIG_URL", URL));
        // Any status other than 200 only logs an error. The linked-account check below still runs.
        if(downloadResponse.statusCode == 200) {
            try {
                JSONObject response = new JSONObject(downloadResponse.strJson);
                Log.i(TAG, "Received Ad Data:" + downloadResponse.strJson);
                this.parseData(response);
            } catch (Exception je) {
                je.printStackTrace();
            }
        } else {
            Log.e(TAG, "Received Ad Data Error");
        }

        MainAppData mainAppData = MainAppData.getInstance();
        if(mainAppData.getSpRecordLinked() ) {
            SpRecordClient spRecordClient = new SpRecordClient(MainAppData.getInstance().getSpRecordUserToken());
            MainAppData.getInstance().setSpRecordUserPremium(spRecordClient.isUserPremium());
        }
        // Results are written into MainAppData, not returned, so the task's result is always null.
        return null;
    }

    /**
     * Reads four integer keys in a fixed order inside one try block. getInt throws on a missing or
     * non-integer key, so a failure at one key also skips every key after it.
     */
    private void parseData(JSONObject mJsonResponse) {
        int value;
        try {
            value = mJsonResponse.getInt("uselist");
            // uselist accepts only 0 or 1, while the other keys accept 0 to 2. An out-of-range
            // value, for example useexit 3, leaves the stored setting unchanged without any error.
            if( value >= 0 && value <= 1) {
                Log.i(TAG, "Setting uselist to:" + value);
                MainAppData.getInstance().setUseAdsInList(value);
            }

            value = mJsonResponse.getInt("useexit");
            if( value >= 0 && value <= 2) {
                Log.i(TAG, "Setting useExit to:" + value);
                MainAppData.getInstance().setUseExitDialog(value);
            }

            // useplayer is range-checked and logged, but it is not stored anywhere.
            value = mJsonResponse.getInt("useplayer");
            if( value >= 0 && value <= 2) {
                Log.i(TAG, "Setting usePlayer to:" + value);
            }


            value = mJsonResponse.getInt("useinterstitial");
            if( value >= 0 && value <= 2) {
                Log.i(TAG, "Setting useInterstitial to:" + value);
                MainAppData.getInstance().setUseInterstitial(value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
