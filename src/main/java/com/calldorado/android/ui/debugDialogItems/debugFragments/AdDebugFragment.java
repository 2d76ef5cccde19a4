/*
 * A debug page fragment that shows the ad pipeline's state and lets a tester change it.
 * onCreateView builds every view in code, binds to AdLoadingService and draws the first waterfall
 * status. When the service connects, the callback fills the counter views, rebuilds the ad buffer
 * list and registers the fragment as BufferListener. From then on, onBufferIncoming rebuilds that
 * list again. onStart and onStop register and remove a local broadcast receiver that redraws the
 * waterfall status, and onStop also unbinds the service. The static DebugActivity.isServiceBound
 * flag is shared by both service connections and by the buffer callback.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import adbuffer.AdBufferQueue;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdRequestStatus;
import com.calldorado.android.ad.AdWaterfallConfig;
import com.calldorado.android.ad.AdZone;
import com.calldorado.android.ad.BufferListener;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.DebugLayouts;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.data.AdInfo;
import com.calldorado.data.AdInfoList;
import com.calldorado.util.DensityUtil;

/**
 * Implements BufferListener so the service can call back here once this instance is passed to
 * setBufferListener.
 */
public class AdDebugFragment extends Fragment implements BufferListener {

    /**
     * Used as the log tag and also as the "from" extra of the broadcast sent by the reset button.
     */
    final static String logTag = "AdDebugFragment";
    /**
     * Table that decodeString reads. Element 38 is also read directly and used as arguments to
     * decodeString in the reset handler.
     */
    private static final byte[] encodedBytes = {96, -56, 125, -3, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
    /**
     * Only its lowest bit is read, as key & 1 in the reset handler.
     */
    private static int key = 119;
    /**
     * Stays null until adServiceConnection connects. refreshAdBuffer does nothing while it is
     * null.
     */
    private AdLoadingService adLoadingService;
    /**
     * Whether adServiceConnection itself is bound; onStop reads it to decide whether to unbind.
     */
    private boolean isBound = false;
    /**
     * These four views are created in onCreateView, and the service connection callbacks write to
     * them, so the callbacks rely on onCreateView having run first.
     */
    TextView startCmdIdView;
    LinearLayout rootLayout;
    TextView activeWaterfallsView;
    TextView bufferSizeView;

    private TextView displayedAdInfoView;
    private LinearLayout displayedAdInfoLayout;
    /**
     * Holds the ad buffer section currently shown. Each refresh removes it from rootLayout and
     * replaces it.
     */
    private LinearLayout adBufferLayout;

    private TextView waterfallStatusView;

    ClientConfig clientConfig;

    Context context;
    private CalldoradoApplication mApplication;

    /**
     * Puts "Ads" under PAGE_NAME_KEY in the arguments bundle.
     */
    public static AdDebugFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putString("PAGE_NAME_KEY", "Ads");
        AdDebugFragment fragment = new AdDebugFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    // Decodes a string from encodedBytes
    private static String decodeString(int value, short offset, byte length) {
        byte[] source = encodedBytes;
        int index = 26 - offset * 22;
        int size = 23 - length * 9;
        int current = value * 6 + 97;
        byte[] result = new byte[size];
        int position = -1;
        int last = size - 1;
        if (source == null) {
            int next = current + index;
            index++;
            current = next - 8;
        }
        // Stores a byte first, then returns once the last slot is filled, so size - 1 table
        // entries are read.
        while (true) {
            position++;
            result[position] = (byte) current;
            if (position == last) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to one
                // char whose high byte is zero.
                return new String(result, 0);
            }
            byte delta = source[index];
            index++;
            current = current + delta - 8;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On each AD_DEBUG_BROADCAST_ACTION broadcast, takes the AdInfo from the hosting activity's
     * intent extra and redraws the waterfall status with it.
     */
    private BroadcastReceiver waterfallUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            DebugLog.debug(logTag, "waterfallUpdateReceiver");

            // A missing extra gives a null AdInfo, which updateWaterfallStatus accepts and then
            // shows every entry as stored.
            AdInfo adInfo = (AdInfo) (getActivity().getIntent())
                    .getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA");
            updateWaterfallStatus(adInfo);
        }
    };


