/*
 * Persists mediation data (a provider index, a keyword string and the time they were last saved)
 * in a private SharedPreferences file separate from the default one. Reads return the defaults of
 * provider -1 and null keywords when the context is null, the value is absent or reading throws.
 * Writes return quietly in those cases and log exceptions under the class tag.
 * MediationUpdateService saves fetched data through setMediationData, and MediationWrapper reads
 * it back and checks the saved time to decide when to fetch again.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrelix.lib.util.SharedPreferencesCompat;

public class MediationSettingsHolder {

        private static final String TAG = "MediationSettingsHolder";
        /**
         * Created from the first Context passed in and reused afterwards; later contexts are
         * ignored.
         */
        private static SharedPreferences settings;

        private static final String AD_PREFERENCE_NAME = "ad_mediation_preference_store";

        private static final String AD_KEYWORDS_DATE = "ad_keywords_date";

        private static final String AD_KEYWORDS_KEY = "ad_keywords";

        private static final String AD_PROVIDER_KEY = "ad_provider";

        /**
         * Null and -1 act as "nothing stored" markers that MediationWrapper replaces with its own
         * defaults.
         */
        private static final String DEFAULT_KEYWORDS = null;

        private static final int DEFAULT_PROVIDER = -1;

        /**
         * Get handle to the mediation preferences
         *
         * @return Preference handle
         */
        public static SharedPreferences getSettings(Context context) {
                if (settings == null) {
                        settings = context.getSharedPreferences(AD_PREFERENCE_NAME,
                                Context.MODE_PRIVATE);
                }
                return settings;
        }

        public static MediationData getMediationData(Context context) {
                if (context == null) {
                        // Every path returns a new object, so callers may change its fields
                        // without affecting storage.
                        return new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
                }

                try {
                        SharedPreferences store = getSettings(context);
                        String keywords = store.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
                        int provider = store.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
                        return new MediationData(provider, keywords);
                }
                catch (Exception e) {
                        // A failed read falls through to the same defaults that a missing Context
                        // gets.
                        Log.e(TAG, "getKeywords", e);
                }

                // fallback mediation data
                return new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
        }

        public static String getKeywords(Context context) {
                if (context == null) {
                        return DEFAULT_KEYWORDS;
                }

                try {
                        SharedPreferences store = getSettings(context);
                        return store.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
                }
                catch (Exception e) {
                        Log.e(TAG, "getKeywords", e);
                }

                return DEFAULT_KEYWORDS;
        }

        /**
         * Returns -1 when nothing is stored, so callers must range-check it, as
         * MediationWrapper.getMediationData does.
         */
        public static int getProvider(Context context) {
                if (context == null) {
                        return DEFAULT_PROVIDER;
                }

                try {
                        SharedPreferences store = getSettings(context);
                        return store.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
                }
                catch (Exception e) {
                        Log.e(TAG, "getProvider", e);
                }

                return DEFAULT_PROVIDER;
        }

        public static void setKeywordsDate(Context context) {
                if (context == null) {
                        return;
                }

                try {
                        SharedPreferences.Editor editor = getSettings(context).edit();
                        // Only the time changes, so the stored provider and keywords stay in use
                        // while the next fetch is postponed.
                        editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                        SharedPreferencesCompat.apply(editor);
                }
                catch (Exception e) {
                        Log.e(TAG, "setKeywordsDate", e);
                }
        }

        public static void setKeywords(Context context, String keywords) {
                if (context == null) {
                        return;
                }

                try {
                        SharedPreferences.Editor editor = getSettings(context).edit();
                        // Also refreshes the saved time, so newDataRequred in MediationWrapper
                        // counts its interval from this write.
                        editor.putString(AD_KEYWORDS_KEY, keywords.trim());
                        editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                        SharedPreferencesCompat.apply(editor);
                }
                catch (Exception e) {
                        Log.e(TAG, "setKeywords", e);
                }
        }

        public static void setMediationData(Context context, MediationData mData) {
                if (context == null) {
                        return;
                }

                try {
                        SharedPreferences.Editor editor = getSettings(context).edit();
                        // Keywords, provider and time are put into one editor and applied
                        // together, which keeps the saved time tied to the data it describes.
                        editor.putString(AD_KEYWORDS_KEY, mData.keywords);
                        editor.putInt(AD_PROVIDER_KEY, mData.provider);
                        editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                        SharedPreferencesCompat.apply(editor);
                }
                catch (Exception e) {
                        Log.e(TAG, "setKeywords", e);
                }
        }

        public static long getKeywordsDate(Context context) {
                if (context == null) {
                        // 0 means never saved, and MediationWrapper treats any value at or below 0
                        // as needing an immediate fetch.
                        return 0L;
                }

                try {
                        SharedPreferences store = getSettings(context);
                        return store.getLong(AD_KEYWORDS_DATE, 0L);
                }
                catch (Exception e) {
                        Log.e(TAG, "getKeywordsDate", e);
                }
                return 0L;
        }
}
