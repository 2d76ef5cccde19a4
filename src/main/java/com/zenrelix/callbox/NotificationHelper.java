/*
 * On Android O and later, creates four notification channels, all with low importance, and takes
 * their display names from string resources. setupChannels is the only caller of the channel
 * builders. The builders use O-only APIs, so they are reached only past the SDK check. Any failure
 * is logged and sent to Crashlytics instead of being thrown. Instances come from the of factory
 * and only hold the context.
 */
package com.zenrelix.callbox;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class NotificationHelper
{
  private static final String TAG = "NotificationHelper";

  private final Context mContext;

  static final String CHANNEL_1 = "channel_01";
  static final String CHANNEL_2 = "channel_02";
  static final String CHANNEL_3 = "channel_03";
  /**
   * Public, unlike the other three ids, which are package-private.
   */
  public static final String CHANNEL_4 = "channel_04";

  public static NotificationHelper of(Context context) {
    return new NotificationHelper(context);
  }

  private NotificationHelper(Context context)
  {
    mContext = context;
  }

  private NotificationManager getManager()
  {
    final String nm = Context.NOTIFICATION_SERVICE;
    return (NotificationManager) mContext.getSystemService(nm);
  }

  @TargetApi(Build.VERSION_CODES.O)
  private NotificationChannel newChannel1() {
    final String channelName = mContext.getString(R.string.notif_call_recording);
    final NotificationChannel channel =
            new NotificationChannel(CHANNEL_1, channelName, NotificationManager.IMPORTANCE_LOW);
    return channel;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private NotificationChannel newChannel2() {
    final String channelName = mContext.getString(R.string.notif_after_call);
    final NotificationChannel channel =
            new NotificationChannel(CHANNEL_2, channelName, NotificationManager.IMPORTANCE_LOW);
    return channel;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private NotificationChannel newChannel3() {
    final String channelName = mContext.getString(R.string.notif_system);
    final NotificationChannel channel =
        new NotificationChannel(CHANNEL_3, channelName, NotificationManager.IMPORTANCE_LOW);
    return channel;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private NotificationChannel newChannel4() {
    final String channelName = mContext.getString(R.string.google_drive);
    final NotificationChannel channel =
            new NotificationChannel(CHANNEL_4, channelName, NotificationManager.IMPORTANCE_LOW);
    return channel;
  }

  void setupChannels()
  {
    // Earlier versions have no channels, so nothing is done.
    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
      // Creating a channel whose id already exists does not duplicate it, so this can run more
      // than once.
      try {
        final NotificationManager manager = getManager();
        manager.createNotificationChannel(newChannel1());
        manager.createNotificationChannel(newChannel2());
        manager.createNotificationChannel(newChannel3());
        manager.createNotificationChannel(newChannel4());
      } catch (Exception ex) {
        Log.e(TAG, "setupChannels", ex);
        Crashlytics.logException(ex);
      }
    }
  }
}
