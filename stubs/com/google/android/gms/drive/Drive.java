// Stand-in for com.google.android.gms.drive.Drive of play-services-drive (the old Drive Android
// API, not served). Only the members the app calls. The Drive "server" is a local folder
// (see LocalDrive); connecting still goes through Google Play services as before.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<PlayServicesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlayServicesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                      Api.ApiOptions.NoOptions options,
                                                      GoogleApiClient.ConnectionCallbacks callbacks,
                                                      GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlayServicesClient();
                }
            }, new Api.ClientKey<PlayServicesClient>());

    /** The connection itself belongs to Google Play services; this client only says so. */
    static final class PlayServicesClient implements Api.Client {
        private boolean connected;

        /**
         * Unlike the real Drive client, connect binds no service and reports nothing to its
         * callbacks, so isConnected stays false.
         */
        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) { }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return true; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
        @Override public boolean requiresAccount() { return true; }
        @Override public boolean requiresGooglePlayServices() { return true; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }

    private Drive() {
    }
}
