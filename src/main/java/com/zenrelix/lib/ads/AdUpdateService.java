/*
 * Android service that fetches the ad keyword string on a background thread, saves it through
 * AdsSettingsHolder, then stops itself. A static flag guarded by a static lock lets only one fetch
 * thread exist across service starts.
 */
package com.zenrelix.lib.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrelix.lib.rest.RequestMethod;
import com.zenrelix.lib.rest.RestClient;

public class AdUpdateService extends Service implements Runnable {

        private static Object sLock = new Object();
        private static boolean sThreadRunning = false;

        @Override
        public void onStart(Intent intent, int startId) {
                super.onStart(intent, startId);

                synchronized (sLock) {
                        // Starts made while a fetch is still running are dropped, not queued.
                        if (!sThreadRunning) {
                                sThreadRunning = true;
                                Thread updateThread = new Thread(this);
                                updateThread.start();
                        }
                }

        }

        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }

        // runs in an update thread
        @Override
        public void run() {

                try {
                        RestClient client = new RestClient(AdmobWrapper.KEYWORD_URL.toString());

                        client.Execute(RequestMethod.GET);

                        int response = client.getResponseCode();

                        // Only a 200 response is stored. setKeywords also stamps the fetch time,
                        // so after any other code or an exception the date stays old and the next
                        // daily check retries.
                        if (response == 200) {
                                String keywords = client.getResponse();
                                AdsSettingsHolder.setKeywords(this, keywords);
                        }
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
                sThreadRunning = false;
                stopSelf();
        }
}
