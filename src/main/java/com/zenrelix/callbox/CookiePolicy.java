/*
 * Decides whether to show the consent dialog and records when it has been accepted. Acceptance is
 * a single boolean in a private preference file. Until it is set, showCookieHint guesses from the
 * SIM country, the network country and the time zone whether the user may be in the EU, leaning
 * toward showing the hint when a check is inconclusive. checkCookiePolicy calls it and shows
 * CookieDialogFragment, whose button calls setTermsAccepted and whose message calls
 * showTosDetails.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CookiePolicy {

    public static final String TOS_LINK = "http://www.policyhost.example/privacypolicy.html";
    private static final String PREFERENCE_NAME = "CookiePolicyPreferences";
    private static final String TOS = "termsAccepted";

    /**
     * Returns true whenever the hint is due, even when showing the dialog threw and the error was
     * only logged.
     */
    public static boolean checkCookiePolicy(FragmentActivity activity) {

        boolean show = CookiePolicy.showCookieHint(activity.getApplicationContext());

        if (!show) {
            return false;
        }


        try {
            CookieDialogFragment newFragment = CookieDialogFragment.newInstance();
            newFragment.show(activity.getSupportFragmentManager(),
                    CookieDialogFragment.TAG);
        } catch (Exception e) {
            Log.e(TAG, "Consent - dialog show", e);
        }

        return true;

    }

    public static final String TAG = "CookiePolicy";


    public static String getPolicyText(Context context) {
        // The HTML becomes the dialog message, with the localized see-details string as the anchor
        // text.
        String text = context.getString(R.string.eu_consent_message) + " <a href='" + TOS_LINK + "'>" + context.getString(R.string.consent_see_details_btn) + "</a>";
        return text;
    }

    /**
     * Returns false when starting the browser intent threw, for example when no activity can
     * handle it.
     */
    public static boolean showTosDetails(Activity activity) {
        boolean success = false;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CookiePolicy.TOS_LINK));
            activity.startActivity(browserIntent);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Browser open failed", e);
        }

        return success;
    }

    public static void setTermsAccepted(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean(TOS, true);
            SharedPreferencesCompat.apply(editor);
        } catch (Exception e) {
            Log.e(TAG, "setTermsAccepted", e);
        }
    }


    /**
     * Returns false once accepted. Otherwise it returns true as soon as any country check matches.
     * It falls back to the isEuUser flag, which the SIM, network and time-zone steps below set in
     * turn.
     */
    public static boolean showCookieHint(Context context) {

        boolean cookieAccepted = false;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, 0);
        cookieAccepted = preferences.getBoolean(TOS, cookieAccepted);

        if (cookieAccepted) {
            return false;
        }

        // Entries are compared case-insensitively against the two-letter ISO codes reported by the
        // telephony service.
        List<String> countryCodes = new ArrayList<>();
        countryCodes.add("AT");
        countryCodes.add("BE");
        countryCodes.add("BG");
        countryCodes.add("HR");
        countryCodes.add("CY");
        countryCodes.add("CZ");
        countryCodes.add("DK");
        countryCodes.add("EE");
        countryCodes.add("FI");
        countryCodes.add("FR");
        countryCodes.add("GF"); // French Guiana
        countryCodes.add("PF"); // French Polynesia
        countryCodes.add("TF"); // French Southern Territories
        countryCodes.add("DE");
        countryCodes.add("GR");
        countryCodes.add("HU");
        countryCodes.add("IE");
        countryCodes.add("IT");
        countryCodes.add("LV");
        countryCodes.add("LT");
        countryCodes.add("LU");
        countryCodes.add("MT");
        countryCodes.add("NL");
        countryCodes.add("PL");
        countryCodes.add("PT");
        countryCodes.add("RO");
        countryCodes.add("SK");
        countryCodes.add("SI");
        countryCodes.add("ES");
        countryCodes.add("SE");
        countryCodes.add("ES"); // Canary Insl
        countryCodes.add("GB");
        countryCodes.add("RS"); // Serbia

        // stays true when a check fails, so the hint is shown in doubt
        boolean isEuUser = true;

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = manager.getSimCountryIso();
            if (countryIso != null && countryIso.length() == 2) {
                countryIso = countryIso.toUpperCase();
                for (int i = 0; i < countryCodes.size(); i++) {
                    if (countryCodes.get(i).equalsIgnoreCase(countryIso)) {
                        Log.v(TAG, "is EU User (sim)");
                        return true;
                    }
                }
            }
            // Reached only when the SIM check finished without an exception and found no match,
            // for example with no SIM country. An exception skips this line and keeps isEuUser
            // true.
            isEuUser = false;
        } catch (Exception e) {


        }
        TelephonyManager phoneManager;
        try {
            phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // CDMA phones skip the network-country check entirely. An exception here sets the flag
            // back to true.
            if (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String country = phoneManager.getNetworkCountryIso();
                if (country != null && country.length() == 2) {
                    country = country.toUpperCase();
                    for (int i = 0; i < countryCodes.size(); i++) {
                        if (countryCodes.get(i).equalsIgnoreCase(country)) {
                            Log.v(TAG, "is EU User (net)");
                            return true;
                        }
                    }
                }

            }

        } catch (Exception e) {
            isEuUser = true;
        }
        try {
            TimeZone tz = TimeZone.getDefault();
            String timeZoneId = tz.getID();
            timeZoneId = timeZoneId.toLowerCase();

            // A zone ID containing "euro" once lower-cased counts as EU: "Europe/Paris" becomes
            // "europe/paris" and returns true. IDs shorter than ten characters, such as "UTC", set
            // isEuUser and so show the hint. Longer non-matching ones like "America/Chicago" leave
            // the flag as the earlier checks set it.
            if (timeZoneId.length() >= 10) {
                if (timeZoneId.contains("euro")) {
                    Log.v(TAG, "is EU User (time)");
                    return true;
                }
            } else {
                isEuUser = true;
            }
        } catch (Exception e) {
            isEuUser = true;
        }

        if (isEuUser) {
            Log.v(TAG, "is EU User (err)");
            return true;
        }

        return false;


    }


}
