package com.calldorado.manual_search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Search;
import com.calldorado.util.CryptoUtils;
import com.calldorado.util.EncodingUtils;

/**
 * A number search the user starts by hand (from the search badge). The request goes out as an
 * encrypted SEARCH broadcast marked manualSearch; CommReplyReceiver reports back through onSearchSucceeded()
 * (result stored) or onSearchFailed(error).
 */
public final class ManualSearchHandler {

    private static final String TAG = "ManualSearchHandler";
    private final Context context;

    private ManualSearchHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ManualSearchHandler create(Context context) {
        return new ManualSearchHandler(context);
    }

    public void startSearch(String number) {
        DebugLog.d(TAG, "startSearch " + number);
        CalldoradoApplication.getInstance(context).getClientConfig().setManualSearch(true);
        byte[] iv = CryptoUtils.generateIv();
        Intent searchIntent = new Intent("com.calldorado.android.intent.SEARCH");
        searchIntent.putExtra("iv", iv);
        searchIntent.putExtra("phone", EncodingUtils.encode(CryptoUtils.encrypt(number.getBytes(), iv)));
        searchIntent.putExtra("isAb", false);
        searchIntent.putExtra("manualSearch", true);
        searchIntent.setPackage(context.getPackageName());
        context.sendBroadcast(searchIntent);
    }

    /** The search succeeded: its result is shown on the caller screen. */
    public void onSearchSucceeded() {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();
        clientConfig.setManualSearch(false);
        Search search = clientConfig.getServerSearch();
        DebugLog.d(TAG, "Manual search result " + search);
        Bundle bundle = new Bundle();
        bundle.putBoolean("manualSearch", true);
        bundle.putString("search", Search.toJson(search).toString());
        bundle.putString("from", TAG);
        Intent intent = new Intent(context, CallerIdActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The search failed. */
    public void onSearchFailed(String error) {
        ManualSearchStatus.getInstance(context).reportError(error);
    }
}
