/*
 * Decides when to ask the user for a store rating and shows the rating dialog, keeping its
 * counters in a SharedPreferences file. app_launched counts launches and offers the dialog once
 * there have been enough launches and an hour has passed since the first one, provided a store app
 * is installed; forceShowDialog keeps its own counter and shows on a fixed cadence without that
 * check. Both stop for good once a rating of 4 or more sets the never-again flag, while a lower
 * rating pushes both counters back. Submitted feedback text is sent by e-mail along with device
 * details.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.Crashlytics;
import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.util.List;

public class AppRater {

    private static final String TAG = "AppRater";

    private RatingDialog ratingDialog;

    /**
     * Lazily created single instance; ratingDialog and currentRating live on it so the rating
     * listener and sendMail share them.
     */
    private static AppRater appRater = null;

    /**
     * Last rating picked, included in the feedback mail; 0 means none chosen yet and prints as
     * empty.
     */
    private float currentRating = 0;

    public static AppRater getInstance() {
        if (appRater == null) {
            appRater = new AppRater();
        }
        return appRater;
    }

    private final static int LAUNCHES_UNTIL_PROMPT_START = 2;
    private final static int LAUNCHES_UNTIL_PROMPT_FORCE = 3;
    /**
     * Written to both counters after a rating below 4, so the prompt returns only much later:
     * app_launched needs 12 more launches (from -10 up to 2), forceShowDialog 13 more calls (up to
     * 3).
     */
    private final static long LAUNCH_COUNT_AFTER_BAD_RATING = -10L;
    private final static int HOURS_UNTIL_PROMPT = 1;

    private static final String GooglePlayStorePackageNameOld = "com.google.market";
    private static final String GooglePlayStorePackageNameNew = "com.android.vending";

    /**
     * Scans every installed package, including ones flagged as uninstalled, for either of two
     * store package names; app_launched shows the dialog only when one is found.
     */
    private boolean isMarketInstalled(Context context) {
        final List<PackageInfo> packages = context.getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld) || packageInfo.packageName.equals(GooglePlayStorePackageNameNew)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the dialog was shown on this call.
     */
    public boolean app_launched(final FragmentActivity fragmentActivity) {
        boolean showingDialog = false;

        try {
            SharedPreferences prefs = fragmentActivity.getSharedPreferences("apprater_call_box", 0);
            if (prefs.getBoolean("dontshowagain_call_box", false)) {
                return false;
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count_call_box", 0) + 1;
            editor.putLong("launch_count_call_box", launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_firstlaunch_call_box", 0);
            // A stored 0 means no first-launch time yet, so this launch becomes the first.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch_call_box", date_firstLaunch);
            }

            // Wait for enough launches and hours since first launch before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT_START) {
                // The wait is 1 × 60 × 60 × 1000 = 3,600,000 ms. Example: a second launch half an
                // hour after the first has count 2 but fails the time test, so the count keeps
                // growing until a launch comes after the hour.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (HOURS_UNTIL_PROMPT * 60 * 60 * 1000)) {
                    // The counter restarts whenever both tests pass, even when no store app is
                    // installed and no dialog appears.
                    editor.putLong("launch_count_call_box", 0);
                    if (isMarketInstalled(fragmentActivity)) {
                        // The same editor is handed to the dialog so the rating listener can write
                        // to it later; the counter changes are applied below either way.
                        showRateDialog(fragmentActivity, editor);
                        showingDialog = true;
                    }
                }
            }
            // Writes the increment, any first-launch time and any reset in one apply.
            SharedPreferencesCompat.apply(editor);
        } catch (Exception e) {
            Log.e("callX", e.toString());
        }
        return showingDialog;
    }

    /**
     * Unlike app_launched, this ignores elapsed time and does not check for a store app.
     */
    public void forceShowDialog(final FragmentActivity fragmentActivity) {
        try {
            SharedPreferences prefs = fragmentActivity.getSharedPreferences("apprater_call_box", 0);
            if (prefs.getBoolean("dontshowagain_call_box", false)) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count_call_box_force", LAUNCHES_UNTIL_PROMPT_FORCE) + 1;
            // A missing key defaults to 3, so the first call reads 4 and shows the dialog at once;
            // after the reset to 0, later calls count 1, 2, 3 and show on every third call.
            editor.putLong("launch_count_call_box_force", launch_count);

            // Wait for enough launches before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT_FORCE) {
                editor.putLong("launch_count_call_box_force", 0);
                showRateDialog(fragmentActivity, editor);
            }
            SharedPreferencesCompat.apply(editor);
        } catch (Exception e) {
            Log.e("callX", e.toString());
        }
    }

    /**
     * Builds and shows the rating dialog; any exception is logged and reported to Crashlytics
     * instead of reaching the caller.
     */
    private void showRateDialog(final FragmentActivity context, final SharedPreferences.Editor editor) {
        try {
            Drawable bmp = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bannersmall, null);
            ratingDialog = new RatingDialog.Builder(context)
                    .icon(bmp)
                    .threshold(4)
                    .title(context.getString(R.string.rate_description))
                    .positiveButtonText(context.getString(R.string.button_no_thanks))
                    .positiveButtonTextColor(R.color.red3)
                    .formCancelText(context.getString(R.string.cancel))
                    .feedbackTextColor(R.color.text_color_gray)
                    .ratingBarColor(R.color.material_amber_500)
                    .ratingBarBackgroundColor(R.color.grey_400)
                    .playstoreUrl("market://details?id=com.zenrelix.callbox")
                    .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                        @Override
                        public void onRatingSelected(float rating, boolean thresholdCleared) {
                            // A rating of 4 or more ends all future prompts; anything lower sets
                            // both counters to LAUNCH_COUNT_AFTER_BAD_RATING.
                            if (editor != null) {
                                if (rating >= 4.0) {
                                    editor.putBoolean("dontshowagain_call_box", true);
                                } else {
                                    editor.putLong("launch_count_call_box", LAUNCH_COUNT_AFTER_BAD_RATING);
                                    editor.putLong("launch_count_call_box_force", LAUNCH_COUNT_AFTER_BAD_RATING);
                                }
                                // Applied here because the rating arrives after the caller has
                                // already applied this editor.
                                editor.apply();
                            }

                            // For ratings below 4 the title view is hidden; a missing dialog
                            // reference is reported to Crashlytics as a NullPointerException
                            // instead of crashing.
                            if (rating < 4) {
                                if (ratingDialog != null) {
                                    TextView title = (TextView) ratingDialog.findViewById(R.id.my_title);
                                    if (title != null) {
                                        title.setVisibility(View.GONE);
                                    }
                                } else {
                                    Crashlytics.logException(new NullPointerException("ratingDialog is null"));
                                }
                            }

                            currentRating = rating;
                        }
                    })
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            sendMail(context, feedback);
                        }
                    }).build();

            // Not cancelable, so the dialog closes only through its own buttons.
            ratingDialog.setCancelable(false);
            ratingDialog.show();

            // Set star colors for SDK 19 and below
            if (Build.VERSION.SDK_INT <= 19) {
                if (ratingDialog.getRatingBarView() != null) {
                    LayerDrawable stars = (LayerDrawable) ratingDialog.getRatingBarView().getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.material_amber_500), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(ContextCompat.getColor(context, R.color.material_amber_500), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.grey_400), PorterDuff.Mode.SRC_ATOP);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Rate dialog failed to open", e);
            Crashlytics.logException(e);
        }
    }


    /**
     * Opens an e-mail chooser with a mailto SENDTO intent; the subject is the app name and the
     * body lists rating, device, model, SDK level, OS release, app version when found, then the
     * feedback text.
     */
    private void sendMail(Activity activity, String info) {


        try {


            PackageInfo pInfo = null;
            // If the package lookup fails, only the AppVer line is left out.
            try {
                Application a = activity.getApplication();
                pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "getPackageInfo", e);
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@vendor.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    activity.getString(R.string.app_name));

            StringBuilder mailText = new StringBuilder("");
            mailText.append("\nRating: ")
                    .append((currentRating != 0) ? currentRating : "")
                    .append("\nDevice: ").append(Build.DEVICE)
                    .append("\nModel: ").append(Build.MODEL)
                    .append("\nSDK: ").append(Build.VERSION.SDK_INT)
                    .append("\nOSVer: ").append(Build.VERSION.RELEASE);
            if (pInfo != null) {
                mailText.append("\nAppVer: ").append(pInfo.versionName);
            }
            mailText.append("\n\n");
            if (info != null) {
                mailText.append(info);
            }

            intent.putExtra(Intent.EXTRA_TEXT, mailText.toString());
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.rating_dialog_feedback)));
        } catch (Exception e) {
            Log.e(TAG, "sendMail", e);
        }
    }

}
