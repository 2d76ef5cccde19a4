package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads an export or log zip by HTTP POST to the upload address of the configuration
 * (PreferenceStore setting "UploadURL"). The deployment key, the data set name and the kind go in
 * the query; the zip is the body.
 */
class FileUploader {
    private static final String TAG = "TNAT_SDK_FileUploader";

    static boolean uploadFile(Context context, String key, String name, File file, boolean isLog) {
        // Without a configured upload address nothing is sent and the upload fails.
        String base = PreferenceStore.getStringPreference(context, ConfigKeys.uploadUrlKey, null);
        // A missing path or a directory fails before any connection is opened.
        if (base == null || base.isEmpty() || file == null || !file.isFile()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            // A null key or name is sent as an empty value, and every value is URL-encoded; the
            // type is "log" or "data".
            String query = "key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8")
                    + "&name=" + URLEncoder.encode(name == null ? "" : name, "UTF-8")
                    + "&file=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&type=" + (isLog ? "log" : "data");
            // When the configured address already has a query, the parameters are appended with
            // "&".
            URL url = new URL(base + (base.contains("?") ? "&" : "?") + query);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The setting is in seconds, so 30 becomes 30000 ms.
            connection.setConnectTimeout(SdkConfig.getTimeoutSeconds() * 1000);
            connection.setReadTimeout(SdkConfig.getTimeoutSeconds() * 1000);
            connection.setRequestProperty("Content-Type", "application/zip");
            // The body is streamed without buffering and must be exactly file.length() bytes; if
            // the file changes size during the upload, the write fails.
            connection.setFixedLengthStreamingMode(file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when a write throws, and closing the output ends
                // the body before the response is read.
                in.close();
                out.close();
            }
            int status = connection.getResponseCode();
            // Only a 2xx status counts as success; redirects and error statuses return false.
            return status >= 200 && status < 300;
        } catch (Exception e) {
            QuotaLogger.logError(TAG, "Upload of " + file.getName() + " failed", e);
            return false;
        } finally {
            // Runs on success, failure and exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
