/*
 * Sends form-style POST requests and wraps the status, headers and body in a
 * ParcelableHttpResponse. Both entry points end in postRequest, which must stay off the main
 * thread, where Android forbids network calls: send runs it on an AsyncTask and waits when called
 * from the main thread, and execute runs it on the inherited executor and hands the result to the
 * request's callback. Failures are printed and give a null response rather than an exception.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

class UrlRequestSender extends AbstractRequester implements Provider {

    @Override
    public HttpResponse send(URL targetUrl, Map<String, String> data, Context context) {
        if (SdkUtilityFunctions.isMainThread()) {
            // Blocks the calling main thread until the background POST finishes; returns null if
            // the wait throws.
            return sendInBackground(targetUrl, data, context);
        } else {
            return postRequest(targetUrl, data, context);
        }
    }

    @Override
    public void execute(final HeaderedUrlRequest<HttpResponse> request, final Context context) {
        // Read before handing off, since only here is the code still on the caller's thread.
        final boolean isMainThread = SdkUtilityFunctions.isMainThread();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = request.getHeaders();
                HttpResponse response = postRequest(request.getUrl(), data, context);

                // Main-thread callers get their callback on the main looper, carried in a Message
                // bundle under "RESULT"; other callers get it on the worker thread, with the
                // default response in place of null.
                if (isMainThread) {
                    Bundle resultBundle = new Bundle();
                    resultBundle.putParcelable("RESULT", response);
                    Message msg = new Message();
                    msg.setData(resultBundle);
                    ResponseCallback callback = new ResponseCallback(request.getCallback());
                    Handler messageForwarder = new Handler(Looper.getMainLooper(), callback);
                    messageForwarder.sendMessage(msg);
                } else {
                    if (response != null) {
                        request.getCallback().onResponse(response);
                    } else {
                        request.getCallback().onResponse(AbstractRequester.defaultResponse());
                    }
                }
            }
        });
    }

    private HttpResponse sendInBackground(URL targetUrl, Map<String, String> data, Context context) {
        BackgroundRequest request = new BackgroundRequest(targetUrl, data, context);
        request.execute();
        HttpResponse response = null;
        try {
            response = request.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private HttpResponse postRequest(URL targetUrl, Map<String, String> data, Context context) {
        HttpResponse response = null;
        if (targetUrl != null) {
            try {
                URLConnection connection = targetUrl.openConnection();
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpConnection = (HttpURLConnection) connection;
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setDoOutput(true);
                    DataOutputStream outputStream = new DataOutputStream(
                            httpConnection.getOutputStream());
                    // Builds the body as key=value pairs joined by &, e.g. {a=1, b=2} gives
                    // a=1&b=2 in map iteration order; nothing is URL-encoded and writeBytes keeps
                    // only the low byte of each char, so keys and values must already be encoded
                    // ASCII.
                    int loopCount = 0;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (loopCount != 0) {
                            outputStream.writeBytes("&");
                        }
                        outputStream.writeBytes(entry.getKey() + "=" + entry.getValue());
                        loopCount = 1;
                    }
                    outputStream.flush();
                    outputStream.close();
                    int statusCode = httpConnection.getResponseCode();
                    Map<String, List<String>> headers = httpConnection.getHeaderFields();
                    int contentLength = httpConnection.getContentLength();
                    InputStream responseStream;
                    // For 4xx and 5xx codes the body comes from the error stream, which can be
                    // null; a null stream gives an empty body, not null.
                    if (isErrorCode(statusCode)) {
                        responseStream = httpConnection.getErrorStream();
                    } else {
                        responseStream = httpConnection.getInputStream();
                    }
                    byte[] responseData = new byte[0];
                    if (responseStream != null) {
                        responseData = ByteProcessing.readBytes(responseStream, contentLength);
                        responseStream.close();
                    }
                    response = new ParcelableHttpResponse(statusCode, headers, responseData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Tests the first digit of the decimal code: 404 and 503 are errors, 200 and 302 are not, and
     * -1 from an unreadable status is not.
     */
    private boolean isErrorCode(int statusCode) {
        String statusStr = String.valueOf(statusCode);
        if (statusStr.startsWith("4") || statusStr.startsWith("5")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-static inner task, so it can call the outer postRequest.
     */
    class BackgroundRequest extends AsyncTask<Void, Void, HttpResponse> {
        URL url;
        Map<String, String> params;
        Context context;

        BackgroundRequest(URL targetUrl, Map<String, String> data, Context context) {
            url = targetUrl;
            params = data;
            this.context = context;
        }

        /**
         * The varargs parameter shadows the params field, so this.params is needed to reach the
         * request data.
         */
        @Override
        protected HttpResponse doInBackground(Void... params) {
            return postRequest(url, this.params, context);
        }
    }
}
