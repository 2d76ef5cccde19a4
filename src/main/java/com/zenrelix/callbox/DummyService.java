/*
 * Starts in the foreground with a blank notification on channel_01, then at once leaves
 * foreground, removing the notification, and stops itself; binding returns null.
 */
package com.zenrelix.callbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class DummyService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        String CHANNEL_ID = "channel_01";


        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.empty).setContentTitle("")
                .setContentText("").setContentIntent(pendingIntent).build();

        // The id passed to startForeground must not be zero.
        startForeground(1337, notification);
        stopForeground(true);

        stopSelf();
    }
}
