package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/** HTTP download and upload of a test file; throughput in kbit/s. Null when the test failed. */
class TransferTester {

    static Bundle runDownloadTest(Context context, String url, int timeoutMs, boolean background) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // The clock starts before getInputStream, so connecting and the first response count
            // against throughput.
            long start = System.nanoTime();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16384];
            long bytes = 0L;
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes += read;
                // The limit is checked only after each chunk of up to 16 KiB. Bytes read before it
                // still count, and the result is returned as a normal one.
                if ((System.nanoTime() - start) / 1000000L > timeoutMs) {
                    break;
                }
            }
            in.close();
            return result(true, target, bytes, System.nanoTime() - start, connection.getResponseCode());
        } catch (Exception e) {
            // Any failure, including an error status that getInputStream throws on, yields null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Bundle runUploadTest(int size, String url, Context context, int timeoutMs, boolean background) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The fixed length means exactly size bytes must be written; the buffer is all zeros.
            connection.setFixedLengthStreamingMode(size);
            long start = System.nanoTime();
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[16384];
            int sent = 0;
            while (sent < size) {
                // The last chunk is what remains; for example, size 40,000 gives 16384, 16384 and
                // 7232.
                int chunk = Math.min(buffer.length, size - sent);
                out.write(buffer, 0, chunk);
                sent += chunk;
            }
            out.close();
            // Waiting for the reply is part of the timed span.
            int status = connection.getResponseCode();
            return result(false, target, sent, System.nanoTime() - start, status);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bundle result(boolean download, URL target, long bytes, long nanos, int status)
            throws Exception {
        Bundle b = new Bundle();
        // For example, 5,242,880 bytes in 4 s give 5,242,880 × 8 / 1000 / 4 = 10,485.76 kbit/s.
        double kbps = nanos <= 0L ? 0.0 : bytes * 8.0 / 1000.0 / (nanos / 1e9);
        // A failed name lookup throws here, so the test yields null even after the transfer
        // finished.
        String ip = InetAddress.getByName(target.getHost()).getHostAddress();
        if (download) {
            b.putString(BroadcastKeys.getDownloadServerKey(), target.getHost());
            b.putString(BroadcastKeys.getDownloadIpKey(), ip);
            b.putDouble(BroadcastKeys.getDownloadThroughputKey(), kbps);
            b.putInt(BroadcastKeys.getDownloadStatusKey(), status);
        } else {
            b.putString(BroadcastKeys.getUploadServerKey(), target.getHost());
            b.putString(BroadcastKeys.getUploadIpKey(), ip);
            b.putDouble(BroadcastKeys.getUploadThroughputKey(), kbps);
            b.putInt(BroadcastKeys.getUploadStatusKey(), status);
        }
        return b;
    }
}
