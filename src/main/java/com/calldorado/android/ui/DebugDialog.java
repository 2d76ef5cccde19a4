/*
 * Builds a scrollable debug dialog entirely in code. It shows ad waterfall status, ad buffer
 * contents and client configuration, and lets a tester switch servers and set timeouts and test
 * values. onCreate assembles every section into contentLayout, reads configuration values once and
 * binds to AdLoadingService; when that binding connects, onBufferChanged appends an ad-queue
 * section. While the dialog is started, a local broadcast receiver calls updateWaterfallStatus on
 * each ad result. The adLoadingService and boundToAdLoadingService fields are shared by the main
 * service connection and the one made by the timeout button, and dismiss unbinds the main
 * connection when the flag is set.
 */
package com.calldorado.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import adqueue.AdBufferQueue;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdBufferItem;
import com.calldorado.android.ad.AdZone;
import com.calldorado.android.ad.BufferListener;
import com.calldorado.data.AdInfo;
import com.calldorado.data.AdInfoList;
import com.calldorado.data.SkuInfo;
import com.calldorado.util.DensityUtil;
import com.calldorado.util.UiHelper;

/**
 * Receives ad buffer changes through BufferListener. Each callback replaces the ad-queue section,
 * but only while a service reference from a connection is held.
 */
@SuppressWarnings({"WeakerAccess", "RedundantCast"})
class DebugDialog extends Dialog implements BufferListener
{
	private static final String TAG = "DebugDialog";
	// The same object as getContext(), cached in onCreate. updateWaterfallStatus and the click
	// handlers rely on it being set before they run.
	private Context context;
	// Set by whichever service connection connects last. onBufferChanged reads it to get the ad
	// queue.
	private AdLoadingService adLoadingService;
	// True from a connection's onServiceConnected until its onServiceDisconnected. dismiss uses it
	// to decide whether to unbind the main connection.
	private boolean boundToAdLoadingService;
	private TextView waterfallStatusText;
	// Created in onCreate and registered only between onStart and onStop, so waterfall updates
	// arrive only while the dialog is started.
	private BroadcastReceiver adReceiver;
	private TextView displayedAdInfoText;
	// cmdIdText, activeWaterfallsText and bufferSizeText show placeholder labels until the timeout
	// button's service connection fills them with counts from the service.
	private TextView cmdIdText;
	private TextView activeWaterfallsText;
	private TextView bufferSizeText;

	// Holds the current ad-queue section, so the next onBufferChanged can remove it before
	// appending a replacement.
	private LinearLayout adQueueLayout;
	// Vertical container inside the scroll view that holds every section in display order.
	private LinearLayout contentLayout;
	private LinearLayout adInfoRow;
	// Main binding to AdLoadingService, made at the end of onCreate; this is the connection that
	// dismiss unbinds.
	private ServiceConnection serviceConnection;

	protected DebugDialog(Context context)
	{
		super(context);
	}

	// Rebuilds the waterfall text from the ad profiles of the zone returned by AdZone.fromInt(2).
	// A loaded profile prints its name and status, and any other profile prints its name and
	// "waiting...", one per line. For example, a loaded A with status S followed by an unloaded B
	// gives "A S\nB waiting...\n", and an empty list leaves the text blank. Needs context and
	// waterfallStatusText, both assigned in onCreate before the first call.
	final void updateWaterfallStatus()
	{
		final AdInfoList adProfileModels = CalldoradoApplication.getInstance(context)
				.getAdManager().getZoneList().getZone(AdZone.fromInt(2))
				.getAdProfileModels();
		DebugLog
				.log(TAG, "adProfileModels size = " + adProfileModels.size());
		waterfallStatusText.setText("");

		final StringBuilder status = new StringBuilder();

		for (AdInfo adInfo : adProfileModels)
		{
			// Full profile details go only to the detail log; only the name and status reach the
			// screen.
			DebugLog.logDetail(TAG, adInfo.toString());

			if (adInfo.isLoaded())
			{
				status.append(adInfo.getName()).append(" ")
						.append(adInfo.getStatus()).append("\n");
			}
			else
			{
				status.append(adInfo.getName()).append(" waiting...\n");
			}
		}

		waterfallStatusText.setText(status);
		waterfallStatusText.invalidate();
	}

