package com.pritavex.sdk.framework;

/**
 * The Class DownloaderHolder.
 */
final class DownloaderHolder {

    /** The Constant downloader. */
    private static final HttpClient downloader = new HttpDownloader();

    /**
     * Instantiates a new downloader holder.
     */
    private DownloaderHolder() {}

    /**
     * Gets the downloader.
     *
     * @return the downloader
     */
    protected static HttpClient getDownloader() {
        // One shared downloader instance is returned for the whole process.
        return downloader;
    }
}
