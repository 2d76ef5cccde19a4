package com.calldorado.android.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.callerid.CallSettings;

import com.calldorado.android.DebugLog;
import com.calldorado.data.Search;

/**
 * Sets the overlay's call-back reminder: an alarm at the chosen time (epoch ms) whose receiver
 * posts a notification "call back <number>" that opens the dialler. The name comes from the
 * search result when there is one.
 */
public class ReminderTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = ReminderTask.class.getSimpleName();
    static final String ACTION_REMINDER = "com.calldorado.android.intent.REMINDER";
    static final String EXTRA_NUMBER = "number";
    static final String EXTRA_NAME = "name";
    private static final String CHANNEL_ID = "cdo_reminders";

    private final Context context;
    private final String number;
    private final long millis;
    private final Search search;

    public ReminderTask(Context context, String number, long millis, Search search) {
        this.context = context.getApplicationContext();
        this.number = number;
        this.millis = millis;
        this.search = search;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        String name = null;
        if (search != null && Search.hasItems(search)) {
            name = search.getItems().get(0).getName();
        }
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_REMINDER);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_NAME, name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, number.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        DebugLog.d(TAG, "reminder for " + number + " at " + millis);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean set) {
        if (set) {
            Toast.makeText(context, CallSettings.getInstance(context).reminderActivatedText, Toast.LENGTH_SHORT).show();
        }
    }

    /** Posts the reminder notification when the alarm goes off. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra(EXTRA_NUMBER);
            if (TextUtils.isEmpty(number)) {
                return;
            }
            String name = intent.getStringExtra(EXTRA_NAME);
            CallSettings.StringResourcesBase strings = CallSettings.getInstance(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, strings.reminderLabel,
                        NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(TextUtils.isEmpty(name) ? strings.reminderLabel : name)
                    .setContentText(strings.callBackNumberText.replace("###", number))
                    .setContentIntent(PendingIntent.getActivity(context, number.hashCode(), dial,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            manager.notify(TAG, number.hashCode(), builder.build());
        }
    }
}