	// Replaces the ad-queue section at the bottom of contentLayout. It removes the previous
	// section if present, then builds a header with the queue size and one text view per buffered
	// item, each followed by a separator. Does nothing until a connection has delivered the
	// service, so earlier buffer callbacks are dropped.
	@Override
	public final void onBufferChanged()
	{
		if (boundToAdLoadingService && adLoadingService != null)
		{
			if (adQueueLayout != null)
			{

				// Removing the old section first keeps a single queue section; without this step,
				// every change would append another copy.
				contentLayout.removeView(adQueueLayout);
				contentLayout.invalidate();
			}
			adQueueLayout = new LinearLayout(getContext());
			adQueueLayout.setOrientation(LinearLayout.VERTICAL);

			// Read from the service on each call, so the size and items shown reflect the service
			// state at this moment.
			final AdBufferQueue adBufferQueue = adLoadingService.getAdQueue();

			TextView amountOfItemsInTheAdBufferTextView = new TextView(getContext());
			amountOfItemsInTheAdBufferTextView.setTextColor(Color.BLACK);
			amountOfItemsInTheAdBufferTextView
					.setText("\n\r---------------------------------------\n\r\nAd queue buffer length is = " +
							adBufferQueue.size() + "\n");
			DebugLog.log(TAG, "Ad queue buffer length is = " + adBufferQueue.size());
			adQueueLayout.addView(amountOfItemsInTheAdBufferTextView);

			// Each item's description is built twice, once for the view and once for the log. An
			// empty queue shows only the header with a length of 0.
			for (AdBufferItem adBufferItem : adBufferQueue)
			{
				TextView tv = new TextView(getContext());
				tv.setText("Ad buffer item = " + adBufferItem.getDescription(getContext()) +
						"\n\n\r---------------------------------------\n\r\n");
				DebugLog.log(TAG, "Ad buffer item = " + adBufferItem.getDescription(getContext()));
				tv.setTextColor(Color.BLACK);

				adQueueLayout.addView(tv);
			}

			// Appended last, so the queue section sits below every section that onCreate added.
			contentLayout.addView(adQueueLayout);
			contentLayout.invalidate();
		}
	}

	// Unbinds the main connection only when the shared bound flag is set, releasing the service
	// before the superclass closes the dialog.
	@Override
	public void dismiss()
	{
		DebugLog
				.log(TAG, "dismiss, boundToAdLoadingService = " + boundToAdLoadingService);

		if (boundToAdLoadingService)
		{
			getContext().unbindService(serviceConnection);
		}

		super.dismiss();
	}

	// Builds the whole view tree in code: a title, a weighted scroll view holding contentLayout
	// with all sections, and an OK button row. Configuration text is read once here; only the
	// waterfall, counter and queue sections are updated afterwards.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		// Full width and content height, used for the title row.
		final LinearLayout.LayoutParams fillParams =
				new LinearLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams scrollParams =
				new LinearLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		// Must run before setContentView at the end of this method, because window features cannot
		// be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(DialogDrawables.getDialogBackground(context));
		final LinearLayout linearLayout = new LinearLayout(context);
		final LinearLayout.LayoutParams windowExtrem = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(windowExtrem);
		linearLayout.setBackgroundColor(Color.WHITE);

