package com.calldorado.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Calling codes by ISO 3166 region code (for example "DK" to 45), from libphonenumber's metadata.
 */
public class CountryCodes {

    public Map<String, Integer> getCallingCodes() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Map<String, Integer> codes = new HashMap<>();
        for (String region : util.getSupportedRegions()) {
            // A new map on each call. Regions that share a code each get their own entry, for
            // example "US" and "CA" both map to 1.
            codes.put(region, util.getCountryCodeForRegion(region));
        }
        return codes;
    }
}
