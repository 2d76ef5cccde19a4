/*
 * Value object for an ad provider index and a space-separated keyword string. It is built either
 * directly or from a JSON object with keys pi and kw, and it is split into a keyword set on
 * demand.
 */
package com.zenrelix.lib.ads;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationData {
        private static final String PROVIDER_ID = "pi";
        private static final String KEYWORDS = "kw";

        public MediationData(int provider, String keywords) {
                this.provider = provider;
                this.keywords = keywords;
        }

        public MediationData(String jsonString) throws JSONException {
                JSONObject jsRoot = new JSONObject(jsonString);
                // If either key is missing or has the wrong type, the JSON getters throw
                // JSONException to the caller.
                this.provider = jsRoot.getInt(PROVIDER_ID);
                this.keywords = jsRoot.getString(KEYWORDS);
        }

        public int provider;

        public String keywords;

        public Set<String> getKeywords(){
                // Null or empty text yields null, and so does text made only of spaces; "a  b a"
                // yields {a, b}.
                if ((this.keywords == null) || (this.keywords.length() == 0)) {
                        return null;
                }

                HashSet<String> keywordsSet = new HashSet<String>();

                String[] keywords = this.keywords.split(" ");
                for(String keyword : keywords) {
                        keyword = keyword.trim();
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
}
