package com.pritavex.sdk.framework;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for requesters that run work on a shared pool of ten threads and send results back through
 * an Android Handler. ResponseCallback reads a Parcelable stored in the message Bundle under
 * resultKey and passes it to a ResponseListener. It reports a missing or unreadable result through
 * onError instead.
 */
abstract class AbstractRequester {

    /**
     * *********
     * Private vars            *
     * **********
     */
    private static final int poolSize = 10;
    /**
     * Bundle key under which a result must be stored for ResponseCallback to find it.
     */
    @SuppressWarnings("WeakerAccess")
    protected static final String resultKey = "RESULT";

    @SuppressWarnings("WeakerAccess")
    protected final ExecutorService executor;

    @SuppressWarnings("WeakerAccess")
    protected AbstractRequester() {
        // Each instance builds its own pool of poolSize (10) threads, so two requesters mean
        // twenty worker threads.
        this.executor = Executors.newFixedThreadPool(poolSize);
    }

    /** The response handed to a callback when a request brought none: status 0, no body. */
    protected static HttpResponse defaultResponse() {
        return new ParcelableHttpResponse(0, new java.util.HashMap<String, java.util.List<String>>(), new byte[0]);
    }

    @SuppressWarnings("WeakerAccess")
    protected static RuntimeException newRequestException() {
        return new RuntimeException("Problem with Request.");
    }

    @SuppressWarnings("WeakerAccess")
    protected static class ResponseCallback<T extends Parcelable> implements Handler.Callback {
        /**
         * *********
         * Private vars            *
         * **********
         */
        private final ResponseListener<T> callback;

        @SuppressWarnings("WeakerAccess")
        protected ResponseCallback(ResponseListener<T> callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            T obj = null;
            try {
                // Any exception from getData or getParcelable is swallowed and leaves obj null, so
                // the failure is reported through onError.
                obj = msg.getData().getParcelable(resultKey);
            } catch (Exception ignored) {

            }

            if (obj != null) {
                callback.onResponse(obj);
            } else {
                callback.onError(newRequestException());
            }

            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }
}
