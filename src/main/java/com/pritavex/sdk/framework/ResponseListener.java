package com.pritavex.sdk.framework;

import android.os.Parcelable;

/** Receives the result of an asynchronous request. */
interface ResponseListener<T extends Parcelable> {
    void onResponse(T response);

    /**
     * Failures arrive as unchecked exceptions, not as TUException.
     */
    void onError(RuntimeException e);
}
