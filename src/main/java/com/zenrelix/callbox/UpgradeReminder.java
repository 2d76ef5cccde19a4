package com.zenrelix.callbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenrelix.lib.util.SharedPreferencesCompat;

/**
 * Offers the premium upgrade to users who are not premium, once enough launches and days have
 * passed since the first launch; "no thanks" stops the offers. Counts like AppRater.
 */
public class UpgradeReminder {
    private static final String TAG = "UpgradeReminder";
    private final static int LAUNCHES_UNTIL_PROMPT = 5;
    private final static int DAYS_UNTIL_PROMPT = 2;

    /** Returns true only when the offer was shown on this launch. */
    public static boolean app_launched(final FragmentActivity activity) {
        try {
            // Premium users never add to the launch count.
            if (MainAppData.getInstance().isPremium()) {
                return false;
            }
            SharedPreferences prefs = activity.getSharedPreferences(Consts.UPGRADE_REMINDER_PREF, 0);
            if (prefs.getBoolean(Consts.UPGRADE_REMINDER_DONT_SHOW_AGAIN, false)) {
                return false;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Each launch that gets past the checks above adds one.
            long launchCount = prefs.getLong(Consts.UPGRADE_REMINDER_LAUNCH_COUNT, 0) + 1;
            editor.putLong(Consts.UPGRADE_REMINDER_LAUNCH_COUNT, launchCount);
            long firstLaunch = prefs.getLong(Consts.UPGRADE_REMINDER_DATE_FIRST_LAUNCH, 0);
            // A stored 0 means no first launch was recorded yet, so this launch becomes the first.
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
                editor.putLong(Consts.UPGRADE_REMINDER_DATE_FIRST_LAUNCH, firstLaunch);
            }
            // Both conditions must hold: 5 launches, and 2 days (172,800,000 ms) since the first
            // launch. The 24L keeps the product in long arithmetic.
            boolean show = launchCount >= LAUNCHES_UNTIL_PROMPT
                    && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
            if (show) {
                // Resetting the count means the next offer needs 5 more launches. The first-launch
                // date is kept, so the day condition stays met from then on.
                editor.putLong(Consts.UPGRADE_REMINDER_LAUNCH_COUNT, 0);
            }
            // The new count is applied before the dialog is shown, whichever button is pressed
            // later.
            SharedPreferencesCompat.apply(editor);
            if (show) {
                showDialog(activity, prefs);
            }
            return show;
        } catch (Exception e) {
            Log.e(TAG, "app_launched", e);
            return false;
        }
    }

    private static void showDialog(final FragmentActivity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_description)
                .setPositiveButton(R.string.upgrade_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Buying only opens the offer screen and leaves the reminder state
                        // unchanged.
                        activity.startActivity(new Intent(activity, UpgradeActivity.class));
                    }
                })
                .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This sets the flag that is checked first on every launch. "Later" saves
                        // nothing, so offers go on.
                        SharedPreferencesCompat.apply(prefs.edit().putBoolean(Consts.UPGRADE_REMINDER_DONT_SHOW_AGAIN, true));
                    }
                })
                .setNeutralButton(R.string.upgrade_later, null)
                .show();
    }
}
