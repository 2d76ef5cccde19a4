/*
 * Shows a bundled HTML opt-in page in a web view and ties it to native permission and settings
 * handling. The page calls Java through a bridge object, and Java answers by running page
 * functions such as dialogResponse and permissionCallback through evaluateJavascript. Load
 * progress hides the loading overlay and stamps the shared client config. On back or
 * finishAndHandlePermissions, the activity hands control back to the permission handler, may
 * rebuild stored settings from the granted permissions, and then closes the settings screen or
 * asks for permissions again. onCreate must run first, because the other methods use webView and
 * clientConfig.
 */
package com.calldorado.permissions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callerid.TriggerSender;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.SettingsActivity;
import com.calldorado.data.Setting;
import com.calldorado.util.PermissionUtils;
import com.calldorado.util.ViewUtils;

import java.util.Locale;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_CONTACTS;

public class DynamicOptIn extends Activity
{
    private static final String logTag = DynamicOptIn.class.getSimpleName();

    /**
     * Package-visible so the dialog response task in this package can run scripts on it; it stays
     * null until onCreate assigns it.
     */
    WebView webView;
    /**
     * Chosen in onCreate and kept so onTryAgain reloads the same asset page.
     */
    private String url;
    private ClientConfig clientConfig;
    private TextView progressText;
    /**
     * Becomes true at the first 100% progress report, so the one-time "shown" work below does not
     * repeat if progress reaches 100 again.
     */
    private boolean pageLoaded = false;
    private LinearLayout loadingLayout;
    private LinearLayout tryAgainLayout;
    /**
     * Set by every back press, blocked ones included; once true, onPause no longer refreshes
     * settings, since the back path already did.
     */
    private boolean backPressed = false;
    /**
     * Together with lastBackTime this forms a block window in milliseconds; both start at 0 and
     * only their setters change them, so by default no back press is blocked.
     */
    private int backBlockInterval = 0;
    private long lastBackTime = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
        // The timing log below subtracts the config's init time from this stamp.
        clientConfig.setOptInCreateTime(System.currentTimeMillis());

        DebugLog.d("timing", "optin create activity " + (clientConfig.getOptInCreateTime() - clientConfig.getInitTime()));

        String from = getIntent().getStringExtra("from");
        DebugLog.d(logTag, "Started from " + from);

        url = "file:///android_asset/optin16-cdo50/index.html";

        // EEA users load index_eea.html from the same asset folder instead of index.html.
        if (CalldoradoApplication.getInstance(this).isEeaUser())
        {
            url = url.replace("index.html", "index_eea.html");
        }

        DebugLog.d(logTag, "cdoUrl = " + url);

        final FrameLayout optinLayout = (FrameLayout) View.inflate(this, R.layout.cdo_activity_dynamic_optin, null);

        loadingLayout = optinLayout.findViewById(R.id.activity_dynamic_optin_loading_ll);
        tryAgainLayout = optinLayout.findViewById(R.id.activity_dynamic_optin_tryagain_ll);

