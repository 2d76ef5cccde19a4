package com.pritavex.sdk.framework;

import android.os.Parcelable;

import java.util.Map;

/** A request that also sends headers (or form fields). */
interface HeaderedUrlRequest<T extends Parcelable> extends UrlRequest<T> {
    /**
     * The headers (or form fields) to send, by name.
     */
    Map<String, String> getHeaders();
}
