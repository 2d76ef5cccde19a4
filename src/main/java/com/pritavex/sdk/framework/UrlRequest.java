package com.pritavex.sdk.framework;

import android.os.Parcelable;

import java.net.URL;

/** An asynchronous request: its address and the listener of its result. */
interface UrlRequest<T extends Parcelable> {
    URL getUrl();

    /**
     * The listener gets either onResponse with a T or onError.
     */
    ResponseListener<T> getCallback();
}