        progressText = optinLayout.findViewById(R.id.spinner_progress_tv);
        try
        {
            webView = optinLayout.findViewById(R.id.activity_dynamic_optin_wv);
            webView.loadUrl(url);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Scripts in the page reach this bridge object as the global Android; it is
            // constructed with this activity.
            webView.addJavascriptInterface(new OptInJavascriptInterface(this), "Android");
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    // Example: reports of 30, 80, 100 and 100 run this block only on the first
                    // 100.
                    if (newProgress == 100 && !pageLoaded)
                    {
                        tryAgainLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        pageLoaded = true;
                        // onStop clears this flag again, so it is true only while the loaded page
                        // is on screen.
                        clientConfig.setOptInShown(true);

                        StatsReceiver.broadcastStats(DynamicOptIn.this, "optin_web_shown", null);

                        clientConfig.setOptInLoadedTime(System.currentTimeMillis());
                        DebugLog.d("timing", "web page loaded " + (clientConfig.getOptInLoadedTime() - clientConfig.getInitTime()));
                    }

                    // Runs on every report, so the spinner text follows progress, e.g. 42 shows
                    // "42%".
                    progressText.setText(String.valueOf(newProgress) + "%");
                }
            });

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    // Only a toast is shown; the loading and try-again overlays keep their current
                    // visibility.
                    String errorMessage = "Webview errorcode=" + errorCode + ", error message=" + description;
                    Toast.makeText(DynamicOptIn.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
            // The loading overlay stays up until progress first reaches 100.
            loadingLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // Any failure while setting up the web view finishes the activity; setContentView
            // below still runs.
            e.printStackTrace();
            finish();
        }

        setContentView(optinLayout);
    }

    @Override
    protected void onPause()
    {
        // For a new EEA user who has not yet accepted the terms, settings are refreshed when the
        // page is left by any route other than back.
        if (!backPressed && CalldoradoApplication.getInstance(this).isEeaUser())
        {
            if (!clientConfig.isEeaTermsAccepted() && clientConfig.isNewUser())
            {
                updateSettings();
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Undoes the shown flag set when the page finished loading.
        clientConfig.setOptInShown(false);
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Set before the block check, so even an ignored press counts as a back press for onPause.
        backPressed = true;
        try
        {
            long backPressedTime = System.currentTimeMillis();

            // Example: lastBackTime 1000 and interval 3000; a press at 2500 gives 1500 < 3000 and
            // is ignored, while a press at 4500 goes through.
            if (backPressedTime - lastBackTime < backBlockInterval)
            {
                DebugLog.d(logTag, "Back blocked!");
                return;
            }

            if (CalldoradoApplication.getInstance(this).isEeaUser())
            {
                // EEA users answer the handler with an empty result and then refresh settings.
                CalldoradoPermissionHandler.sendCallback(new String[0], new int[0]);
                updateSettings();
            }
            else
            {
                // Non-EEA: a settings screen that started the flow is closed; otherwise the
                // handler gets an empty result if nothing is missing, or is asked to handle the
                // missing permissions again.
                if (CalldoradoPermissionHandler.getActivityContext() instanceof SettingsActivity)
                {
                    ((SettingsActivity) CalldoradoPermissionHandler.getActivityContext()).finish();
                }
                else if (CalldoradoPermissionHandler.getMissingPermissions(this) == null || CalldoradoPermissionHandler.getMissingPermissions(this).isEmpty())
                {
                    CalldoradoPermissionHandler.sendCallback(new String[0], new int[0]);
                }
                else
                {
                    CalldoradoPermissionHandler.handlePermissions(this, false);
                }

                StatsReceiver.broadcastStats(this, "optin_web_click_back", null);
            }
        }
        catch (Exception e)
        {
            // Whatever fails above, the handler still receives an empty result, so its caller is
            // not left waiting.
            CalldoradoPermissionHandler.sendCallback(new String[0], new int[0]);
        }

        // The default back handling finishes this activity; every path except the blocked one
        // reaches it.
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled; each permission gets a status digit: 0 granted, 1 denied
        // with a rationale still allowed, 2 denied with no rationale.
        if (requestCode == 0 && grantResults != null && grantResults.length > 0)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    updatePermissionStatus(permissions[i], 0);
                }
                else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    // After a denial, a false rationale answer usually means the user chose not to
                    // be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    {
                        updatePermissionStatus(permissions[i], 1);
                    }
                    else
                    {
                        updatePermissionStatus(permissions[i], 2);
                    }
                }
            }
        }
    }

    /**
     * Replaces one digit of the stored status string, where the digit's position is the
     * permission's index; a missing key starts from "000". Example: "000", index 1, result 2 gives
     * "0" + "2" + "0" = "020".
     */
    private void updatePermissionStatus(String permission, int result)
    {
        // One status digit per permission index, replaced in place
        String denied = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "permissionDeniedDoNotAskAgainStatus", "000");
        int permIndex = CalldoradoPermissionHandler.getPermissionIndex(permission);
        // Unknown permissions (index -1) or indexes past the stored string are neither stored nor
        // sent to the page.
        if (permIndex != -1 && permIndex < denied.length())
        {
            String newValue = denied.substring(0, permIndex) + result;
            // The last index has no tail: "000" with index 2 and result 1 becomes "00" + "1" =
            // "001".
            if (permIndex < denied.length() - 1)
            {
                newValue += denied.substring(permIndex + 1);
            }

            // The page is told the new status before it is stored; commit writes it synchronously.
            sendPermissionCallback(permission, result);

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("permissionDeniedDoNotAskAgainStatus", newValue)
                    .commit();
        }

        // On API 28 and above, READ_CALL_LOG also gets its own key holding the bare digit,
        // whatever its index.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && permission.equals(READ_CALL_LOG))
        {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("newCallLogPermissionStatus", String.valueOf(result))
                    .commit();
        }
    }

    /**
     * Refreshes stored settings, then reloads an open settings screen only once no more
     * permissions need requesting.
     */
    private void updateSettings()
    {
        Activity activityContext = CalldoradoPermissionHandler.getActivityContext();

        ViewUtils.refreshSettings(this, false, "updateSettings");

        if (!CalldoradoPermissionHandler.shouldRequestPermissions(this))
        {
            if (activityContext instanceof SettingsActivity)
            {
                ((SettingsActivity) activityContext).reloadSettings();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void sendPermissionCallback(String permission, int result)
    {
        // Both values are passed as quoted strings, e.g.
        // permissionCallback('android.permission.READ_CALL_LOG', '2').
        webView.evaluateJavascript("permissionCallback('" + permission + "', '" + result + "')", null);
    }

    /**
     * Builds a query string such as
     * lang=en&sdkInt=28&targetSdk=28&cdoVersion=…&newUser=true&width=1080&height=1857; if
     * measuring fails, width and height are left out.
     */
    public final String getQueryString()
    {
        String queryString = "";
        // Keeps only the language part of the locale, e.g. "en_US" becomes "en".
        String language = Locale.getDefault().toString().split("_")[0];

        queryString += "lang=" + language;
        queryString += "&sdkInt=" + Build.VERSION.SDK_INT;
        queryString += "&targetSdk=" + ViewUtils.getTargetSdkVersion(this);
        queryString += "&cdoVersion=" + CalldoradoApplication.getInstance(this).getSdkVersion();
        queryString += "&newUser=" + CalldoradoApplication.getInstance(this).getClientConfig().isNewUser();

        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Rect rectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible frame is the status bar's height. Example: 1920 screen pixels
            // with a top of 63 report a height of 1857.
            int statusBarHeight = rectangle.top;

            queryString += "&width=" + displayMetrics.widthPixels;
            queryString += "&height=" + (displayMetrics.heightPixels - statusBarHeight);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return queryString;
    }

    /**
     * Reloads the stored page only when a network is available, showing the loading overlay in
     * place of the try-again one.
     */
    public void onTryAgain(View view)
    {
        if (ViewUtils.isNetworkAvailable(this))
        {
            loadingLayout.setVisibility(View.VISIBLE);
            tryAgainLayout.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
        else
        {
            Toast.makeText(this, "No network available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This setter and the next one set the window in which onBackPressed ignores back presses.
     */
    public final void setLastBackTime(long lastBackTime)
    {
        this.lastBackTime = lastBackTime;
    }

    public final void setBackBlockInterval(int backBlockInterval)
    {
        this.backBlockInterval = backBlockInterval;
    }

    /**
     * Finishes first, then, if permissions are still wanted, rebuilds the caller's settings from
     * what is granted and routes to the settings screen or to another permission request.
     */
    public final void finishAndHandlePermissions()
    {
        finish();
        if (CalldoradoPermissionHandler.shouldRequestPermissions(this))
        {
            Activity activityContext = CalldoradoPermissionHandler.getActivityContext();
            ClientConfig clientConfig = CalldoradoApplication.getInstance(activityContext).getClientConfig();
            boolean coarseLocation;
            boolean enableCallerId;
            boolean callLog;
            boolean webNotification;
            boolean postCallNotification;
            boolean alphaIdNotification;
            boolean missingCallNotification;
            boolean writeContacts;
            boolean enableCdo;
            // With phone state granted, the core feature is on and location follows its real
            // grant; without contacts write access, the caller-ID, web, alpha-ID and contacts
            // flags are off.
            if (PermissionUtils.hasPermission(activityContext, READ_PHONE_STATE))
            {
                coarseLocation = PermissionUtils.hasPermission(activityContext, ACCESS_COARSE_LOCATION);
                if (!PermissionUtils.hasPermission(activityContext, WRITE_CONTACTS))
                {
                    enableCallerId = false;
                    callLog = true;
                    webNotification = false;
                    postCallNotification = true;
                    alphaIdNotification = false;
                    missingCallNotification = true;
                    writeContacts = false;
                }
                else
                {
                    enableCallerId = true;
                    callLog = true;
                    webNotification = true;
                    postCallNotification = true;
                    alphaIdNotification = true;
                    missingCallNotification = true;
                    writeContacts = true;
                }
                enableCdo = true;
            }
            else
            {
                // Without phone state, the call-log, post-call, missed-call and core flags are
                // off, and the rest are on.
                enableCallerId = true;
                callLog = false;
                webNotification = true;
                postCallNotification = false;
                alphaIdNotification = true;
                missingCallNotification = false;
                writeContacts = true;
                enableCdo = false;
                coarseLocation = true;
            }

            // The first and last constructor arguments are always true on this path.
            Setting setting = new Setting(true, enableCallerId, callLog, webNotification, postCallNotification, alphaIdNotification, missingCallNotification, writeContacts, enableCdo, coarseLocation, true);
            clientConfig.setSetting(setting, logTag);
            // Bumps the update counter before triggering a send with the new settings.
            clientConfig.setSettingUpdateCount(clientConfig.getSettingUpdateCount() + 1);
            new TriggerSender();
            TriggerSender.triggerSend(activityContext, logTag);
            DebugLog.d(logTag, "TRIGGER FROM WEB OPTIN after handling permissions");

            try
            {
                if (activityContext instanceof SettingsActivity)
                {
                    ((SettingsActivity) activityContext).reloadSettings();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // With no caller activity there is nowhere to route, so nothing more is done.
        if (CalldoradoPermissionHandler.getActivityContext() == null)
        {
            return;
        }

        if (CalldoradoPermissionHandler.getActivityContext() instanceof SettingsActivity)
        {
            final SettingsActivity activity = (SettingsActivity) CalldoradoPermissionHandler.getActivityContext();

            // When permissions are still wanted but the opt-in is not required or phone state is
            // missing, the settings screen is left open.
            if (CalldoradoPermissionHandler.shouldRequestPermissions(this))
            {
                if (isOptInRequired() && PermissionUtils.hasPermission(this, READ_PHONE_STATE))
                {
                    if (!PermissionUtils.hasRequiredPermissions(this))
                    {
                        CalldoradoPermissionHandler.handlePermissions(activity, true);
                    }
                    else
                    {
                        activity.finish();
                    }
                }
            }
            else
            {
                activity.finish();
            }
        }
        else if (PermissionUtils.hasRequiredPermissions(this))
        {
            CalldoradoPermissionHandler.handlePermissions(CalldoradoPermissionHandler.getActivityContext(), false);
        }
        else
        {
            CalldoradoPermissionHandler.handlePermissions(this, true);
        }
    }

    /**
     * Stores the EEA flag via ViewUtils and logs the resulting country, mode and terms state.
     */
    public final void updateEeaState(boolean isEea)
    {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();

        ViewUtils.setCountryInEea(this, isEea, false);

        DebugLog.d(logTag, "isCountryInEEA " + ViewUtils.isCountryInEea(this));
        DebugLog.d(logTag, "isEEAModeEnabled " + ViewUtils.isEeaModeEnabled(this));
        DebugLog.d(logTag, "isEEATermsAccepted " + clientConfig.isEeaTermsAccepted());
    }

    /**
     * Opt-in is required when it is enabled and not dismissed; EEA users also need the terms
     * accepted. Example: enabled, not dismissed, terms not accepted gives true for non-EEA users
     * and false for EEA users.
     */
    public final boolean isOptInRequired()
    {
        ClientConfig clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
        boolean optInRequired;
        if (CalldoradoApplication.getInstance(this).isEeaUser())
        {
            optInRequired = clientConfig.isOptInEnabled() && !clientConfig.isOptInDismissed() && clientConfig.isEeaTermsAccepted();
        }
        else
        {
            optInRequired = clientConfig.isOptInEnabled() && !clientConfig.isOptInDismissed();
        }

        return optInRequired;
    }
}
