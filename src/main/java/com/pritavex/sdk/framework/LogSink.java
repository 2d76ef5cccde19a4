/*
 * String key-value store contract: store, read back by key, and clear everything.
 */
package com.pritavex.sdk.framework;

interface LogSink {

    void putValue(String key, String value);

    void clearValues();

    String getValue(String key);
}