    /**
     * Rebuilds the buffer section as a header with the queue size, followed by one line per
     * buffered item. Each refresh appends the section as the last child of rootLayout.
     */
    private void refreshAdBuffer() {

        if (adLoadingService == null) {
            return;
        }
        // Removing the old section first stops repeated refreshes from stacking copies of the
        // list.
        if (adBufferLayout != null) {
            rootLayout.removeView(adBufferLayout);
            rootLayout.invalidate();
        }
        adBufferLayout = new LinearLayout(context);
        adBufferLayout.setOrientation(LinearLayout.VERTICAL);

        AdBufferQueue temp = adLoadingService.getAdBuffer();
        TextView queueLengthView = new TextView(context);
        queueLengthView.setTextColor(Color.BLACK);
        queueLengthView.setText("\nAd queue buffer length is = " + temp.size() + "\n");
        DebugLog.debug(logTag, "Ad queue buffer length is = " + temp.size());
        adBufferLayout.addView(queueLengthView);

        for (AdBufferItem item : temp) {
            TextView bufferItemView = new TextView(context);
            bufferItemView.setText("Ad buffer item = " + item.getDescription(getContext()));
            DebugLog.debug(logTag, "Ad buffer item = " + item.getDescription(getContext()));
            bufferItemView.setTextColor(Color.BLACK);
            adBufferLayout.addView(bufferItemView);
        }
        rootLayout.addView(adBufferLayout);
        rootLayout.invalidate();
    }

    /**
     * Rebuilds the list only while the shared bound flag is set.
     */
    @Override
    public void onBufferIncoming() {
        DebugLog.debug(logTag, "onBufferIncoming");

        if (DebugActivity.isServiceBound) {
            refreshAdBuffer();
        }
    }

    // Connection to the ad loading service
    private ServiceConnection adServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            DebugLog.debug(logTag, "binding to AdLoadingService to set debug ad info");
            // Sets the static flag that onBufferIncoming checks.
            DebugActivity.isServiceBound = true;
            adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
            // The buffer is drawn before the counters are read and the listener is registered.
            refreshAdBuffer();
            int startCmdId = adLoadingService.getStartCmdId();
            int activeWaterfalls = adLoadingService.getActiveWaterfalls();
            int bufferSize = adLoadingService.getBufferSize();
            startCmdIdView.setText("start cmd id = " + String.valueOf(startCmdId));
            activeWaterfallsView.setText("Active waterfalls = " + String.valueOf(activeWaterfalls));
            bufferSizeView.setText("Buffersize = " + String.valueOf(bufferSize));
            activeWaterfallsView.invalidate();
            bufferSizeView.invalidate();
            startCmdIdView.invalidate();

            // Registered last, so later buffer changes reach onBufferIncoming only after the first
            // list has been drawn.
            adLoadingService.setBufferListener(AdDebugFragment.this);

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            DebugActivity.isServiceBound = false;

