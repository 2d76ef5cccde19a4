/*
 * Turns a file into a URI that other apps can open. It first asks FileProvider under the given
 * authority. If the file lies outside the provider's configured paths, that call throws
 * IllegalArgumentException, which is reported and then handled by platform level. Below Android N
 * a plain file URI is returned. On N and later the file is copied into the app cache, and a
 * provider URI for the copy is returned.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

class ContentUriProvider {

    static Uri getUriForFile(@NonNull Context context, @NonNull String appName, @NonNull File file) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, appName, file);
            return uri;
        } catch (IllegalArgumentException ex) {
            Crashlytics.logException(ex);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.w(ContentUriProvider.class.getSimpleName(), "Returning Uri.fromFile to avoid 'external-path' bug for pre-N devices", ex);
                uri =  Uri.fromFile(file);
            } else {
                Log.w(ContentUriProvider.class.getSimpleName(), "ANR Risk -- Copying the file to cache to avoid 'external-path' bug for N+ devices", ex);
                File cacheDir = context.getApplicationContext().getCacheDir();
                // The copy keeps the original file name, and the copy runs on the calling thread.
                File cacheFile = new File(cacheDir.getAbsolutePath(), file.getName());
                uri = null;
                // clean old files if needed
                CacheUtil.cleanCacheIfNeeded(context);

                try {
                    CacheUtil.copyFile(file, cacheFile);
                    Log.i(ContentUriProvider.class.getSimpleName(), "Completed Android N+ file copy. Attempting to return the cached file");
                    uri = FileProvider.getUriForFile(context, appName, cacheFile);
                } catch (IOException e) {
                    Log.e(ContentUriProvider.class.getSimpleName(), "Failed to copy the file", e);
                    Crashlytics.logException(e);
                } catch (OutOfMemoryError e){
                    Log.e(ContentUriProvider.class.getSimpleName(), "Failed to copy the file - OutOfMemoryError", e);
                    Crashlytics.logException(e);
                }
            }
            // Null when the copy failed with an IOException or OutOfMemoryError, so callers must
            // handle a null result.
            return uri;
        }
    }
}
