/*
 * Background worker that downloads mediation data for an app keyword and stores it through
 * MediationSettingsHolder. runThisService creates a shared partial wake lock once, acquires it and
 * starts the service with the keyword as an extra. onHandleIntent then runs on the IntentService
 * worker thread: it builds the request URL from the keyword and the app's version name, fetches
 * it, parses a 200 body as MediationData and saves it. Every handled intent ends by releasing the
 * wake lock, whether the fetch succeeded, failed or was skipped.
 */
package com.zenrelix.lib.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrelix.lib.rest.RequestMethod;
import com.zenrelix.lib.rest.RestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MediationUpdateService extends IntentService {

        private static final String MEDIATION_URL_BASE = "http://ads.adhost.example/adprovider?";

        private static final String PARAM_APP_NAME = "appname=";
        private static final String PARAM_VERSION = "version=";

        private static final String APP_KEYWORD_NAME = "app_keyword_name_key";
        private static final String TAG = "MediationUpdateService";

        private static final String WAKELOCK_KEY = "MEDAITION_DATA_UPDATE_SERVICE_WAKE_LOCK";
        private static PowerManager.WakeLock sWakeLock;

        /**
         * The class object doubles as the monitor that guards creation and release of the shared
         * wake lock.
         */
        private static final Object LOCK = MediationUpdateService.class;

        public static void runThisService(Context context, String appKeyword) {

                synchronized(LOCK) {

                        // Created once per process and reused by every later start.
                        if (sWakeLock == null) {
                                PowerManager powerManager = (PowerManager) context
                                        .getSystemService(Context.POWER_SERVICE);
                                sWakeLock = powerManager.newWakeLock(
                                        PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                        }
                }

                // Acquired outside the lock and counted by default; each start must be matched by
                // one release in onHandleIntent, or below if the start fails.
                sWakeLock.acquire();

                Intent intent = new Intent(context, MediationUpdateService.class);
                intent.putExtra(APP_KEYWORD_NAME, appKeyword);
                try {
                        context.startService(intent);
                } catch (RuntimeException e) {
                        // If the service cannot be started, no intent will reach onHandleIntent,
                        // so the acquire above is undone here before the exception propagates.
                        releaseWakeLock();
                        throw e;
                }
        }

        /**
         * Releases the wake lock taken in runThisService, if it is still held.
         */
        static void releaseWakeLock() {
                synchronized (LOCK) {
                        // The isHeld check keeps a release without a matching acquire from
                        // throwing.
                        if (sWakeLock != null && sWakeLock.isHeld()) {
                                sWakeLock.release();
                        }
                }
        }

        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }

        public MediationUpdateService() {
                super("MediationUpdateService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                try {
                        String appKeyword = intent.getStringExtra(APP_KEYWORD_NAME);
                        // No keyword means no request; the finally block still releases the wake
                        // lock.
                        if ((appKeyword == null) || (appKeyword.length() == 0)) {
                                return;
                        }

                        String url = getMediationURL(appKeyword);

                        if (url == null) {
                                return;
                        }

                        RestClient client = new RestClient(url);
                        client.Execute(RequestMethod.GET);
                        int response = client.getResponseCode();

                        if (response == 200) {
                                String jsonString = client.getResponse();
                                // An empty body leaves the stored data and its timestamp
                                // untouched, so MediationWrapper will ask again once its interval
                                // passes.
                                if (!TextUtils.isEmpty(jsonString)) {
                                        MediationData mData = new MediationData(jsonString);
                                        MediationSettingsHolder.setMediationData(
                                                getApplicationContext(), mData);
                                }
                        }
                }
                catch (Exception e) {
                        Log.e(TAG, "onHandleIntent", e);
                }
                finally {
                        releaseWakeLock();
                }
        }

        public String getMediationURL(String appKeyword) {
                try {
                        PackageInfo packageInfo =
                                getPackageManager().getPackageInfo(getPackageName(), 128);

                        // For keyword "my app" and version 1.2, the query after the base becomes
                        // appname=my+app&version=1.2, because URLEncoder turns spaces into plus
                        // signs.
                        return MEDIATION_URL_BASE + PARAM_APP_NAME +
                                (URLEncoder.encode(appKeyword, "utf-8")) + "&" +
                                (PARAM_VERSION + URLEncoder.encode(packageInfo.versionName, "utf-8"));
                }
                catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "getMediationURL", e);
                }
                catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "getMediationURL", e);
                }
                catch (Exception e) {
                        Log.e(TAG, "", e);
                }
                // Any failure returns null, which onHandleIntent treats as a reason to skip the
                // fetch.
                return null;
        }
}
