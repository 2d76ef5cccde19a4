package com.pritavex.sdk.framework;

import java.util.Calendar;

/**
 * Bytes a throughput test of one size moves, the download file it fetches, and the calendar month
 * (ms) in which its data is counted.
 */
class QuotaWindow {
    private final NetworkTypeResolver size;

    QuotaWindow(NetworkTypeResolver size) {
        this.size = size;
    }

    /**
     * Medium 5 MiB, large 20 MiB, continuous 2 MiB, any other size 1 MiB.
     */
    long getDownloadBytes() {
        switch (size) {
            case MEDIUM_TEST: return 5L * 1024 * 1024;
            case LARGE_TEST: return 20L * 1024 * 1024;
            case CONTINUOUS_TEST: return 2L * 1024 * 1024;
            default: return 1024L * 1024;
        }
    }

    long getUploadBytes() {
        // Half of the download; for example, medium uploads 2,621,440 bytes.
        return getDownloadBytes() / 2;
    }

    int getUploadSize() {
        // The largest upload, 10 MiB, fits in an int.
        return (int) getUploadBytes();
    }

    /** Name of the download file, appended to the download URL. */
    String getFileSuffix() {
        // For example, "/5120KB.bin" for the medium test.
        return "/" + (getDownloadBytes() / 1024) + "KB.bin";
    }

    /**
     * Local midnight of the 1st of the current month, in the default time zone.
     */
    long getStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    long getEnd() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getStart());
        // The end is exclusive; adding a month rolls December into January of the next year.
        c.add(Calendar.MONTH, 1);
        return c.getTimeInMillis();
    }
}
