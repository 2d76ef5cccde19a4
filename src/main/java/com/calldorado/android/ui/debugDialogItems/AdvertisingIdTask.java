/*
 * Static helpers for the debug screens. They hand out view ids, build a padded ScrollView, and
 * keep a network list in SharedPreferences. Two methods exchange the debug config with
 * debugConfigUrl through Volley: one fetches it and one posts it. Each network call builds and
 * starts its own RequestQueue. It calls RequestCallback.onStarted before enqueuing the request,
 * then calls onFinished once, on success or on error. A fetched config is parsed by ConfigParser.
 * Its DebugDataItem entries are refreshed, and the whole list is passed to CommReplyReceiver.
 */
package com.calldorado.android.ui.debugDialogItems;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.callerid.NetworkModelList;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calldorado.android.DebugLog;
import com.calldorado.android.actionreceiver.chain.CommReplyReceiver;
import com.calldorado.data.DebugDataItem;
import com.calldorado.util.ConfigParser;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingIdTask {
    /**
     * This counter is shared by all threads and callers of nextViewId. It starts at 1, so 0, which
     * is not a valid view id, is never handed out.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);
    private static final String TAG = AdvertisingIdTask.class.getSimpleName();

    /** Where the debug config is sent to and fetched from; a setting points it elsewhere (the local stand-in). */
    public static String debugConfigUrl = "https://debugconf.example/api/rootObject";

    /**
     * Returns the current counter value and advances the counter atomically. If another thread
     * changes the counter between get and compareAndSet, the loop retries. Ids stay between 1 and
     * 0x00FFFFFF, so the high byte is always zero.
     */
    public static int nextViewId() {
        int id;
        int nextId;
        do {
            id = idGenerator.get();
            nextId = id + 1;
            // Example: when id is 0x00FFFFFF, nextId would be 0x01000000, which is over the limit,
            // so it becomes 1. This call still returns 0x00FFFFFF.
            if (nextId > 0x00FFFFFF) nextId = 1; // loop back
        } while (!idGenerator.compareAndSet(id, nextId));
        return id;
    }

    /**
     * Builds a ScrollView meant for a LinearLayout parent. It has 20dp top and bottom margins and
     * 20dp left and right padding, each rounded up to whole pixels. When context is null, each of
     * these falls back to 0. Example: at density 1.33, 20dp is 26.6px, which ceil turns into 27.
     */
    public static ScrollView createScrollView(Context context) {
        ScrollView child = new ScrollView(context);
        // A height of 0 with weight 2 means the view's height comes from sharing the parent's free
        // vertical space with its siblings, in proportion to their weights.
        LinearLayout.LayoutParams redLayoutParam = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams
                .MATCH_PARENT,
                0, 2f);
        redLayoutParam.topMargin = context != null ? (int) Math.ceil(TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
        redLayoutParam.bottomMargin = context != null ? (int) Math.ceil(TypedValue
                .applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics
                                ())) : 0;
        // Stretches the scroll content to at least the viewport's height, so short content still
        // fills the view.
        child.setFillViewport(true);
        child.setLayoutParams(redLayoutParam);
        child.setPadding(context != null ? (int) Math.ceil(TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0,
                0,
                context != null ? (int) Math.ceil(TypedValue.applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics
                                ())) : 0, 0);
        return child;
    }

    /**
     * GETs the config from debugConfigUrl. On success it parses the response into a list,
     * refreshes each DebugDataItem in it and hands the list to CommReplyReceiver.processReply2.
     * onFinished is called whether parsing worked, failed or the request errored.
     */
    public static void fetchDebugConfig(final Context context, final RequestCallback callback) {
        String cloudUrl = debugConfigUrl;
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);

        // Start the queue
        mRequestQueue.start();

        // Formulate the request and handle the response.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, cloudUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        DebugLog.info(TAG, "Response: " + response.toString());
                        ArrayList<Object> replyList = null;
                        try {
                            // Any exception from parsing leaves replyList null. The else branch
                            // below then logs the failure instead of processing anything.
                            replyList = ConfigParser.parseConfig(context, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (replyList != null) {

                            for (Object object : replyList) {
                                // Only DebugDataItem entries are refreshed here. Other entries in
                                // the list are passed on untouched.
                                if (object instanceof DebugDataItem) {
                                    DebugDataItem debugDataItem = (DebugDataItem)object;
                                    debugDataItem.refresh();
                                }
                            }

                            DebugLog.debug(TAG, "Debug config parsed: " + replyList.toString());
                            CommReplyReceiver commReplyReceiver = new CommReplyReceiver(context);
                            commReplyReceiver.processReply2(null, replyList, null);
                        } else {
                            DebugLog.error(TAG, "Parsing error, replylist is null");
                        }
                        callback.onFinished();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                DebugLog.error(TAG, "error=" + error.toString());
                callback.onFinished();

            }
        });
        // onStarted runs before the request is queued, so a caller always sees it before the
        // matching onFinished.
        callback.onStarted();
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }

    /**
     * POSTs the object built by ConfigParser.buildRequestObject to debugConfigUrl. If building
     * throws a JSONException, objToSend stays null and the request is still sent with it. The
     * reply body is ignored, and either outcome only triggers onFinished.
     */
    public static void postDebugConfig(final Context context, final RequestCallback callback) {
        String cloudUrl = debugConfigUrl;
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);

        // Start the queue
        mRequestQueue.start();

        JSONObject objToSend = null;
        try {
            objToSend = ConfigParser.buildRequestObject(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (objToSend != null) {
            DebugLog.debug(TAG, "Obj to send: " + objToSend.toString());
        }

        // Formulate the request and handle the response.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, cloudUrl,
                objToSend,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Only completion is reported; the server's reply is not read.
                        callback.onFinished();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                DebugLog.error(TAG, "error=" + error.toString());
                callback.onFinished();
            }
        });
        callback.onStarted();
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }

    /**
     * Each fetch or post call invokes onStarted once and then onFinished once.
     */
    public interface RequestCallback {
        void onStarted();

        void onFinished();
    }

    /**
     * Stores the list's toString form in private preferences under a fixed key. apply writes it in
     * the background. The file name and key must match loadNetworkList.
     */
    public static void saveNetworkList(Context context, NetworkModelList networkModelList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences
                ("NETWORK_SHARED_PREFS", Context
                        .MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NETWORK_STORED_LIST_AS_STRING", networkModelList.toString());
        editor.apply();
    }

    public static NetworkModelList loadNetworkList(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences
                ("NETWORK_SHARED_PREFS", Context
                        .MODE_PRIVATE);
        NetworkModelList networkModelList = new NetworkModelList();
        // Hands the stored string to parseNetworkModels, which gets null if nothing has been saved
        // yet. Saving and loading only round-trip if toString and parseNetworkModels agree on the
        // format.
        return networkModelList.parseNetworkModels(sharedPreferences.getString
                ("NETWORK_STORED_LIST_AS_STRING", null));

    }
}