		final LinearLayout linearLayoutWindowTitle = new LinearLayout(context);
		linearLayoutWindowTitle.setOrientation(LinearLayout.VERTICAL);
		TextView windowTitle = new TextView(context);
		windowTitle.setText("Debug Dialog");
		windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		windowTitle.setTextColor(
				XMLAttributes.getInstance(context).getDialogHeaderTextColor());
		windowTitle.setBackgroundColor(
				XMLAttributes.getInstance(context).getDialogHeaderBackgroundColor());
		// Each padding converts dp to pixels and rounds up, falling back to 0 when there is no
		// context. For example, at density 1.5, 20 dp gives 30 px and 16 dp gives 24 px.
		windowTitle.setPadding(
				context != null ? ((int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
								context.getResources().getDisplayMetrics()))) : 0,
				context != null ? ((int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
								context.getResources().getDisplayMetrics()))) : 0,
				0,
				context != null ? ((int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
								context.getResources().getDisplayMetrics()))) : 0
		);
		linearLayoutWindowTitle.addView(windowTitle);

		linearLayout.addView(linearLayoutWindowTitle, fillParams);

		final ScrollView scrollView = new ScrollView(context);
		// Zero height with weight 2 makes the scroll view's height come from weight sharing with
		// the button row instead of from the length of its content.
		final LinearLayout.LayoutParams scrollViewParams =
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 2);
		scrollViewParams.topMargin = context != null ? ((int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
						context.getResources().getDisplayMetrics()))) : 0;
		scrollViewParams.bottomMargin = context != null ? ((int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
						context.getResources().getDisplayMetrics()))) : 0;
		// fillViewport stretches contentLayout to at least the scroll view's height when the
		// content is short.
		scrollView.setFillViewport(true);
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setPadding(
				context != null ? ((int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
								context.getResources().getDisplayMetrics()))) : 0,
				0,
				context != null ? ((int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
								context.getResources().getDisplayMetrics()))) : 0,
				0
		);


		// The single config object that every section below reads and that the handlers write.
		final ClientConfig clientConfig = CalldoradoApplication.getInstance(context)
				.getClientConfig();

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		activeWaterfallsText = new TextView(context);
		activeWaterfallsText.setText("Active wazerfalls");
		activeWaterfallsText.setTextColor(Color.BLACK);

		cmdIdText = new TextView(context);
		cmdIdText.setText("Start cmd id");
		cmdIdText.setTextColor(Color.BLACK);

		bufferSizeText = new TextView(context);
		bufferSizeText.setText("Buffersize");
		bufferSizeText.setTextColor(Color.BLACK);

		TextView aftercallTime = new TextView(context);
		// Aftercall creation time and load type are snapshots taken when the dialog is created.
		String aftercallTimeText = "Aftercall created at = " +
				clientConfig.getAftercallCreatedAt() +
				"\nLoad type = " + clientConfig.getLoadType();
		aftercallTime.setText(aftercallTimeText);
		aftercallTime.setTextColor(Color.BLACK);

		LinearLayout timeOutLayout = new LinearLayout(context);
		timeOutLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 gives the label, the field and the button equal thirds of the row.
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		TextView setTimeOutText = new TextView(context);
		setTimeOutText.setText("Set timeout in seconds: ");
		setTimeOutText.setTextColor(Color.BLACK);
		final EditText timeOutEditText = new EditText(getContext());
		// The hint says 0 means default; the handler stores whatever number is typed, including 0.
		timeOutEditText.setHint("(0=default)");
		timeOutEditText.setTextColor(Color.BLACK);
		Button timeOutOKButton = new Button(getContext());
		timeOutOKButton.setText("Ok");
		// "staging" or "production" switches the servers, a number sets the debug ad timeout
		timeOutOKButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				final String time = timeOutEditText.getText().toString();

				// Matched case-insensitively, so "Staging" also switches. The server URL is a
				// static field on the application class, so the change applies process-wide. The
				// return skips numeric parsing, so a server keyword never becomes a timeout.
				if ("staging".equalsIgnoreCase(time))
				{
					clientConfig.setStaging(true);
					CalldoradoApplication.serverUrl = "https://staging-traffic.vendor.example";
					clientConfig.setInitialized(false);
					clientConfig.setStatsUrl("https://stats.staging.vendor.example/r/Report.ashx");
					Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				else if ("production".equalsIgnoreCase(time))
				{
					// Mirrors the staging branch with staging turned off. Both branches toast the
					// resulting server URL as confirmation.
					clientConfig.setStaging(false);
					CalldoradoApplication.serverUrl = "https://traffic.vendor.example";
					clientConfig.setStatsUrl("https://stats.vendor.example/r/Report.ashx");
					clientConfig.setInitialized(false);
					Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Empty input does nothing, and input that DensityUtil.isNumeric rejects returns
				// silently with no message. Otherwise, for example, "30" stores 30 as the debug ad
				// timeout.
				if (!TextUtils.isEmpty(time))
				{
					if (!DensityUtil.isNumeric(time))
					{
						return;
					}
					clientConfig.setDebugAdTimeout(Long.valueOf(time));
					DebugLog.log(TAG, "time = " + time);


					// Makes a separate binding, not the main serviceConnection, to push the new
					// timeout into the service. BIND_AUTO_CREATE starts the service if it is not
					// running.
					Intent serviceIntent = new Intent(getContext(), AdLoadingService.class);
					getContext().bindService(serviceIntent, new ServiceConnection()
					{

						@Override
						public final void onServiceConnected(ComponentName name, IBinder service)
						{
							DebugLog
									.log(TAG, "binding to AdLoadingService to set debug time");
							DebugLog.log(TAG,
									"clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
							// Writes the shared flag and service reference, so onBufferChanged and
							// dismiss also see this connection's result.
							boundToAdLoadingService = true;
							adLoadingService =
									((AdLoadingService.LocalBinder) service).getService();
							// The timeout is read back from the config rather than from the text,
							// so the service receives exactly the value just stored.
							adLoadingService.setDebugAdTimeout(clientConfig.getDebugAdTimeout());
							Toast.makeText(getContext(), "Debug time updated = " + time, Toast.LENGTH_SHORT).show();

							// Only this path fills the three counter labels, and each value is a
							// snapshot taken at connect time.
							final int cmdId = adLoadingService.getStartCmdId();
							final int activeWaterfalls = adLoadingService.getActiveWaterfallCount();
							final int bufferSize = adLoadingService.getBufferSize();
							cmdIdText.setText("start cmd id = " + cmdId);
							activeWaterfallsText
									.setText("Active waterfalls = " + activeWaterfalls);
							bufferSizeText.setText("Buffersize = " + bufferSize);
							activeWaterfallsText.invalidate();
							bufferSizeText.invalidate();
							cmdIdText.invalidate();
						}

						@Override
						public final void onServiceDisconnected(ComponentName name)
						{
							// Only clears the flag and leaves the service reference set;
							// onBufferChanged checks the flag before using the reference.
							boundToAdLoadingService = false;
							DebugLog.log(TAG, "unbinding from AdLoadingService");
						}
					}, Context.BIND_AUTO_CREATE);
				}
			}
		});
		timeOutLayout.addView(setTimeOutText, layoutParams);
		timeOutLayout.addView(timeOutEditText, layoutParams);
		timeOutLayout.addView(timeOutOKButton, layoutParams);

		LinearLayout adInfoLayout = new LinearLayout(context);
		adInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Kept as a field. The row pairs a label with displayedAdInfoText, which is added further
		// down.
		adInfoRow = adInfoLayout;
		TextView displayedAdInfo = new TextView(context);
		displayedAdInfo.setText("Displayed ad info = ");
		displayedAdInfo.setTextColor(Color.BLACK);
		adInfoLayout.addView(displayedAdInfo);

		TextView clientConfigFields = new TextView(getContext());
		clientConfigFields.setTextColor(Color.BLACK);
		clientConfigFields.setText("Referrer = " + clientConfig.getReferrer() +
				"\nTimeAPI = " + clientConfig.getTimeApi() +
				"\nTimeBroadcast = " + clientConfig.getTimeBroadcast());

		TextView isGoogleIAPStillGetsAds = new TextView(context);
		isGoogleIAPStillGetsAds.setTextColor(Color.BLACK);
		final SkuInfo skuFromCdo = clientConfig.getSkuFromCdo();
		// Premium is shown as the inverse of ads being enabled. A null skuFromCdo prints "null"
		// instead of calling getSku.
		String stringBuilder = "Is premium = " + (!clientConfig.isAdsEnabled()) +
				"\nOwned itens = " + clientConfig.getOwnedItems() +
				"\nActive subs = " + clientConfig.getActiveSubs() +
				"\nSku from app = " + clientConfig.getSkuFromApp() +
				"\nSku from cdo = " + (skuFromCdo != null ?
				skuFromCdo
						.getSku() : null);
		isGoogleIAPStillGetsAds.setText(stringBuilder);

		TextView targetSdk = new TextView(context);
		targetSdk.setTextColor(Color.BLACK);
		targetSdk.setText("Target SDK = " + DensityUtil.getTargetSdk(context));

		TextView moduleDependencies = new TextView(context);
		moduleDependencies.setTextColor(Color.BLACK);
		// Each comma becomes a newline, so every dependency coordinate appears on its own line.
		final String moduleDependenciesText =

				"com.google.android.gms:play-services-ads:17.1.1,com.facebook.android:audience-network-sdk:4.99.3,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0"
						.replace(",", "\n");
		moduleDependencies.setText(moduleDependenciesText);

		displayedAdInfoText = new TextView(context);
		displayedAdInfoText.setTextColor(Color.BLACK);
		adInfoLayout.addView(displayedAdInfoText);

		TextView serverFlags = new TextView(context);
		serverFlags.setTextColor(Color.BLACK);
		// The first block shows the flags as the config holds them from the server. The second
		// resolves each flag's web key against the web config through DensityUtil.getWebValue.
		serverFlags.setText(
				"FROM SERVER" +
						"\nTutela: " + clientConfig.getTutelaFromServer() +
						"\nMarsMedia: " + clientConfig.getMarsMediaFromServer() +
						"\nP3: " + clientConfig.getP3FromServer() +
						"\n\n" +
						"FROM WEB" +
						"\nTutela: " + DensityUtil.getWebValue(clientConfig.getWebConfig(), clientConfig.getTutelaWebKey()) +
						"\nMarsMedia: " + DensityUtil.getWebValue(clientConfig.getWebConfig(), clientConfig.getMarsMediaWebKey()) +
						"\nP3: " + DensityUtil.getWebValue(clientConfig.getWebConfig(), clientConfig.getP3WebKey())
		);
		// Final so the callback can disable it while sending, which keeps it from being pressed
		// again until onFinished restores the label.
		final Button sendConfigButton = new Button(getContext());
		sendConfigButton.setText("Send config");
		sendConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DebugConfigUtil.sendConfig(getContext(), new DebugConfigUtil.Callback()
				{
					@Override
					public void onStarted()
					{
						sendConfigButton.setEnabled(false);
						sendConfigButton.setText("Sending config...");
					}

					@Override
					public void onFinished()
					{
						sendConfigButton.setText("Send config");
						sendConfigButton.setEnabled(true);
					}
				});
			}
		});

		LinearLayout debugButtons = new LinearLayout(getContext());
		debugButtons.setOrientation(LinearLayout.HORIZONTAL);

		TextView debugConfigText = new TextView(context);
		debugConfigText.setTextColor(Color.BLACK);
		debugConfigText.setText("Debug config");

		CheckBox debugConfigCheckBox = new CheckBox(getContext());
		// Starts from the stored value and writes each toggle through at once, with no confirm
		// button.
		debugConfigCheckBox.setChecked(clientConfig.isDebugConfig());
		debugConfigCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				clientConfig.setDebugConfig(isChecked);
			}
		});

		final Button updateConfigButton = new Button(getContext());
		updateConfigButton.setText("Update config");
		updateConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the same disable-while-running pattern as the send button, but calls
				// fetchConfig.
				DebugConfigUtil.fetchConfig(getContext(), new DebugConfigUtil.Callback()
				{
					@Override
					public void onStarted()
					{
						updateConfigButton.setEnabled(false);
						updateConfigButton.setText("Getting config...");

					}

					@Override
					public void onFinished()
					{
						updateConfigButton.setText("Update config");
						updateConfigButton.setEnabled(true);
					}
				});
			}
		});

		debugButtons.addView(debugConfigText);
		debugButtons.addView(debugConfigCheckBox);
		debugButtons.addView(updateConfigButton);

		TextView configText = new TextView(context);
		configText.setTextColor(Color.BLACK);
		// Shows the whole config through toString; the same string is also logged after the view
		// is added below.
		configText.setText(clientConfig.toString());

		LinearLayout dummyHttpCodeLinear = new LinearLayout(getContext());
		dummyHttpCodeLinear.setOrientation(LinearLayout.HORIZONTAL);

		TextView httpCodeText = new TextView(context);
		httpCodeText.setTextColor(Color.BLACK);
		httpCodeText.setText("Dummy http code");
		dummyHttpCodeLinear.addView(httpCodeText, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		final EditText httpCodeEditText = new EditText(getContext());
		// The number input type limits the keyboard to digits for the Integer.valueOf parse in the
		// handler.
		httpCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The hint shows the current dummy code. After a successful set, the field is cleared and
		// the hint takes the new value, so the hint shows the last code set.
		httpCodeEditText.setHint("" + clientConfig.getDummyHttpCode());
		dummyHttpCodeLinear.addView(httpCodeEditText, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		Button dummyHttpCodeOkButton = new Button(getContext());
		dummyHttpCodeOkButton.setText("ok");
		dummyHttpCodeOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String code = httpCodeEditText.getText().toString();
				if (!TextUtils.isEmpty(code))
				{
					DebugLog.log(TAG, "Code = " + code);
					clientConfig.setDummyHttpCode(Integer.valueOf(code));
					Toast.makeText(getContext(), "Code set to " + code, Toast.LENGTH_SHORT).show();
					httpCodeEditText.setText("");
					httpCodeEditText.setHint(String.valueOf(code));
				}
			}
		});
		dummyHttpCodeLinear.addView(dummyHttpCodeOkButton, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout statTimerLinear = new LinearLayout(getContext());
		statTimerLinear.setOrientation(LinearLayout.HORIZONTAL);
		TextView statTimerText = new TextView(context);
		statTimerText.setTextColor(Color.BLACK);
		statTimerText.setText("Stat timer");
		statTimerLinear.addView(statTimerText, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		final EditText statTimerEditText = new EditText(getContext());
		statTimerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		statTimerEditText.setHint("Milliseconds");
		statTimerLinear.addView(statTimerEditText, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		Button statTimerOkButton = new Button(getContext());
		statTimerOkButton.setText("ok");
		statTimerOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the http code field, this field keeps its text and hint after a set. The
				// hint asks for milliseconds, and the value is parsed with Long.valueOf.
				final String code = statTimerEditText.getText().toString();
				if (!TextUtils.isEmpty(code))
				{
					DebugLog.log(TAG, "Code = " + code);
					clientConfig.setStatTimer(Long.valueOf(code));
					Toast.makeText(getContext(), "Timer set to " + code, Toast.LENGTH_SHORT).show();
				}
			}
		});
		statTimerLinear.addView(statTimerOkButton, new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		final LinearLayout waterfallsStatusLayout = new LinearLayout(getContext());
		waterfallsStatusLayout.setOrientation(LinearLayout.VERTICAL);
		TextView waterfallStatusHeader = new TextView(context);
		waterfallStatusHeader.setTextColor(Color.BLACK);
		waterfallStatusHeader.setText("\nWaterfall status:");
		waterfallsStatusLayout.addView(waterfallStatusHeader,
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		waterfallStatusText = new TextView(getContext());
		waterfallStatusText.setTextColor(Color.BLACK);
		// The first fill happens here, after waterfallStatusText exists and before onStart
		// registers the receiver that triggers later refreshes.
		updateWaterfallStatus();
		waterfallsStatusLayout.addView(waterfallStatusText,
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));

		// Sections are appended in display order, each followed by a separator text view. The
		// ad-queue section is appended later by onBufferChanged.
		contentLayout.addView(waterfallsStatusLayout);

		TextView separator1 = new TextView(context);
		separator1.setText("\n\r---------------------------------------\n\r");
		separator1.setTextColor(Color.BLACK);
		contentLayout.addView(separator1);

		contentLayout.addView(targetSdk);

		TextView separatorTargetSdk = new TextView(context);
		separatorTargetSdk.setText("\n\r---------------------------------------\n\r");
		separatorTargetSdk.setTextColor(Color.BLACK);
		contentLayout.addView(separatorTargetSdk);

		TextView separator = new TextView(context);
		separator.setText("\n\r---------------------------------------\n\r");
		separator.setTextColor(Color.BLACK);
		contentLayout.addView(separator);

		contentLayout.addView(clientConfigFields);

		TextView separator2 = new TextView(context);
		separator2.setText("\n\r---------------------------------------\n\r");
		separator2.setTextColor(Color.BLACK);
		contentLayout.addView(separator2);

		// These placeholder labels are overwritten only by the timeout button's service
		// connection.
		contentLayout.addView(cmdIdText);
		contentLayout.addView(activeWaterfallsText);
		contentLayout.addView(bufferSizeText);

		TextView separator3 = new TextView(context);
		separator3.setText("\n\r---------------------------------------\n\r");
		separator3.setTextColor(Color.BLACK);
		contentLayout.addView(separator3);

		contentLayout.addView(aftercallTime);

		TextView separator4 = new TextView(context);
		separator4.setText("\n\r---------------------------------------\n\r");
		separator4.setTextColor(Color.BLACK);
		contentLayout.addView(separator4);

		contentLayout.addView(timeOutLayout);

		TextView separator5 = new TextView(context);
		separator5.setText("\n\r---------------------------------------\n\r");
		separator5.setTextColor(Color.BLACK);
		contentLayout.addView(separator5);

		contentLayout.addView(isGoogleIAPStillGetsAds);

		TextView separator6 = new TextView(context);
		separator6.setText("\n\r---------------------------------------\n\r");
		separator6.setTextColor(Color.BLACK);
		contentLayout.addView(separator6);

		contentLayout.addView(moduleDependencies);

		TextView separator9 = new TextView(context);
		separator9.setText("\n\r---------------------------------------\n\r");
		separator9.setTextColor(Color.BLACK);
		contentLayout.addView(separator9);

		contentLayout.addView(adInfoLayout);

		TextView separator7 = new TextView(context);
		separator7.setText("\n\r---------------------------------------\n\r");
		separator7.setTextColor(Color.BLACK);
		contentLayout.addView(separator7);

		contentLayout.addView(serverFlags);

		TextView separator8 = new TextView(context);
		separator8.setText("\n\r---------------------------------------\n\r");
		separator8.setTextColor(Color.BLACK);
		contentLayout.addView(separator8);

		contentLayout.addView(sendConfigButton);
		contentLayout.addView(debugButtons);

		TextView separator10 = new TextView(context);
		separator10.setText("\n\r---------------------------------------\n\r");
		separator10.setTextColor(Color.BLACK);
		contentLayout.addView(separator10);

		contentLayout.addView(configText);
		DebugLog.log(TAG, clientConfig.toString());

		TextView separator11 = new TextView(context);
		separator11.setText("\n\r---------------------------------------\n\r");
		separator11.setTextColor(Color.BLACK);
		contentLayout.addView(separator11);

		contentLayout.addView(dummyHttpCodeLinear);
		contentLayout.addView(statTimerLinear);

		// contentLayout is the scroll view's only child, because a ScrollView accepts just one.
		scrollView.addView(contentLayout);

		linearLayout.addView(scrollView, scrollViewParams);


		final LinearLayout linearLayoutButtons = new LinearLayout(context);
		final LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		Button okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		// Style 1 is Typeface.BOLD.
		okButton.setTypeface(Typeface.DEFAULT, 1);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		okButton.setTextColor(
				XMLAttributes.getInstance(context).getDialogButtonTextColor());
		okButton.setBackgroundColor(
				XMLAttributes.getInstance(context).getDialogButtonBackgroundColor());


		okButton.setClickable(true);
		// Pressing overlays the background with translucent white through SRC_ATOP, and release or
		// cancel clears it. Returning false leaves the event to normal handling, so the click
		// listener still fires.
		okButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						((Button) v).getBackground().setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						((Button) v).getBackground().clearColorFilter();

						v.invalidate();
						break;
				}
				return false;
			}
		});

		final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		// Padding is 10 dp top and bottom and the minimum height is 40 dp, both rounded up; at
		// density 2.0 these become 20 px and 80 px.
		okButton.setPadding(0, context != null ? ((int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						context.getResources().getDisplayMetrics()))) : 0, 0, context != null
				? ((int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						context.getResources().getDisplayMetrics())))
				: 0);
		okButton.setMinHeight(context != null ? ((int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
						context.getResources().getDisplayMetrics()))) : 0);
		// Set onclick event for the Ok button
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through the overridden dismiss so the main service binding is released.
				DebugDialog.this.dismiss();
			}
		});

		// On Lollipop and later, the button sits in a frame filled with the button colour and gets
		// a ripple background built from the ripple colour. Older versions use a static drawable
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{

			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setBackgroundColor(
					XMLAttributes.getInstance(context).getDialogButtonBackgroundColor());
			frameLayout.addView(okButton);
			linearLayoutButtons.addView(frameLayout, layoutParams6);
			new UiHelper();
			final int rippleColor = XMLAttributes.getInstance(context).getDialogButtonRippleColor();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				okButton.setBackground(DensityUtil.createRippleDrawable(context.getApplicationContext(), okButton, rippleColor, false));
			}
		}
		else
		{
			okButton.setBackgroundDrawable(DialogDrawables.getButtonBackground(context));
			linearLayoutButtons.addView(okButton, layoutParams6);
		}

		linearLayout.addView(linearLayoutButtons, buttonsLayoutParams);

		// Main connection: on connect it stores the service and builds the queue section at once,
		// so the section appears as soon as binding completes.
		serviceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
				boundToAdLoadingService = true;
				onBufferChanged();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				boundToAdLoadingService = false;
			}
		};
		// Created here but registered only in onStart, which runs after onCreate.
		adReceiver = new AdReceiver(this);
		Intent serviceIntent = new Intent(getContext(), AdLoadingService.class);
		// Binds before setContentView. The connected callback arrives later on the main thread,
		// after onCreate has added every section.
		getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		setContentView(linearLayout);
	}


	// Registers for the "ad-received-status" local broadcast, so each such broadcast runs
	// updateWaterfallStatus through AdReceiver.
	@Override
	protected void onStart()
	{
		super.onStart();
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(adReceiver, new IntentFilter("ad-received-status"));
	}

	// Unregisters before the superclass stop, pairing with onStart so no update reaches the dialog
	// while it is stopped.
	@Override
	protected void onStop()
	{
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(adReceiver);

		super.onStop();
	}
}
