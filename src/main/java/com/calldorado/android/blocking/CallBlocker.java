package com.calldorado.android.blocking;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.callerid.CallManager;
import app.callerid.PhoneStateStore;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.util.CountryCodes;

import java.util.Locale;

/**
 * Decides on a ringing call whether it is blocked (a stored number or prefix, a hidden number or
 * an international number as set in BlockActivity) and then hangs up or mutes it, as the block
 * type says. A blocked call is marked in the phone state and in the config, so the after-call
 * screen is skipped for it.
 */
public final class CallBlocker {

    private static final String TAG = "CallBlocker";

    private CallBlocker() {
    }

    public static void checkNumber(Context context, PhoneStateStore phoneStateStore, String number) {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        boolean block;
        if (isHiddenNumber(number)) {
            block = clientConfig.isHiddenNumbersEnabled();
        } else {
            block = new BlockDbHandler(context).isBlocked(number)
                    || (clientConfig.isInternationalNumbersEnabled() && isInternational(context, number));
        }
        DebugLog.d(TAG, "checkNumber " + number + " block=" + block);
        if (!block) {
            return;
        }
        phoneStateStore.setBlocked(true);
        clientConfig.setNumberBlocked(true);
        CallManager callManager = CallManager.getInstance(context);
        if ("Mute".equals(clientConfig.getBlockType())) {
            phoneStateStore.setMutePressed(true);
            callManager.muteCall2(true);
        } else {
            callManager.hangUpCall();
        }
    }

    private static boolean isHiddenNumber(String number) {
        return TextUtils.isEmpty(number) || number.replaceAll("[()]", "").startsWith("-");
    }

    /**
     * A number written with a calling code (+ or 00) is international unless the code is the one
     * of the network's (else the SIM's) country.
     */
    private static boolean isInternational(Context context, String number) {
        String cleaned = BlockDbHandler.cleanNumber(number);
        if (!cleaned.startsWith("+")) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getSimCountryIso();
        }
        Integer home = TextUtils.isEmpty(iso) ? null : new CountryCodes().getCallingCodes().get(iso.toUpperCase(Locale.ENGLISH));
        return home == null || !cleaned.startsWith("+" + home);
    }
}
