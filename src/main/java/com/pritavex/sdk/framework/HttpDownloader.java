/*
 * Fetches a URL over HttpURLConnection and wraps the status, headers and body in a
 * ParcelableHttpResponse. The synchronous download calls fetch directly when it is off the main
 * thread; on the main thread it runs fetch in an AsyncTask and blocks on its result. The
 * asynchronous download runs fetch on the inherited executor and hands the result to the task's
 * callback, through a main-looper Handler if the request came from the main thread, otherwise
 * directly on the worker thread. Any exception in fetch yields a null response.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The Class HttpDownloader.
 */
class HttpDownloader extends AbstractRequester implements HttpClient {

    /** The Constant TAG. */
    private static final String TAG = "TUDownloaderImpl";

    /**
     * Download.
     *
     * @param url the url
     * @return the http response
     */
    @Override
    public HttpResponse download(final URL url) {
        // The main-thread path still blocks the caller, because downloadOnTask waits on the
        // AsyncTask's result.
        return SdkUtilityFunctions.isMainThread() ? this.downloadOnTask(url) : this.fetch(url);
    }

    /**
     * Download async.
     *
     * @param task the task
     * @param context the context
     */
    @Override
    public void downloadAsync(final UrlRequest<HttpResponse> task, final Context context) {
        // The check must run here on the calling thread; inside the Runnable it would test the
        // executor's thread instead.
        final boolean mainThread = SdkUtilityFunctions
                .isMainThread();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse result = HttpDownloader.this.fetch(task.getUrl());
                if (mainThread) {
                    final Bundle data = new Bundle();
                    // The response travels in the message bundle under "RESULT" and is passed to a
                    // ResponseCallback built around the task's callback, which the Handler runs on
                    // the main looper.
                    data.putParcelable("RESULT", result);
                    final Message msg = new Message();
                    msg.setData(data);
                    new Handler(Looper.getMainLooper(),
                            new AbstractRequester.ResponseCallback<HttpResponse>(task.getCallback()))
                            .sendMessage(msg);
                } else {
                    if (result != null) {
                        task.getCallback().onResponse(result);
                    } else {
                        // On this branch the callback never gets null: a failed fetch is replaced
                        // by the default response.
                        task.getCallback().onResponse(AbstractRequester.defaultResponse());
                    }
                }
            }
        });

    }

    /**
     * Download on task.
     *
     * @param url the url
     * @return the http response
     */
    private HttpResponse downloadOnTask(final URL url) {
        final AsyncTask<Void, Void, HttpResponse> task = new DownloadTask(url);
        // get() blocks the calling thread until doInBackground returns.
        task.execute();
        try {
            return task.get();
        } catch (final InterruptedException | ExecutionException e) {
           Logger.log(LogLevel.WARNING.code, HttpDownloader.TAG, e.getMessage(), e);
        } catch (final Exception e) {
            Logger.log(LogLevel.WARNING.code, HttpDownloader.TAG, e.getMessage(), e);
        }
        // Reached on interruption or task failure, so callers must handle null.
        return null;
    }

    /**
     * The Class DownloadTask.
     */
    class DownloadTask extends AsyncTask<Void, Void, HttpResponse> {

        /** The url. */
        URL url;

        /**
         * Instantiates a new download task.
         *
         * @param url the url
         */
        DownloadTask(final URL url) {
            this.url = url;
        }

        /**
         * Do in background.
         *
         * @param params the params
         * @return the http response
         */
        @Override
        protected HttpResponse doInBackground(final Void... params) {
            return HttpDownloader.this.fetch(this.url);
        }
    }

    /**
     * Fetch.
     *
     * @param url the url
     * @return the http response
     */
    private HttpResponse fetch(final URL url) {
        HttpResponse response = null;
        HttpURLConnection urlConnection = null;
        final String tag = HttpDownloader.TAG;
        try {
            // A null URL skips the connection and returns null.
            if (url != null) {
                // get the HttpURLConnect
                final URLConnection connection = url.openConnection();

                // Connections that are not HTTP leave the response null.
                if (connection instanceof HttpURLConnection) {
                    urlConnection = (HttpURLConnection) connection;
                    final int status = urlConnection.getResponseCode();
                    final Map<String, List<String>> headers = urlConnection.getHeaderFields();
                    final int contentLength = urlConnection.getContentLength();

                    final InputStream stream;
                    // For 4xx and 5xx responses getInputStream throws, so the body is read from
                    // the error stream instead.
                    if (this.isErrorStatus(status)) {
                        stream = urlConnection.getErrorStream();
                    } else {
                        stream = urlConnection.getInputStream();
                    }
                    // contentLength is -1 when the server sends no length, and it is passed
                    // through unchanged.
                    final byte[] data = ByteProcessing.readBytes(stream, contentLength);
                    stream.close();
                    response = new ParcelableHttpResponse(status, headers, data);

                }
            }
        } catch (final Exception e) {
            Logger.log(LogLevel.DEBUG.priority, tag, "Exception: " + e.getMessage(), e);
            response = null;
        } finally {
            if (urlConnection != null) {
                // Runs on both success and exception, so the connection is released either way.
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Checks if is error status.
     *
     * @param status the status
     * @return true, if is error status
     */
    private boolean isErrorStatus(final int status) {
        // Tests the first decimal digit, for example 404 gives "404", which starts with "4", so
        // true; 302 gives false.
        final String code = String.valueOf(status);
        return code.startsWith("4") || code.startsWith("5");
    }
}
