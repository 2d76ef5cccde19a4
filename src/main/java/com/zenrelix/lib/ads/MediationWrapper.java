/*
 * Per-app front end for ad mediation. It reads stored mediation data and replaces out-of-range
 * providers or empty keywords with configured defaults. It also starts MediationUpdateService when
 * the saved data is older than an interval in hours and the network is usable.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.text.TextUtils;

import com.zenrelix.lib.util.NetworkUtils;

public class MediationWrapper {

        public MediationWrapper(String appKeyword, int publisherCount, int defaultPublisher, String defaultKeywords) {
                this.appKeyword = appKeyword;
                this.publisherCount = publisherCount;
                // A negative value keeps the field default of 0; likewise, empty keywords keep the
                // built-in phrase.
                if (defaultPublisher >= 0) {
                        this.defaultPublisher = defaultPublisher;
                }

                if (!TextUtils.isEmpty(defaultKeywords)) {
                        this.defaultKeywords = defaultKeywords;
                }
        }

        private static final long HOURS_BETWEEN_UPDATES = 8;

        public final String appKeyword;

        public int publisherCount = 1;

        public int defaultPublisher = 0;

        public String defaultKeywords = "Android application";

        public MediationData getMediationData(Context context) {
                MediationData mData = MediationSettingsHolder.getMediationData(context);

                // With publisherCount 3, a stored provider of -1 or 5 becomes defaultPublisher,
                // while 0 to 2 pass through.
                if (mData.provider < 0) {
                        mData.provider = defaultPublisher;
                }

                if (mData.provider >= publisherCount) {
                        mData.provider = defaultPublisher;
                }

                if (TextUtils.isEmpty(mData.keywords)) {
                        mData.keywords = defaultKeywords;
                }
                return mData;
        }

        public void getNewMediationData(Context context, long hoursBetweenUpdate) {
                if (newDataRequred(context, hoursBetweenUpdate)) {
                        // Without a usable network nothing starts and the timestamp stays old, so
                        // the next call checks again.
                        if (NetworkUtils.isNetworkOK(context)) {
                                // Start service to update mediation data
                                MediationUpdateService.runThisService(context,
                                        appKeyword);
                        }

                }
        }

        /**
         * Same as the two-argument overload, using the 8-hour default interval.
         */
        public void getNewMediationData(Context context) {
                if (newDataRequred(context, HOURS_BETWEEN_UPDATES)) {
                        if (NetworkUtils.isNetworkOK(context)) {
                                // Start service to update mediation data
                                MediationUpdateService.runThisService(context,
                                        appKeyword);
                        }

                }
        }

        private boolean newDataRequred(Context context, long hoursBetweenUpdate) {
                long keywordsDate = MediationSettingsHolder.getKeywordsDate(context);
                // A missing timestamp, stored as 0, forces a fetch.
                if (keywordsDate <=0) {
                        return true;
                }

                long timeDiff = System.currentTimeMillis() - keywordsDate;
                // Integer division truncates to whole hours. Data saved 7h59m ago gives 7, which
                // is below the 8-hour default, so no fetch; at 8h it fetches.
                long hoursDiff = timeDiff / (1000 * 60 * 60);
                if (hoursBetweenUpdate <= hoursDiff) {
                        return true;
                }
                return false;
        }
}
