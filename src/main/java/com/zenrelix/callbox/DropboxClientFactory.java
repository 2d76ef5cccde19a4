package com.zenrelix.callbox;

import android.preference.PreferenceManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one Dropbox client the app uses, built from the stored access token. The setting
 * PREF_DROPBOX_SERVER (e.g. "http://127.0.0.1:8080") sends every Dropbox call to that server
 * instead of the Dropbox hosts.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        OkHttpClient.Builder builder = OkHttp3Requestor.defaultOkHttpClientBuilder();
        final String server = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance())
                .getString("PREF_DROPBOX_SERVER", null);
        if (server != null && server.length() > 0) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl base = HttpUrl.parse(server);
                    HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            });
        }
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("callbox")
                .withHttpRequestor(new OkHttp3Requestor(builder.build()))
                .build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
