/*
 * Builds, entirely in code, a scrollable debug page that shows ad waterfall state. It shows one
 * status line per ad profile of the current zone, counters from the client config, the ad buffer
 * contents, and a field that sets the debug timeout or switches servers. createView assembles the
 * views and renders the waterfall once from the hosting activity's intent extra. After onStart,
 * each local broadcast with action "AD_DEBUG_BROADCAST_ACTION" re-renders it through
 * updateWaterfallInfo. Below Lollipop it also binds AdLoadingService, which fills the waterfall
 * and buffer counts and registers this fragment so onBufferIncoming rebuilds the queue list. The
 * static DebugActivity.debugEnabled flag is set by the service callbacks and read by
 * onBufferIncoming and onStop.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdDebugListener;
import com.calldorado.android.ad.AdStatus;
import com.calldorado.android.ad.AdZone;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.AdManager;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.data.AdProfile;
import com.calldorado.data.AdProfileList;
import com.calldorado.util.ViewUtils;
import app.callerid.AdQueue;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements AdDebugListener so that a bound AdLoadingService can call onBufferIncoming when its
 * buffer changes.
 */
public class AdFragment extends BaseDebugFragment implements AdDebugListener {
    static final String TAG = "AdFragment";

    /**
     * Set at the top of createView; every view builder and the broadcast registration in onStart
     * and onStop read this field, so createView must run before any of them.
     */
    Context context;
    LinearLayout rootLayout;
    TextView startCmdView;
    TextView activeWaterfallsView;
    TextView bufferSizeView;
    private CalldoradoApplication application;
    ClientConfig clientConfig;
    private TextView waterfallStatusView;
    /**
     * Registered in onStart and unregistered in onStop, so waterfall updates reach this page only
     * while the fragment is started.
     */
    private BroadcastReceiver waterfallUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d(TAG, "waterfallUpdateReceiver");
            // The profile of the request the waterfall just finished comes with the broadcast.
            AdProfile adProfileModel = (AdProfile) intent.getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA");
            // The extra may be absent, giving null; updateWaterfallInfo then renders every profile
            // from the zone config with none replaced.
            updateWaterfallInfo(adProfileModel);
        }
    };
    private LinearLayout displayedAdLayout;
    private LinearLayout adQueueLayout;
    private TextView displayedAdInfoView;
    /**
     * Stays null until the service connects, and refreshAdQueue returns early while it is null.
     */
    private AdLoadingService adLoadingService;
    /**
     * Holds the result of bindService; onStop unbinds only when this is true, so a failed bind is
     * never unbound.
     */
    private boolean adServiceBound;
    /**
     * The same connection object is passed to bindService in createView and to unbindService in
     * onStop; the call needs the identical instance.
     */
    private ServiceConnection adServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.d(TAG, "binding to AdLoadingService to set debug ad info");
            DebugActivity.debugEnabled = true;
            adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
            // adLoadingService must be assigned before this call, otherwise refreshAdQueue's null
            // check skips the rebuild.
            refreshAdQueue();
            activeWaterfallsView.setText("Active waterfalls = " + adLoadingService.getActiveWaterfallCount());
            bufferSizeView.setText("Buffersize = " + CalldoradoApplication.getInstance(context).getAdBuffer().getBufferSize());

            activeWaterfallsView.invalidate();
            bufferSizeView.invalidate();
            startCmdView.invalidate();

            // Registered after the views are filled, so any later onBufferIncoming finds
            // debugEnabled already true.
            adLoadingService.setDebugListener(AdFragment.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag here means a later onStop skips the unbind, and onBufferIncoming
            // stops refreshing the queue.
            DebugActivity.debugEnabled = false;
            DebugLog.d(TAG, "unbinding from AdLoadingService");
        }
    };

    @Override
    protected final int getLayoutResId() {
        // createView ignores its view argument and builds the whole tree itself, so no layout
        // resource id is supplied.
        return -1;
    }

    @Override
    protected final View createView(View view) {
        context = getContext();
        application = CalldoradoApplication.getInstance(context);
        clientConfig = application.getClientConfig();

        // The service is bound only below Lollipop; on newer versions adLoadingService stays null,
        // the counts keep their placeholder text and the ad queue list is never added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Bind to AdLoadingService so it can report ad debug info to this fragment
            Intent intent = new Intent(context, AdLoadingService.class);
            adServiceBound = context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // rootLayout is placed inside this scroll view at the end of createView, so the whole page
        // scrolls as one.
        ViewGroup scrollView = AdvertisingIdTask.createScrollView(context);

        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        //Textview for current waterfall status
        rootLayout.addView(createAdStatusView(getContext()));

        // The order of these addView calls sets the top-to-bottom order of sections;
        // refreshAdQueue later appends its queue list after the timeout row.
        rootLayout.addView(createDivider());

        rootLayout.addView(createStartCommandView(context));

        rootLayout.addView(createDivider());

        //Textviews for active waterfalls and buffersize
        activeWaterfallsView = new TextView(context);
        // Placeholder text, replaced with real counts only when the service connects.
        activeWaterfallsView.setText("Active wazerfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);

        bufferSizeView = new TextView(context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);

        // Uses the context field, which is already set above, so the order relative to the context
        // assignment matters.
        rootLayout.addView(createGoogleDevAccountStatus(clientConfig));
        rootLayout.addView(activeWaterfallsView);
        rootLayout.addView(bufferSizeView);
        rootLayout.addView(createDivider());

        //Displayed ad info text view
        displayedAdLayout = new LinearLayout(context);
        displayedAdLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView displayedAdInfo = new TextView(context);
        displayedAdInfo.setText("Displayed ad info = ");
        displayedAdInfo.setTextColor(Color.BLACK);

        displayedAdLayout.addView(displayedAdInfo);

        displayedAdInfoView = new TextView(context);
        displayedAdInfoView.setTextColor(Color.BLACK);
        displayedAdLayout.addView(displayedAdInfoView);
        rootLayout.addView(displayedAdLayout);
        rootLayout.addView(createDivider());

        //List available ad networks
        rootLayout.addView(createAdsProviderListView("com.google.android.gms:play-services-ads:17.1.1,com.facebook.android:audience-network-sdk:4.99.3,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0"));
        rootLayout.addView(createDivider());

        //Debug timeout setting
        rootLayout.addView(createDebugTimeoutView());

        scrollView.addView(rootLayout);

        // Must run after createAdStatusView, because updateWaterfallInfo writes into
        // waterfallStatusView, which that builder creates; the extra may be null.
        updateWaterfallInfo((AdProfile) getActivity().getIntent().getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA"));

        return scrollView;
    }

    /**
     * Builds the status section: a bold title, the waterfall status text view kept in a field for
     * later updates, the custom-waterfall and reset buttons, and a counter block.
     */
    private LinearLayout createAdStatusView(Context context) {

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout adStatusLayout = new LinearLayout(getContext());
        adStatusLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView waterfallTitle = new TextView(context);
        waterfallTitle.setTextColor(Color.BLACK);
        waterfallTitle.setText("\nWaterfall status:");
        waterfallTitle.setTypeface(Typeface.DEFAULT_BOLD);
        adStatusLayout.addView(waterfallTitle, textParams);

        waterfallStatusView = new TextView(getContext());
        waterfallStatusView.setTextColor(Color.BLACK);
        adStatusLayout.addView(waterfallStatusView, textParams);

        final Button setCustomWaterfallButton = new Button(getContext());
        setCustomWaterfallButton.setText("Set custom waterfall");
        setCustomWaterfallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the waterfall activity
                Intent intent = new Intent(getContext(), WaterfallActivity.class);
                // getContext returns null when the fragment is detached, so the activity is
                // started only while it is attached.
                if (getContext() != null)
                    getContext().startActivity(intent);
            }
        });
        adStatusLayout.addView(setCustomWaterfallButton);

        final Button resetWaterfallButton = new Button(getContext());
        resetWaterfallButton.setText("Reset waterfall");
        // The listener keeps this fragment and reads its context field when clicked, so it relies
        // on createView having run.
        resetWaterfallButton.setOnClickListener(new ResetWaterfallListener(this));
        adStatusLayout.addView(resetWaterfallButton);

        // The counters are read once when the view is built; the text is not refreshed while the
        // page stays open.
        String counterString = "\nTotal counters:"
                + "\nTotalAftercallCounter=" + clientConfig.getTotalAftercallCounter()
                + "\nTotalInterstitialControllerRequestCounter=" + clientConfig.getTotalInterstitialControllerRequestCounter()
                + "\nTotalInterstitialDFPRequestCounter=" + clientConfig.getTotalInterstitialDFPRequestCounter()
                + "\nTotalInterstitialFailed=" + clientConfig.getTotalInterstitialFailed()
                + "\nTotalInterstitialSuccess=" + clientConfig.getTotalInterstitialSuccess()
                + "\nTotalLoadscreenStarted=" + clientConfig.getTotalLoadscreenStarted()
                + "\nTotalTimeouts=" + clientConfig.getTotalTimeouts()
                + "\nTotalInterstitialsShown=" + clientConfig.getTotalInterstitialsShown();

        TextView countersView = new TextView(context);
        countersView.setTextColor(Color.BLACK);
        countersView.setText(counterString);
        adStatusLayout.addView(countersView);

        return adStatusLayout;
    }

    /**
     * The text set here is the only value startCmdView receives; the service callbacks only
     * invalidate it.
     */
    private LinearLayout createStartCommandView(Context context) {
        LinearLayout startCommandView = new LinearLayout(context);
        startCommandView.setOrientation(LinearLayout.HORIZONTAL);
        startCmdView = new TextView(context);
        startCmdView.setText("Start cmd id = 0");
        startCmdView.setTextColor(Color.BLACK);
        startCommandView.addView(startCmdView);
        return startCommandView;
    }

    private TextView createGoogleDevAccountStatus(ClientConfig clientConfig) {
        TextView googleDevAccountIdView = new TextView(context);
        googleDevAccountIdView.setTextColor(Color.BLACK);
        // The referrer id is read once from the config when the page is built.
        googleDevAccountIdView.setText("Google referrer id = " + clientConfig.getGoogleReferrerId());
        return googleDevAccountIdView;
    }

    /**
     * Splits the comma-separated list into lines; for example "a:1,b:2" is shown as "Ad providers:
     * " followed by "a:1" and "b:2" on separate lines.
     */
    private TextView createAdsProviderListView(String adNetworks) {
        TextView adProvidersView = new TextView(context);
        adProvidersView.setTextColor(Color.BLACK);
        adProvidersView.setText("Ad providers: \n" + adNetworks.replace(",", "\n"));
        return adProvidersView;
    }

    private LinearLayout createDebugTimeoutView() {
        // Width 0 with weight 1 gives each of the three children an equal third of the row.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        LinearLayout timeoutLayout = new LinearLayout(context);
        timeoutLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView setTimeoutText = new TextView(context);
        setTimeoutText.setText("Set timeout in seconds: ");
        setTimeoutText.setTextColor(Color.BLACK);
        final EditText timeout = new EditText(getContext());
        timeout.setHint("(0=default)");
        timeout.setTextColor(Color.BLACK);
        final Button setTimeoutButton = new Button(getContext());
        setTimeoutButton.setText("Ok");

        setTimeoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //"staging" or "production" switches the servers, a number sets the debug ad timeout
                //which is stored in the client config
                final String value = timeout.getText().toString();

                // equalsIgnoreCase accepts any letter case, such as "Staging"; the two server
                // keywords are tested before the numeric branch.
                if ("staging".equalsIgnoreCase(value)) {
                    //Switch to the staging servers
                    clientConfig.setStaging(true);
                    CalldoradoApplication.serverUrl = "https://staging-traffic.sdk.example";
                    //Skip config download
                    clientConfig.setConfigDownloadEnabled(false);
                    //Report stats to the staging server
                    clientConfig.setStatsUrl("https://stats.staging.sdk.example/r/Report.ashx");

                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                }
                else if ("production".equalsIgnoreCase(value)) {

                    //Switch back to the production servers
                    clientConfig.setStaging(false);
                    CalldoradoApplication.serverUrl = "https://traffic.sdk.example";
                    //Skip config download
                    clientConfig.setConfigDownloadEnabled(false);
                    //Report stats to the production server
                    clientConfig.setStatsUrl("https://stats.sdk.example/r/Report.ashx");

                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                }
                //A numeric value sets the debug ad timeout
                else if (!TextUtils.isEmpty(value)) {
                    if (ViewUtils.isNumeric(value)) {
                        // The entered number is stored as is, so typing "5" stores 5, meant as
                        // seconds per the label; the value is saved before the version check, so
                        // it persists even when the service is not told.
                        clientConfig.setDebugAdTimeout(Long.valueOf(value));

                        DebugLog.d(TAG, "time = " + value);

                        // Matches the bind condition in createView; on Lollipop and later only a
                        // toast is shown.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            //Bind to the adloadingservice to pass it the new timeout and refresh the debug dialog
                            Intent intent = new Intent(context, AdLoadingService.class);
                            // A separate unnamed connection: it does not set adServiceBound and
                            // does not register this fragment as debug listener.
                            context.bindService(intent, new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    DebugLog.d(TAG, "binding to AdLoadingService to set debug time");

                                    DebugLog.d(TAG, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                                    DebugActivity.debugEnabled = true;
                                    AdLoadingService adLoadingService = (((AdLoadingService.LocalBinder) service).getService());
                                    // Reads the value back from clientConfig rather than using the
                                    // typed string, so the service gets exactly what was stored.
                                    adLoadingService.setDebugAdTimeout(clientConfig.getDebugAdTimeout());

                                    Toast.makeText(context, "Debug time updated = " + value, Toast.LENGTH_SHORT).show();

                                    activeWaterfallsView.setText("Active waterfalls = " + adLoadingService.getActiveWaterfallCount());
                                    bufferSizeView.setText("Buffersize = " + CalldoradoApplication.getInstance(context).getAdBuffer().getBufferSize());

                                    activeWaterfallsView.invalidate();
                                    bufferSizeView.invalidate();
                                    startCmdView.invalidate();
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName name) {
                                    DebugActivity.debugEnabled = false;
                                    DebugLog.d(TAG, "unbinding from AdLoadingService");
                                }
                            }, Context.BIND_AUTO_CREATE);
                        } else {
                            // Casts the host to DebugActivity, so this assumes the fragment sits
                            // in that activity.
                            Toast.makeText((DebugActivity) getActivity(), "Can't be after lollipop", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        timeoutLayout.addView(setTimeoutText, textParams);
        timeoutLayout.addView(timeout, textParams);
        timeoutLayout.addView(setTimeoutButton, textParams);
        return timeoutLayout;
    }

    public static AdFragment newInstance() {
        AdFragment adFragment = new AdFragment();
        Bundle bundle = new Bundle();
        // The page name argument matches the value getPageName returns.
        bundle.putString("PAGE_NAME_KEY", "Ads");
        adFragment.setArguments(bundle);
        return adFragment;
    }

    @Override
    public final String getPageName() {
        return "Ads";
    }

    /**
     * Returns without touching the view when the ad manager, its config or the current zone's
     * config is missing. Otherwise it clears the view and writes the zone, the latest call times,
     * the trigger, any stored error, then one line per profile. A profile whose ad unit id equals
     * the broadcast profile's is rendered from the broadcast copy, which carries the fresh status.
     * For example, with zone profiles A and B and a broadcast for B, line A comes from the config
     * and line B from the broadcast.
     */
    private void updateWaterfallInfo(AdProfile adProfileModel) {
        AdManager adManager = CalldoradoApplication.getInstance(context).getAdManager();
        AdProfileList adProfileModels = null;

        if (adManager != null && adManager.getAdConfig() != null
                && adManager.getAdConfig().getZoneConfig(AdZone.getCurrentZone()) != null) {
            adProfileModels = adManager.getAdConfig().getZoneConfig(AdZone.getCurrentZone()).getAdProfiles();

        } else {
            return;
        }
        DebugLog.d(TAG, "adProfileModels size = " + adProfileModels.size());

        waterfallStatusView.setText("");

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append("Zone=" + AdZone.getCurrentZone()).append("\n");

        builder.append("Latest call start = ")
                .append(getInvestigationValue("INVESTIGATION_KEY_LATEST_CALL_START")).append(", end = ")
                .append(getInvestigationValue("INVESTIGATION_KEY_LATEST_CALL_END")).append("\n");
        builder.append("Waterfall trigger=")
                .append(getInvestigationValue("INVESTIGATION_KEY_TRIGGER_NAME")).append(" at ")
                .append(getInvestigationValue("INVESTIGATION_KEY_TRIGGER_TIME_START")).append("\n");

        // The error line appears only when a non-empty error is stored.
        if (!TextUtils.isEmpty(getInvestigationValue("INVESTIGATION_KEY_WATERFALL_ERROR"))) {
            builder.append("Waterfall error=")
                    .append(getInvestigationValue("INVESTIGATION_KEY_WATERFALL_ERROR")).append("\n");
        }

        for (AdProfile adProfile : adProfileModels) {
            // Matching is by ad unit id alone; a profile with a null id never matches and is
            // rendered from the config.
            if (adProfile != null && adProfileModel != null && adProfile.getAdUnitId() != null &&
                    adProfile.getAdUnitId().equals(adProfileModel.getAdUnitId())) {
                builder.append(buildAdInfoText(adProfileModel));

            } else if (adProfile != null) {
                builder.append(buildAdInfoText(adProfile));
            } else {
                // Null entries in the profile list are skipped with a warning and produce no line.
                DebugLog.w(TAG, "adProfileModel==null, not updating");
            }
        }

        // BufferType.SPANNABLE keeps the colour and bold spans from buildAdInfoText.
        waterfallStatusView.setText(builder, TextView.BufferType.SPANNABLE);

        waterfallStatusView.invalidate();
    }

    /**
     * Reads one value from the "investigation_prefs" preferences. Times are formatted as
     * HH:mm:ss:SSS in the default locale, and a stored 0 (or a missing time) becomes "-". String
     * keys default to "", and an unknown key returns "". The host must be a DebugActivity because
     * of the cast.
     */
    private String getInvestigationValue(String key) {
        SharedPreferences sharedPreferences = ((DebugActivity) getActivity())
                .getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

        if ("INVESTIGATION_KEY_TRIGGER_NAME".equals(key)) {
            builder.append(sharedPreferences.getString("INVESTIGATION_KEY_TRIGGER_NAME", ""));

        } else if ("INVESTIGATION_KEY_TRIGGER_TIME_START".equals(key)) {
            long time = sharedPreferences.getLong("INVESTIGATION_KEY_TRIGGER_TIME_START", 0);
            builder.append(time == 0 ? "-" : timeFormat.format(time));

        } else if ("INVESTIGATION_KEY_LATEST_CALL_START".equals(key)) {
            long time = sharedPreferences.getLong("INVESTIGATION_KEY_LATEST_CALL_START", 0);
            builder.append(time == 0 ? "-" : timeFormat.format(time));

        } else if ("INVESTIGATION_KEY_LATEST_CALL_END".equals(key)) {
            long time = sharedPreferences.getLong("INVESTIGATION_KEY_LATEST_CALL_END", 0);
            builder.append(time == 0 ? "-" : timeFormat.format(time));

        } else if ("INVESTIGATION_KEY_WATERFALL_ERROR".equals(key)) {
            builder.append(sharedPreferences.getString("INVESTIGATION_KEY_WATERFALL_ERROR", ""));
        }
        return builder.toString();
    }

    /**
     * Builds one line: the upper-cased provider, a colon, the request status styled by value, then
     * optional fields that are present. With start, end and duration all "-", network details and
     * loadedFrom null and kbps 0, the result is just "PROVIDER: status" and a newline.
     */
    private static SpannableStringBuilder buildAdInfoText(AdProfile adProfileModel) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        DebugLog.i(TAG, adProfileModel.toString());

        // provider name in bold
        SpannableString str1 = new SpannableString(adProfileModel.getProvider().toUpperCase());
        // The span end uses the original name's length, which equals the upper-cased length for
        // plain ASCII names.
        str1.setSpan(new StyleSpan(Typeface.BOLD), 0, adProfileModel.getProvider().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(str1).append(": ");

        // request status colored by its value
        SpannableString str2 = new SpannableString(adProfileModel.getRequestStatus());
        if (adProfileModel.getRequestStatus().equals(String.valueOf(AdStatus.SUCCESS))) {
            str2.setSpan(new ForegroundColorSpan(Color.GREEN), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str2.setSpan(new StyleSpan(Typeface.BOLD), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (adProfileModel.getRequestStatus().startsWith(String.valueOf(AdStatus.FAILED))) {
            str2.setSpan(new ForegroundColorSpan(Color.RED), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str2.setSpan(new StyleSpan(Typeface.BOLD), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (adProfileModel.getRequestStatus().equals(String.valueOf(AdStatus.NOT_REQUESTED))) {
            str2.setSpan(new ForegroundColorSpan(Color.BLUE), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (adProfileModel.getRequestStatus().equals(String.valueOf(AdStatus.IN_TRANSIT))) {
            str2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str2.setSpan(new StyleSpan(Typeface.BOLD), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            str2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, adProfileModel.getRequestStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.append(str2);

        // These time fields are strings where "-" marks an unset value; each present one is
        // appended with its short label.
        if (!"-".equals(adProfileModel.getRequestStartedTime())) {
            sb.append(", s=").append(adProfileModel.getRequestStartedTime());
        }
        if (!"-".equals(adProfileModel.getRequestEndedTime())) {
            sb.append(" e=").append(adProfileModel.getRequestEndedTime());
        }
        if (!"-".equals(adProfileModel.getRequestDuration())) {
            // The duration is shown with an "ms." suffix, so a stored "350" appears as "
            // d=350ms.".
            sb.append(" d=").append(adProfileModel.getRequestDuration()).append("ms.");
        }
        if (adProfileModel.getNetworkAllDetails() != null) {
            sb.append(", n=").append(adProfileModel.getNetworkAllDetails());
        }
        // A kbps of 0 is treated as unmeasured and left out.
        if (adProfileModel.getKbpsOnStart() != 0) {
            sb.append(", kbps=").append(String.valueOf(adProfileModel.getKbpsOnStart()));
        }
        if (adProfileModel.getLoadedFrom() != null) {
            sb.append(", loadedFrom=").append(String.valueOf(adProfileModel.getLoadedFrom()));
        }
        sb.append("\n");

        return sb;
    }

    @Override
    public final void onLayoutReady() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter("AD_DEBUG_BROADCAST_ACTION");
        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(waterfallUpdateReceiver, filter);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStop() {
        // Unregister the waterfall update receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(waterfallUpdateReceiver);

        // Unbinds only when the service callback has set the flag and adServiceConnection is still
        // bound, because unbindService throws if the connection is not bound. Both are then cleared
        // so a second onStop does not unbind again.
        if (DebugActivity.debugEnabled && adServiceBound) {
            // Matches the bind condition, so unbinding is attempted only on versions where
            // createView bound the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                context.unbindService(adServiceConnection);
                adServiceBound = false;
                DebugActivity.debugEnabled = false;
            }
        }
        // super.onStop runs after the cleanup so the receiver and binding are released first.
        super.onStop();
    }

    /**
     * Rebuilds the ad queue list: the old list layout is removed first so repeated refreshes do
     * not stack copies, then a fresh layout with the buffer length and one line per buffered item
     * is appended at the end of rootLayout. It does nothing until the service is bound, although
     * the buffer itself is read from the application.
     */
    private void refreshAdQueue() {
        if (adLoadingService == null) {
            return;
        }
        if (adQueueLayout != null) {
            rootLayout.removeView(adQueueLayout);
            rootLayout.invalidate();
        }

        adQueueLayout = new LinearLayout(context);
        adQueueLayout.setOrientation(LinearLayout.VERTICAL);

        AdQueue adQueue = CalldoradoApplication.getInstance(context).getAdBuffer();
        TextView adBufferLengthText = new TextView(context);
        adBufferLengthText.setTextColor(Color.BLACK);
        adBufferLengthText.setText("\nAd queue buffer length is = " + adQueue.size() + "\n");
        DebugLog.d(TAG, "Ad queue buffer length is = " + adQueue.size());

        adQueueLayout.addView(adBufferLengthText);
        // Each buffer item adds one text view, and its debug info is logged alongside.
        for (AdBufferItem adItem : adQueue) {
            TextView adItemText = new TextView(context);
            adItemText.setText("Ad buffer item = " + adItem.getDebugInfo(getContext()));
            DebugLog.d(TAG, "Ad buffer item = " + adItem.getDebugInfo(getContext()));
            adItemText.setTextColor(Color.BLACK);
            adQueueLayout.addView(adItemText);
        }
        rootLayout.addView(adQueueLayout);
        rootLayout.invalidate();
    }

    @Override
    public final void onBufferIncoming() {
        DebugLog.d(TAG, "onBufferIncoming");
        // Refreshes only while the service connection has set debugEnabled, so calls after a
        // disconnect or unbind are ignored.
        if (DebugActivity.debugEnabled) {
            refreshAdQueue();
        }
    }
}
