package com.zenrelix.callbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * The app's notifications: the recording in progress (channel 1), new recordings after a call
 * (channel 2) and system messages such as an unlinked cloud account (channel 3).
 */
public class NotificationUtil {
    public static final int ID_RECORDING = 1;
    public static final int ID_NEW_RECORDINGS = 2;
    static final String EXTRA_NOTIFICATION_ID = "com.my.app.notificationId";

    private static PendingIntent openApp(Context c) {
        Intent intent = new Intent(c, CallRecorder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The channels are made before every use, so a message before the first recording has one too. */
    private static NotificationManager manager(Context c) {
        NotificationHelper.of(c).setupChannels();
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean hidden() {
        return MainAppData.getInstance().getHideIcon() || !MainAppData.getInstance().getDisplayNotifications();
    }

    /** The foreground notification of RecordService; blank when the app hides itself or notifications are off. */
    static Notification recordingNotification(Context c, String phone) {
        if (hidden()) {
            return new NotificationCompat.Builder(c, NotificationHelper.CHANNEL_1)
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.drawable.empty).build();
        }
        return new NotificationCompat.Builder(c, NotificationHelper.CHANNEL_1)
                .setSmallIcon(R.drawable.rec_button)
                .setContentTitle(c.getString(R.string.notif_call_recording))
                .setContentText(phone != null ? phone : "")
                .setOngoing(true)
                .setContentIntent(openApp(c))
                .build();
    }

    /** Counts a new recording and shows the count; dismissing it resets the count. */
    static void showNewRecording(Context c) {
        if (hidden()) {
            return;
        }
        int count = MainAppData.getInstance().getNewRecoringsCount() + 1;
        MainAppData.getInstance().setNewRecoringsCount(count);
        Intent dismissed = new Intent(c, NotificationDismissedReceiver.class);
        dismissed.putExtra(EXTRA_NOTIFICATION_ID, ID_NEW_RECORDINGS);
        Notification n = new NotificationCompat.Builder(c, NotificationHelper.CHANNEL_2)
                .setSmallIcon(R.drawable.rec_button)
                .setContentTitle(c.getString(R.string.notif_after_call))
                .setContentText(c.getString(R.string.notif_new_recordings, count))
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(openApp(c))
                .setDeleteIntent(PendingIntent.getBroadcast(c, ID_NEW_RECORDINGS, dismissed,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager(c).notify(ID_NEW_RECORDINGS, n);
    }

    /** System message; ids 4 Dropbox unlinked, 5 SpRecord unlinked, 6 no write permission. */
    public static void showNotification(int id, String text) {
        Context c = CallRecorderApp.getInstance();
        Notification n = new NotificationCompat.Builder(c, NotificationHelper.CHANNEL_3)
                .setSmallIcon(R.drawable.rec_button)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(c))
                .build();
        manager(c).notify(id, n);
    }

    /** Removes the new-recordings notification. */
    public static void clearNotification() {
        manager(CallRecorderApp.getInstance()).cancel(ID_NEW_RECORDINGS);
    }

    /** Removes every notification the app shows (the recording's foreground one stays while it runs). */
    public static void clearNotification(Context c) {
        manager(c).cancelAll();
    }
}
