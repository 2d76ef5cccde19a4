package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;
import java.util.Map;

/** Sends form data by HTTP POST. */
interface Provider {
    HttpResponse send(URL url, Map<String, String> data, Context context);

    /**
     * Unlike send, this returns nothing to the caller.
     */
    void execute(HeaderedUrlRequest<HttpResponse> request, Context context);
}
