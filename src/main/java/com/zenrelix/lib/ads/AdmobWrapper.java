/*
 * Holds the keyword endpoint and publisher ID as static settings and turns the stored keyword
 * string into a set for ad requests. It starts AdUpdateService when the stored fetch date is not
 * today and the network is usable. initAdmobWrapper should run before any fetch so that the
 * service reads the app-specific endpoint.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.zenrelix.lib.util.NetworkUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class AdmobWrapper {

        public static final String KEYWORD_URL_BASE = "http://cms.adhost.example/keywords/q/";

        /**
         * Mutable, and read by AdUpdateService at fetch time; initAdmobWrapper replaces it.
         */
        public static CharSequence KEYWORD_URL = KEYWORD_URL_BASE + "cdw";

        public static String ADMOB_PUBLISHER_ID;

        /**
         * Initializes static variables with application specific values.
         * @param appKeyword app keyword appended to the keyword URL
         * @param admobId Admob publisher ID
         */
        public static void initAdmobWrapper(CharSequence appKeyword, String admobId) {
                KEYWORD_URL = KEYWORD_URL_BASE + appKeyword;
                ADMOB_PUBLISHER_ID = admobId;
        }

        public static Set<String> getKeywords(Context context){

                String keywords = AdsSettingsHolder.getKeywords(context);
                // Splits on single spaces and drops blank tokens, so "news  sports news" gives
                // {news, sports}. An empty string or all-blank input returns null, not an empty
                // set.
                if (keywords.length() == 0) {
                        return null;
                }

                HashSet<String> keywordsSet = new HashSet<String>();

                StringTokenizer tokenizer = new StringTokenizer(keywords, " ", false);
                while (tokenizer.hasMoreTokens()) {
                        String keyword = tokenizer.nextToken().trim();
                        if (keyword.length() == 0) {
                                continue;
                        }
                        keywordsSet.add(keyword);
                }

                if (keywordsSet.size() == 0) {
                        return null;
                }

                return keywordsSet;
        }

        public static void getNewKeywords(Context context) {
                long date = AdsSettingsHolder.getKeywordsDate(context);
                Context appContext = context.getApplicationContext();

                // A date of 0, meaning never fetched, is not today, so the first call starts a
                // fetch whenever the network is up.
                if (!DateUtils.isToday(date) && NetworkUtils.isNetworkOK(appContext)) {
                        Intent updateIntent = new Intent(appContext, AdUpdateService.class);
                        appContext.startService(updateIntent);
                }
        }
}
