package com.pritavex.sdk.framework;

import java.util.ArrayList;
import java.util.List;

/** Log lines waiting to be written; getLines hands them over and empties the buffer. */
class LogBuffer {
    private final List<String> lines = new ArrayList<String>();

    synchronized void add(String line) {
        lines.add(line);
    }

    synchronized List<String> getLines() {
        // Copying and clearing under one lock means a concurrently added line lands in exactly one
        // batch.
        List<String> out = new ArrayList<String>(lines);
        lines.clear();
        return out;
    }
}
