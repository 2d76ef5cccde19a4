/*
 * Keeps the app's cache directory under a size limit and copies files. cleanCacheIfNeeded adds up
 * the sizes of the plain files at the top level of the cache directory. When that sum exceeds the
 * limit, it tries to delete every entry listed there.
 */
package com.zenrelix.callbox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CacheUtil {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. A total exactly equal to this is kept.
     */
    private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024;

    static void cleanCacheIfNeeded(Context context) {
        long cacheSize = getCacheSize(context);
        if(cacheSize > MAX_CACHE_SIZE) {
            cleanCache(context);
        }
    }

    private static long getCacheSize(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File[] files = cacheDir.listFiles();
        long sum = 0;
        // listFiles returns null when the directory cannot be listed, so that case counts as an
        // empty cache.
        if(files == null || files.length == 0) return 0;
        for(File f : files) {
            // Subdirectories are not entered, so their contents do not count toward the size.
            if(f.isFile()) {
                sum += f.length();
            }
        }
        return sum;
    }

    private static void cleanCache(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File[] files = cacheDir.listFiles();
        if(files == null || files.length == 0) return;
        // Failed deletions are ignored, and File.delete cannot remove non-empty subdirectories.
        for(File f : files) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Copies src over dst in 1024-byte chunks. The nested finally blocks close both streams even
     * when a read or write throws.
     */
    static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