            DebugLog.debug(logTag, "unbinding from AdLoadingService");
        }
    };

    /**
     * Draws only the zone returned by AdZone.getZoneName(2). If the config, its zone configs or
     * that zone is null, the view is left unchanged. A list entry whose id equals adInfo's id is
     * drawn from adInfo, and every other entry is drawn as stored. For example, with entries id 1
     * and id 2 and an adInfo with id 2, the stored id 1 line is followed by adInfo's line.
     */
    private void updateWaterfallStatus(AdInfo adInfo) {
        AdWaterfallConfig adWaterfallConfig = CalldoradoApplication.getInstance(context).getAdWaterfallConfig();

        if (adWaterfallConfig != null && adWaterfallConfig.getZoneConfigs() != null && adWaterfallConfig.getZoneConfigs().getZone(AdZone.getZoneName(2)) != null) {
            AdInfoList adInfoList = adWaterfallConfig.getZoneConfigs().getZone(AdZone.getZoneName(2)).getAdInfoList();
            // Assumes the zone's AdInfoList is non-null.
            DebugLog.debug(logTag, "adProfileModels size = " + adInfoList.size());
            waterfallStatusView.setText("");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("Zone=").append(AdZone.getZoneName(2)).append("\n");

            for (AdInfo o : adInfoList) {
                // Covers a null entry, a null adInfo, a null entry id and a mismatched id. Of
                // these, only a null entry is skipped.
                if (o == null || adInfo == null || o.getId() == null || !o.getId().equals(adInfo.getId())) {
                    if (o != null) {
                        builder.append(buildAdInfoText(o));
                    } else {
                        DebugLog.warn(logTag, "adProfileModel==null, not updating");
                    }
                } else {
                    builder.append(buildAdInfoText(adInfo));
                }
            }
            waterfallStatusView.setText(builder, TextView.BufferType.SPANNABLE);
            waterfallStatusView.invalidate();
        }
    }

    /**
     * Builds one line: the name in bold upper case, ": ", then the status. The status is green and
     * bold when it equals SUCCESS, red and bold when it starts with FAILED, blue for
     * NOT_REQUESTED, black and bold for IN_TRANSIT, and plain black otherwise. Name and status
     * must be non-null.
     */
    private static SpannableStringBuilder buildAdInfoText(AdInfo o) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        DebugLog.verbose(logTag, o.toString());
        Spannable note = new SpannableString(o.getName().toUpperCase());
        note.setSpan(new StyleSpan(Typeface.BOLD), 0, o.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(note).append(": ");
        Spannable adInfoText = new SpannableString(o.getStatus());
        if (o.getStatus().equals(String.valueOf(AdRequestStatus.SUCCESS))) {
            adInfoText.setSpan(new ForegroundColorSpan(Color.GREEN), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adInfoText.setSpan(new StyleSpan(Typeface.BOLD), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (o.getStatus().startsWith(String.valueOf(AdRequestStatus.FAILED))) {
            adInfoText.setSpan(new ForegroundColorSpan(Color.RED), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adInfoText.setSpan(new StyleSpan(Typeface.BOLD), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (o.getStatus().equals(String.valueOf(AdRequestStatus.NOT_REQUESTED))) {
            adInfoText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (o.getStatus().equals(String.valueOf(AdRequestStatus.IN_TRANSIT))) {
            adInfoText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            adInfoText.setSpan(new StyleSpan(Typeface.BOLD), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            adInfoText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, o.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append(adInfoText);

        // A value of "-" marks an absent time or duration, and that field is left out. For
        // example, a start of "-" with an end of "9" gives only " e=9".
        if (!"-".equals(o.getStartTime())) {
            builder.append(", s=").append(o.getStartTime());
        }
        if (!"-".equals(o.getEndTime())) {
            builder.append(" e=").append(o.getEndTime());
        }

        if (!"-".equals(o.getDuration())) {
            builder.append(" d=").append(o.getDuration()).append("ms.");
        }

        if (o.getNetworkType() != null) {
            builder.append(", n=").append(o.getNetworkType());
        }
        // A kbps of 0 is treated as unknown and omitted.
        if (o.getKbps() != 0) {
            builder.append(", kbps=").append(String.valueOf(o.getKbps()));
        }

        if (o.getLoadedFrom() != null) {
            builder.append(", loadedFrom=").append(String.valueOf(o.getLoadedFrom()));
        }
        builder.append("\n");
        return builder;
    }

    /**
     * Reads the context and config first, because the views and handlers below use them. Then it
     * binds, builds the views and draws the initial waterfall status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getContext();
        mApplication = CalldoradoApplication.getInstance(context);
        clientConfig = mApplication.getClientConfig();

        Intent intent = new Intent(context, AdLoadingService.class);
        // Bound on each view creation; onStop unbinds only while this connection is still bound.
        isBound = context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE);

        // This wrapper from DebugLayouts receives rootLayout near the end and is what gets
        // returned.
        ViewGroup parentLayout = DebugLayouts.createRootLayout(context);
        rootLayout = new LinearLayout(context);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(linearParams);

        // This alias, like verticalLayout, textContainer, deviceTextContainer and
        // verticalLinearLayout, refers to rootLayout. Every section therefore stacks vertically in
        // rootLayout in the order it is added.
        ViewGroup horizontalLayout = rootLayout;

        LinearLayout waterfallContainer = new LinearLayout(getContext());
        waterfallContainer.setOrientation(LinearLayout.VERTICAL);

        TextView waterfallLabel = new TextView(context);
        waterfallLabel.setTextColor(Color.BLACK);
        waterfallLabel.setText("\nWaterfall status:");
        waterfallLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        waterfallContainer.addView(waterfallLabel, layoutParams);

        waterfallStatusView = new TextView(getContext());
        waterfallStatusView.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams waterfallStatusViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        waterfallContainer.addView(waterfallStatusView, waterfallStatusViewParams);

        // Opens WaterfallActivity from the hosting activity.
        Button customWaterfallButton = new Button(getContext());
        customWaterfallButton.setText("Set custom waterfall");
        customWaterfallButton.setTextColor(Color.BLACK);
        customWaterfallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Intent intent1 = new Intent(getContext(), WaterfallActivity.class);
                getActivity().startActivity(intent1);
            }
        });
        waterfallContainer.addView(customWaterfallButton);

        Button waterfallResetButton = new Button(getContext());
        waterfallResetButton.setText("Reset waterfall");
        waterfallResetButton.setTextColor(Color.BLACK);
        // Clears the waterfall-loaded flag and the stored waterfall, then broadcasts the INITSDK
        // action with a "from" extra to a single target package.
        waterfallResetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                try {
                    CalldoradoApplication app = CalldoradoApplication.getInstance(getActivity());
                    ClientConfig config = app.getClientConfig();
                    config.setWaterfallLoaded(false);
                    DebugLog.debug(logTag, "Requesting new ad list");
                    app.getAdWaterfallConfig().setWaterfall("");
                    Intent intent = new Intent();
                    intent.setAction("com.calldorado.android.intent.INITSDK");
                    intent.putExtra("from", logTag);
                    // The target package is resolved reflectively from encoded names
                    String packageName;
                    try {
                        byte b = encodedBytes[38];
                        // The class name and the method name are both produced by decodeString.
                        // The arguments come from encodedBytes[38] and key & 1.
                        Class<?> resolvedClass = Class.forName(decodeString(b, (byte) (b + 1), encodedBytes[38]));
                        byte b1 = (byte) (key & 1);
                        byte b2 = encodedBytes[38];
                        // The method is invoked with no arguments on the context, and its String
                        // result becomes the broadcast's target package.
                        packageName = (String) resolvedClass.getMethod(decodeString(b1, b2, (byte) (b2 + 1)), (Class<?>[]) null)
                                .invoke(context, (Object[]) null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    intent.setPackage(packageName);
                    context.sendBroadcast(intent);
                } catch (Throwable $ex) {
                    // onClick cannot declare checked exceptions, so any failure is rethrown
                    // unchecked and is not handled here.
                    throw sneakyThrow($ex);
                }
            }
        });

        waterfallContainer.addView(waterfallResetButton);

        // The counters are read once, when the view is created, and are not refreshed afterwards.
        StringBuilder totalCounterString = new StringBuilder();
        totalCounterString.append("\nTotal counters:");
        totalCounterString.append("\nTotalAftercallCounter=" + clientConfig.getTotalAftercallCounter());
        totalCounterString.append("\nTotalInterstitialControllerRequestCounter=" + clientConfig.getTotalInterstitialControllerRequestCounter());
        totalCounterString.append("\nTotalInterstitialDFPRequestCounter=" + clientConfig.getTotalInterstitialDFPRequestCounter());
        totalCounterString.append("\nTotalInterstitialFailed=" + clientConfig.getTotalInterstitialFailed());
        totalCounterString.append("\nTotalInterstitialSuccess=" + clientConfig.getTotalInterstitialSuccess());
        totalCounterString.append("\nTotalLoadscreenStarted=" + clientConfig.getTotalLoadscreenStarted());
        totalCounterString.append("\nTotalTimeouts=" + clientConfig.getTotalTimeouts());
        totalCounterString.append("\nTotalInterstitialsShown=" + clientConfig.getTotalInterstitialsShown());
        TextView totalCountersView = new TextView(context);
        totalCountersView.setTextColor(Color.BLACK);
        totalCountersView.setText(totalCounterString.toString());
        waterfallContainer.addView(totalCountersView);

        horizontalLayout.addView(waterfallContainer);

        rootLayout.addView(DebugLayouts.createDivider(context));
        ViewGroup verticalLayout = rootLayout;

        LinearLayout startCmdIdLayout = new LinearLayout(context);
        startCmdIdLayout.setOrientation(LinearLayout.HORIZONTAL);
        startCmdIdView = new TextView(context);
        // Placeholder text until a service connection overwrites it.
        startCmdIdView.setText("Start cmd id = 0");
        startCmdIdView.setTextColor(Color.BLACK);
        startCmdIdLayout.addView(startCmdIdView);
        verticalLayout.addView(startCmdIdLayout);

        rootLayout.addView(DebugLayouts.createDivider(context));

        activeWaterfallsView = new TextView(context);
        activeWaterfallsView.setText("Active wazerfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);
        bufferSizeView = new TextView(context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);

        ViewGroup textContainer = rootLayout;
        TextView googleReferrerTextView = new TextView(context);
        googleReferrerTextView.setTextColor(Color.BLACK);
        googleReferrerTextView.setText("Google referrer id = " + clientConfig.getGoogleReferrerId());
        textContainer.addView(googleReferrerTextView);
        rootLayout.addView(activeWaterfallsView);
        rootLayout.addView(bufferSizeView);
        rootLayout.addView(DebugLayouts.createDivider(context));

        displayedAdInfoLayout = new LinearLayout(context);
        displayedAdInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView displayedAdInfoLabel = new TextView(context);
        displayedAdInfoLabel.setText("Displayed ad info = ");
        displayedAdInfoLabel.setTextColor(Color.BLACK);
        displayedAdInfoLayout.addView(displayedAdInfoLabel);
        displayedAdInfoView = new TextView(context);
        displayedAdInfoView.setTextColor(Color.BLACK);

        displayedAdInfoLayout.addView(displayedAdInfoView);
        rootLayout.addView(displayedAdInfoLayout);
        rootLayout.addView(DebugLayouts.createDivider(context));
        ViewGroup deviceTextContainer = rootLayout;
        TextView adSettingsTextView = new TextView(context);
        adSettingsTextView.setTextColor(Color.BLACK);

        // Fixed text. Commas are replaced with newlines so each entry shows on its own line.
        String adString = "Ad providers: \n" + "com.google.android.gms:play-services-ads:17.1.1,com.facebook.android:audience-network-sdk:4.99.3,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0".replace(",","\n");

        adSettingsTextView.setText(adString);
        deviceTextContainer.addView(adSettingsTextView);

        rootLayout.addView(DebugLayouts.createDivider(context));

        ViewGroup verticalLinearLayout = rootLayout;

        LinearLayout horizontalLinearLayout = new LinearLayout(context);
        horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Width 0 with weight 1 makes the label, the field and the button share the row width
        // equally.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        TextView timeOutTextView = new TextView(context);

        timeOutTextView.setText("Set timeout in seconds: ");
        timeOutTextView.setTextColor(Color.BLACK);
        final EditText editText = new EditText(getContext());
        editText.setHint("(0=default)");
        editText.setTextColor(Color.BLACK);

        Button okButton = new Button(getContext());
        okButton.setText("Ok");
        // Checks the input in order. "staging" and "production", matched without regard to case,
        // switch the endpoints and stop there. Empty or non-numeric input is ignored. A numeric
        // value is stored as the debug timeout and pushed to the service through a new binding.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                String time = editText.getText().toString();
                if ("staging".equalsIgnoreCase(time)) {
                    clientConfig.setUseStaging(true);
                    // trafficUrl is static, so the change affects the whole process, not only this
                    // screen.
                    CalldoradoApplication.trafficUrl = "https://staging-traffic.example";
                    clientConfig.setInitialized(false);
                    clientConfig.setStatsUrl("https://stats.staging.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.trafficUrl, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if ("production".equalsIgnoreCase(time)) {
                    clientConfig.setUseStaging(false);
                    CalldoradoApplication.trafficUrl = "https://traffic.example";
                    clientConfig.setInitialized(false);
                    clientConfig.setStatsUrl("https://stats.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.trafficUrl, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (!TextUtils.isEmpty(time)) {
                    if (!DensityUtil.isNumeric(time)) {
                        return;
                    }

                    // Only input that passes isNumeric reaches Long.valueOf. The hint shows 0 as
                    // the default value.
                    clientConfig.setDebugAdTimeout(Long.valueOf(time));
                    DebugLog.debug(logTag, "time = " + time);

                    // Bind to the ad loading service to apply the timeout
                    Intent intent = new Intent(context, AdLoadingService.class);
                    // A new connection object is created on each Ok press. isBound does not track
                    // it, and onStop does not unbind it.
                    context.bindService(intent, new ServiceConnection() {

                        @Override
                        public final void onServiceConnected(
                                ComponentName className,
                                IBinder service) {
                            DebugLog.debug(logTag, "binding to AdLoadingService to set debug time");
                            DebugLog.debug(logTag, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                            DebugActivity.isServiceBound = true;
                            AdLoadingService
                                    adLoadingService = ((AdLoadingService.LocalBinder) service).getService();

                            // Reads back from clientConfig the value stored just before the bind.
                            adLoadingService.setDebugTimeout(clientConfig.getDebugAdTimeout());
                            Toast.makeText(context, "Debug time updated = " + time, Toast.LENGTH_SHORT)
                                    .show();
                            int startCmdId = adLoadingService.getStartCmdId();
                            int activeWaterfalls = adLoadingService.getActiveWaterfalls();
                            int bufferSize = adLoadingService.getBufferSize();
                            startCmdIdView.setText("start cmd id = " + String.valueOf(startCmdId));
                            activeWaterfallsView.setText("Active waterfalls = " + String.valueOf(activeWaterfalls));
                            bufferSizeView.setText("Buffersize = " + String.valueOf(bufferSize));
                            activeWaterfallsView.invalidate();
                            bufferSizeView.invalidate();
                            startCmdIdView.invalidate();
                        }

                        @Override
                        public final void onServiceDisconnected(ComponentName className) {
                            // Clears the same static flag that adServiceConnection uses.
                            DebugActivity.isServiceBound = false;
                            DebugLog.debug(logTag, "unbinding from AdLoadingService");
                        }
                    }, Context.BIND_AUTO_CREATE);

                }
            }

        });

        horizontalLinearLayout.addView(timeOutTextView, layoutParams2);
        horizontalLinearLayout.addView(editText, layoutParams2);
        horizontalLinearLayout.addView(okButton, layoutParams2);

        verticalLinearLayout.addView(horizontalLinearLayout);

        parentLayout.addView(rootLayout);

        // Initial draw from the activity's intent extra. A missing extra shows every entry as
        // stored.
        updateWaterfallStatus((AdInfo) (getActivity().getIntent()).getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA"));

        return parentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers for the same local action that onStop removes, so updates arrive only between
     * start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(context).registerReceiver(waterfallUpdateReceiver,
                new IntentFilter("AD_DEBUG_BROADCAST_ACTION"));
    }

    @Override
    public void onStop() {
        // Removes the receiver before unbinding, so no status redraw runs while the service is
        // being released.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(waterfallUpdateReceiver);

        // The isBound field guards against unbinding twice, which would throw
        // IllegalArgumentException.
        if (isBound) {
            context.unbindService(adServiceConnection);
            isBound = false;
            DebugActivity.isServiceBound = false;
        }

        // Called after cleanup, once the receiver is removed and the service is unbound.
        super.onStop();
    }

}
