/*
 * When its notification is dismissed, stores the current time in whole seconds as the app-used
 * time and resets the new recordings count to 0.
 */
package com.zenrelix.callbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int notificationId = intent.getExtras().getInt("com.my.app.notificationId");
        // Milliseconds divided by 1000 give epoch seconds, cast to int.
        int gettime = (int) (System.currentTimeMillis() / 1000L);
        MainAppData.getInstance().setAppUsedTime(gettime);
        MainAppData.getInstance().setNewRecoringsCount(0);
    }
}
