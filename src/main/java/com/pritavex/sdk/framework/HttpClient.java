package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;

/** Downloads by HTTP GET. */
interface HttpClient {
    /**
     * Returns the response directly to the caller.
     */
    HttpResponse download(URL url);

    /**
     * The asynchronous form of the same download.
     */
    void downloadAsync(UrlRequest<HttpResponse> request, Context context);
}
