/*
 * Builds a debug screen, entirely in code, that shows server-side and client-side settings from
 * the client config and lets the user change them. onCreateView stacks rows separated by dividers:
 * a status text, buttons that send or fetch config through DebugLayouts, a debug-config checkbox,
 * a password-guarded staging switch, a demo-mode switch that drives AdLoadingService, two rows of
 * numbered selector buttons and a raw dump of the config. The selector helpers keep their buttons
 * in fields, so any click can reset all of them before highlighting its own. The context field is
 * assigned at the start of onCreateView, before any helper that builds views from it runs.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.DebugLayouts;
import com.calldorado.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerCalldoradoFragment extends Fragment {
    public static final String TAG = ServerCalldoradoFragment.class.getSimpleName();
	/**
	 * Assigned from the container in onCreateView; the two selector helpers and the demo-mode
	 * listener build views or reach the service through it, so they only work after that
	 * assignment.
	 */
	Context context;
	final CalldoradoApplication application = CalldoradoApplication.getInstance(context);
	/**
	 * Captured once when the fragment is constructed; the status text, the checkboxes and their
	 * listeners all read and write this same instance.
	 */
	final ClientConfig config = application.getClientConfig();

	/**
	 * Hold the six click-zone buttons by index from the latest createClickZonesLayout call, so a
	 * click on any one of them can turn the others back to black.
	 */
	Button zoneButton0;
	Button zoneButton1;
	Button zoneButton2;
	Button zoneButton3;
	Button zoneButton4;
	Button zoneButton5;

	/**
	 * Same role as the zone fields, for the five layout buttons.
	 */
	Button layoutButton0;
	Button layoutButton1;
	Button layoutButton2;
	Button layoutButton3;
	Button layoutButton4;

	/**
	 * Splits the password dialog's outcome in two; rejection covers wrong input, empty input and a
	 * cancelled dialog.
	 */
	interface PasswordCallback {
        void onPasswordAccepted();
        void onPasswordRejected();
    }

	/**
	 * Puts the page name "Server" into the arguments under PAGE_NAME_KEY before handing the
	 * fragment out.
	 */
	public static ServerCalldoradoFragment newInstance() {

		Bundle args = new Bundle();
		args.putString("PAGE_NAME_KEY", "Server");

        ServerCalldoradoFragment fragment = new ServerCalldoradoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Builds a horizontal row with a label and one button per click-zone value; the stored zone is
	 * shown in green and every click writes the new value straight back to the config.
	 */
	private LinearLayout createClickZonesLayout() {
		LinearLayout clickZones = new LinearLayout(context);
	    LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    clickZones.setLayoutParams(linParams);
	    clickZones.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView msgFrom = new TextView(context);
		msgFrom.setLayoutParams(lp);
		msgFrom.setText("FAN Click Zones: ");
		msgFrom.setTextColor(Color.BLACK);
		clickZones.addView(msgFrom);
		
		// Six passes give buttons labelled "0" to "5", and each label equals the zone value that
		// button stores.
		for (int i = 0; i < 6; i++ ) {
			// The anonymous listener needs a final copy, since i keeps changing after the listener
			// is created.
			final int j = i;
			LinearLayout.LayoutParams orderLp = new LinearLayout.LayoutParams(DensityUtil.dpToPx(context, 40),
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Read on each pass; if the stored zone is 3, only button "3" starts green and the
			// other five start black.
			int zone = CalldoradoApplication.getInstance(context).getClientConfig().getFanClickZone();
			
			final Button b = new Button(context);
			b.setLayoutParams(orderLp);
			b.setText(""+i);
			
			if(zone == i) {
				b.setTextColor(Color.GREEN);
			} else {
				b.setTextColor(Color.BLACK);
			}
			
			// Clearing all six buttons first keeps exactly one green: clicking "1" while "3" is
			// green turns "3" black, "1" green and stores 1.
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (zoneButton0 != null) {
						zoneButton0.setTextColor(Color.BLACK);
					}
					if (zoneButton1 != null) {
						zoneButton1.setTextColor(Color.BLACK);
					}
					if (zoneButton2 != null) {
						zoneButton2.setTextColor(Color.BLACK);
					}
					if (zoneButton3 != null) {
						zoneButton3.setTextColor(Color.BLACK);
					}
					if (zoneButton4 != null) {
						zoneButton4.setTextColor(Color.BLACK);
					}
					if (zoneButton5 != null) {
						zoneButton5.setTextColor(Color.BLACK);
					}
					b.setTextColor(Color.GREEN);
					
					CalldoradoApplication.getInstance(context).getClientConfig().setFanClickZone(j);
				}
			});
			
			// Publishes the button into its indexed field so listeners of the other buttons can
			// reset it.
			switch (i) {
				case 0:
					zoneButton0 = b;
					break;
				case 1:
					zoneButton1 = b;
					break;
				case 2:
					zoneButton2 = b;
					break;
				case 3:
					zoneButton3 = b;
					break;
				case 4:
					zoneButton4 = b;
					break;
				case 5:
					zoneButton5 = b;
					break;
			}
			clickZones.addView(b);
		}
		
		return clickZones;
	}
	
	/**
	 * Mirrors the click-zone row for the layout value, with five buttons labelled "0" to "4" and
	 * the same one-green rule.
	 */
	private LinearLayout createLayoutSelector() {
		LinearLayout selector = new LinearLayout(context);
	    LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    selector.setLayoutParams(linParams);
	    selector.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView msgFrom = new TextView(context);
		msgFrom.setLayoutParams(lp);
		msgFrom.setText("FAN Layout: ");
		msgFrom.setTextColor(Color.BLACK);
		selector.addView(msgFrom);
		
		for (int i = 0; i < 5; i++ ) {
			final int j = i;
			LinearLayout.LayoutParams orderLp = new LinearLayout.LayoutParams(DensityUtil.dpToPx(context, 40),
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// If the stored layout is outside 0 to 4, no button starts green until one is clicked.
			final int layout = CalldoradoApplication.getInstance(context).getClientConfig().getFanLayout();
			
			final Button b = new Button(context);
			b.setLayoutParams(orderLp);
			b.setText(""+i);
			
			if(layout == i) {
				b.setTextColor(Color.GREEN);
			} else {
				b.setTextColor(Color.BLACK);
			}
			
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (layoutButton0 != null) {
						layoutButton0.setTextColor(Color.BLACK);
					}
					if (layoutButton1 != null){
						layoutButton1.setTextColor(Color.BLACK);
					}
					if (layoutButton2 != null){
						layoutButton2.setTextColor(Color.BLACK);
					}
					if (layoutButton3 != null){
						layoutButton3.setTextColor(Color.BLACK);
					}
					if (layoutButton4 != null){
						layoutButton4.setTextColor(Color.BLACK);
					}
					b.setTextColor(Color.GREEN);
					
					CalldoradoApplication.getInstance(context).getClientConfig().setFanLayout(j);
				}
			});
			
			switch (i) {
				case 0:
					layoutButton0 = b;
					break;
				case 1:
					layoutButton1 = b;
					break;
				case 2:
					layoutButton2 = b;
					break;
				case 3:
					layoutButton3 = b;
					break;
				case 4:
					layoutButton4 = b;
					break;
			}
			selector.addView(b);
		}
		
		return selector;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		// Depends on a non-null container; every view below and the helper rows are built with
		// this context.
		context = container.getContext();
		ViewGroup rootView = DebugLayouts.createRootView(context);

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		TextView info = new TextView(context);
		info.setTextColor(Color.BLACK);
		// Puts each server value next to the client value looked up in the client settings under
		// that entry's key, so the two sides can be compared by eye.
		info.setText("\nFROM SERVER\n" +
				"Tutela: " + config.getServerTutela() + "\n" +
				"MarsMedia: " + config.getServerMarsMedia() + "\n" +
				"Tenjin: " + config.getServerTenjin() + "\n" +
				"P3: " + config.getServerP3() + "\n" +
				"\n" +
				"FROM CLIENT\n" +
				"Tutela: " + DensityUtil.getSetting(config.getClientSettings(), config.getTutelaKey()) + "\n" +
				"MarsMedia: " + DensityUtil.getSetting(config.getClientSettings(), config.getMarsMediaKey()) + "\n" +
				"Tenjin: " + DensityUtil.getSetting(config.getClientSettings(), config.getTenjinKey()) + "\n" +
				"P3: " + DensityUtil.getSetting(config.getClientSettings(), config.getP3Key()) + "");
		contentLayout.addView(info);

		View line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		final Button button = new Button(getContext());
		button.setText("Send config");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// onStart disables the button so it can't be tapped again mid-send, and onFinish
				// restores both the enabled state and the label.
				DebugLayouts.sendConfig(getContext(), new DebugLayouts.ProgressListener() {
					@Override
					public void onStart() {
						button.setEnabled(false);
						button.setText("Sending config...");
					}

					@Override
					public void onFinish() {
						button.setEnabled(true);
						button.setText("Send config");

					}
				});
			}
		});
		contentLayout.addView(button);

		LinearLayout debugRow = new LinearLayout(getContext());
		debugRow.setOrientation(LinearLayout.HORIZONTAL);
		TextView configTv = new TextView(context);
		configTv.setTextColor(Color.BLACK);
		configTv.setText("Debug config");

		CheckBox configCb = new CheckBox(getContext());
		// The box starts from the stored flag, and each toggle is written to the config at once,
		// with no confirmation.
		configCb.setChecked(config.isDebugConfig());
		configCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				config.setDebugConfig(b);
			}
		});

		final Button configButton = new Button(getContext());
		configButton.setText("Update config");
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same progress pattern as the send button, here around fetching config.
				DebugLayouts.updateConfig(getContext(), new DebugLayouts.ProgressListener() {
					@Override
					public void onStart() {
						configButton.setEnabled(false);
						configButton.setText("Getting config...");
					}

					@Override
					public void onFinish() {
						configButton.setEnabled(true);
						configButton.setText("Update config");
					}
				});
			}
		});

		debugRow.addView(configTv);
		debugRow.addView(configCb);
		debugRow.addView(configButton);
		contentLayout.addView(debugRow);

		line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		LinearLayout restrictedRow = new LinearLayout(getContext());
		restrictedRow.setOrientation(LinearLayout.HORIZONTAL);
		final CheckBox restrictedButton = new CheckBox(getContext());
		// The label names the environment a toggle would switch to, not the current one.
		restrictedButton.setChecked(config.isStaging());
		restrictedButton.setText(restrictedButton.isChecked() ? "Switch to production" : "Switch to staging");
		restrictedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean staging) {

				// Runs after the box has already changed on screen; staging is the requested new
				// state, which only reaches the config if the password is accepted.
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setTitle("Restricted");
				alert.setMessage("Enter the password");


				final EditText input = new EditText(getContext());
				alert.setView(input);

				final PasswordCallback callback = new PasswordCallback() {
					@Override
					public void onPasswordAccepted() {
						// Setting the box to the state it already has does not notify the listener
						// again, so no second dialog opens here.
						restrictedButton.setChecked(staging);
						restrictedButton.setText(staging ? "Switch to production" : "Switch to staging");
						config.setStaging(staging);

						// The server URL and stats URL are switched together, and clearing the
						// loaded flag marks the stored config as not loaded for the chosen
						// environment.
						CalldoradoApplication.serverUrl = (staging ? "https://staging-traffic.server.example" : "https://traffic.server.example");
						config.setStatsUrl(staging ? "https://staging-traffic.server.example" : "https://stats.server.example/r/Report.ashx");
						config.setConfigLoaded(false);
					}

					@Override
					public void onPasswordRejected() {
						// Forces the box to unchecked whichever way the user toggled it.
						restrictedButton.setChecked(false);
					}
				};

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								String value = input.getText().toString();
								// Empty input is rejected without any comparison.
								if (!TextUtils.isEmpty(value)) {
									// The password is today's date in the "ddMMEyy" format
									String dateNow = new SimpleDateFormat("ddMMEyy").format(new Date());
									// The comparison is an exact string match, so the text must
									// equal the formatter's output character for character.
									boolean matched = dateNow.equals(value);
									if (matched) {
										Toast.makeText(getContext(), "Match!", Toast.LENGTH_SHORT).show();
										if (callback != null)
											callback.onPasswordAccepted();
									} else {
										Toast.makeText(getContext(), "Wrong no match", Toast.LENGTH_SHORT).show();
										if (callback != null)
											callback.onPasswordRejected();
									}
								} else {
									Toast.makeText(getContext(), "Wrong empty", Toast.LENGTH_SHORT).show();
									if (callback != null)
										callback.onPasswordRejected();
								}
							}
						}
				);
				alert.setCancelable(true);

				// Since the dialog is cancelable, closing it without OK also goes down the reject
				// path.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (callback != null)
							callback.onPasswordRejected();
					}
				});

				alert.show();

			}
		});

		restrictedRow.addView(restrictedButton);
		contentLayout.addView(restrictedRow);

		line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		LinearLayout demoCacheRow = new LinearLayout(getContext());
		demoCacheRow.setOrientation(LinearLayout.HORIZONTAL);
		final CheckBox demoCacheButton = new CheckBox(getContext());
		demoCacheButton.setChecked(config.isDemoMode());
		demoCacheButton.setText("Demo mode");
		demoCacheButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				// The flag is stored first, then the ad cache is reconfigured through
				// AdLoadingService for the new mode.
				config.setDemoMode(b);
				if (b)
				{
					// Turning demo mode on sets the cache size to -1, announces the new size once,
					// then sends REBOOT_INTENT twenty times in a row.
					config.setCacheSize(-1);
					AdLoadingService.sendAction(context, "NEW_CACHE_SIZE");
					for (int i = 0; i < 20; i++)
						AdLoadingService.sendAction(context, "REBOOT_INTENT");

				}
				else
				{
					// Turning it off sets the cache size to 0 and binds to the service, creating
					// it if needed, so its ad list can be cleared directly before the same two
					// actions are sent.
					config.setCacheSize(0);
					Intent intent = new Intent(context, AdLoadingService.class);
					context.bindService(intent, new ServiceConnection() {
						@Override
						public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

							DebugLog.d(TAG,"binding to AdLoadingService to set debug time");

							// Static flag on DebugActivity, shared with other debug screens, that
							// records whether the service is currently bound.
							DebugActivity.serviceBound = true;
							// The cast to the local binder only holds while the service runs in
							// this process.
							AdLoadingService service = ((AdLoadingService.LocalBinder) iBinder).getService();
							service.getAdList().clear();
							AdLoadingService.sendAction(context, "NEW_CACHE_SIZE");
							AdLoadingService.sendAction(context, "REBOOT_INTENT");
							// Unbinds as soon as the work is done, so the binding lasts for this
							// one clear-and-notify step.
							context.unbindService(this);

						}

						@Override
						public void onServiceDisconnected(ComponentName componentName) {
							// Only runs if the connection is lost while still bound, and clears
							// the shared flag.
							DebugActivity.serviceBound = false;
							DebugLog.d(TAG,"unbinding from AdLoadingService");

						}
					}, Context.BIND_AUTO_CREATE);
				}
			}
		});

		demoCacheRow.addView(demoCacheButton);
		contentLayout.addView(demoCacheRow);

		line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		// The layout selector goes above the click-zone row; both helpers need the context set
		// above.
		LinearLayout layoutButtons = createLayoutSelector();
		contentLayout.addView(layoutButtons);

		line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		LinearLayout clickZones = createClickZonesLayout();
		contentLayout.addView(clickZones);

		line = DebugLayouts.createDivider(context);
		contentLayout.addView(line);

		TextView rawConfig = new TextView(context);
		rawConfig.setTextColor(Color.BLACK);
		// A snapshot taken when the view is built; later toggles on this screen do not refresh it.
		rawConfig.setText(config.toString());

		contentLayout.addView(rawConfig);

		rootView.addView(contentLayout);

		return rootView;
	}
}
