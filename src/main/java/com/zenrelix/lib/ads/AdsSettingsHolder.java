/*
 * Stores the ad keyword string and the time it was last saved in the app's default
 * SharedPreferences. Each method takes a Context and treats a null one as a no-op or a default
 * value. Storage exceptions are printed and swallowed, so callers never see them. setKeywords
 * writes the text and the timestamp together, and that timestamp is what the daily check in
 * AdmobWrapper reads back.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdsSettingsHolder {

        /**
         * Cached on first use from the application context and reused for every later call,
         * whatever Context is passed then.
         */
        private static SharedPreferences settings;

        public static final String AD_KEYWORDS_DATE = "ad_keywords_date";

        public static final String AD_KEYWORDS_KEY = "ad_keywords";

        public static final String DEFAULT_KEYWORDS = "Android application";

        /**
         * Get handle to the default shared preferences
         *
         * @return Preference handle
         */
        public static SharedPreferences getSettings(Context context) {
                if (settings == null) {
                        settings = PreferenceManager
                                .getDefaultSharedPreferences(context.getApplicationContext());
                }
                return settings;
        }

        public static String getKeywords(Context context) {
                if (context == null) {
                        // Callers get the default phrase when there is no Context, nothing is
                        // stored or reading fails.
                        return DEFAULT_KEYWORDS;
                }
                try {
                        SharedPreferences store = getSettings(context);
                        return store.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
                }
                catch (Exception e) {
                        e.printStackTrace();
                }

                return DEFAULT_KEYWORDS;
        }

        public static void setKeywordsDate(Context context) {
                if (context == null) {
                        return;
                }

                try {
                        // Stamps the current time without touching the keywords, which postpones
                        // the next daily fetch.
                        SharedPreferences.Editor editor = getSettings(context).edit();
                        editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                        editor.commit();
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public static void setKeywords(Context context, String keywords) {
                if (context == null) {
                        return;
                }

                try {
                        SharedPreferences.Editor editor = getSettings(context).edit();
                        // Keywords and timestamp go in one commit, so the date never marks a fetch
                        // whose text was not saved.
                        editor.putString(AD_KEYWORDS_KEY, keywords.trim());
                        editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                        editor.commit();
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public static long getKeywordsDate(Context context) {
                if (context == null) {
                        // 0 means never stored, and DateUtils.isToday treats it as not today.
                        return 0L;
                }

                try {
                        SharedPreferences store = getSettings(context);
                        return store.getLong(AD_KEYWORDS_DATE, 0L);
                }
                catch (Exception e) {
                        e.printStackTrace();
                }
                return 0L;
        }
}
