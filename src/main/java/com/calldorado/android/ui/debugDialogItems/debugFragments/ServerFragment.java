/*
 * Builds the debug "Server" page entirely in code, as one vertical column inside a scroll view.
 * The column shows these parts from top to bottom: the settings text, the send and update config
 * controls, a staging checkbox guarded by a password dialog, a demo mode checkbox, the FAN layout
 * and zone button rows, and a dump of the whole config. Every listener reads and writes the same
 * ClientConfig held in a field, so a change made on this page takes effect at once. The button
 * fields let a click in one row reset the colour of its sibling buttons. getLayoutResId returns
 * -1, so the base class calls createView(null) and shows the view it returns.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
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
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdLoadingJobService;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fragment that shows server options such as sending and fetching the debug config,
 * toggling between production or staging servers, demo mode and FAN settings.
 *
 * Switching servers is locked and can be unlocked by entering todays date in the format ddMMEyy.
 */
public class ServerFragment extends BaseDebugFragment
{
	public static final String TAG = "ServerFragment";
	/**
	 * The zone row's buttons, indexed 0 to 5. createZoneLayout fills these fields so that any zone
	 * click can turn every other zone button white.
	 */
	Button zoneButton1;
	Button zoneButton2;
	Button zoneButton0;
	Button zoneButton3;
	Button zoneButton4;
	Button zoneButton5;
	/**
	 * The FAN layout row's buttons, indexed 0 to 4. createFanLayout fills these fields so that any
	 * click can reset the colour of the other buttons.
	 */
	Button fanButton0;
	Button fanButton1;
	Button fanButton2;
	Button fanButton3;
	Button fanButton4;
	/**
	 * Assigned at the start of createView; the ad-loading calls and the service binding in the
	 * listeners use this context later.
	 */
	Context context;
	/**
	 * Resolved once per fragment object; every section and listener on this page shares this
	 * single config instance.
	 */
	final CalldoradoApplication app = CalldoradoApplication.getInstance(context);
	final ClientConfig config = app.getClientConfig();



	/**
	 * The view argument is ignored because getLayoutResId returns -1, so the base class passes
	 * null and uses the scroll view returned here as the page root.
	 */
	@Override
	protected final View createView(View view)
	{
		context = getContext();
		// Everything below goes into one vertical LinearLayout, which is added to this scroll view
		// as its only child at the end.
		ViewGroup root = AdvertisingIdTask.createScrollView(context);

		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);


		TextView configText = new TextView(context);
		configText.setTextColor(Color.BLACK);

        // Lists each of the four settings twice: first the value the server reported, then the
        // client-side value found by resolving that setting against the client settings.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\nFROM SERVER\n")
                .append("Tutela: ").append(config.getServerTutela()).append("\n")
                .append("MarsMedia: ").append(config.getServerMarsMedia()).append("\n")
                .append("Tenjin: ").append(config.getServerTenjin()).append("\n")
                .append("P3: ").append(config.getServerP3()).append("\n\n")

                .append("FROM CLIENT\n")
                .append("Tutela: ").append(ViewUtils.resolveSetting(config.getClientSettings(), config.getTutelaSetting())).append("\n")
                .append("MarsMedia: ").append(ViewUtils.resolveSetting(config.getClientSettings(), config.getMarsMediaSetting())).append("\n")
                .append("Tenjin: ").append(ViewUtils.resolveSetting(config.getClientSettings(), config.getTenjinSetting())).append("\n")
                .append("P3: ").append(ViewUtils.resolveSetting(config.getClientSettings(), config.getP3Setting()));

		configText.setText(stringBuilder.toString());

		layout.addView(configText);

		layout.addView(createDivider());

		// Button to send the debug config
		final Button sendConfigButton = new Button(getContext());
		sendConfigButton.setText("Send config");
		// onStarted disables the button and onFinished enables it again, so the button stays
		// disabled until the task calls onFinished.
		sendConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AdvertisingIdTask.postDebugConfig(getContext(), new AdvertisingIdTask.RequestCallback()
				{
					@Override
					public void onFinished()
					{
						sendConfigButton.setEnabled(true);
						sendConfigButton.setText("Send config");
					}

					@Override
					public void onStarted()
					{
						sendConfigButton.setEnabled(false);
						sendConfigButton.setText("Sending config...");
					}
				});
			}
		});
		layout.addView(sendConfigButton);

		LinearLayout debugView = new LinearLayout(getContext());
		debugView.setOrientation(LinearLayout.HORIZONTAL);

		TextView smhTv = new TextView(context);
		smhTv.setTextColor(Color.BLACK);
		smhTv.setText(" Debug config");

		final CheckBox debugConfigBox = new CheckBox(getContext());
		// Starts from the stored debug-config flag.
		debugConfigBox.setChecked(config.isDebugConfig());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Both state entries map to dark gray, so the tint stays the same whatever the box's
			// state. setButtonTintList needs API 21, hence the version check.
			int[][] states = new int[][]{new int[]{0}, new int[]{1}};
			int[] colors = new int[]{Color.DKGRAY, Color.DKGRAY};
			debugConfigBox.setButtonTintList(new ColorStateList(states, colors));
		}
		debugConfigBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// Only stores the flag; nothing is fetched until "Update config" is pressed.
				config.setDebugConfig(b);
			}
		});

		final Button updateConfigButton = new Button(getContext());
		updateConfigButton.setText("Update config");
		updateConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AdvertisingIdTask.fetchDebugConfig(getContext(), new AdvertisingIdTask.RequestCallback()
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
						updateConfigButton.setEnabled(true);
						updateConfigButton.setText("Update config");
					}
				});
			}
		});

		debugView.addView(smhTv);
		debugView.addView(debugConfigBox);
		debugView.addView(updateConfigButton);


		layout.addView(debugView);
		layout.addView(createDivider());
		LinearLayout prodView = new LinearLayout(getContext());
		prodView.setOrientation(LinearLayout.HORIZONTAL);
		final CheckBox productionBox = new CheckBox(getContext());
		// A checked box means staging is active, so the label names the server that the next
		// toggle would switch to.
		productionBox.setChecked(config.isStaging());
		productionBox.setTextColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{

			int[][] states = new int[][]{new int[]{0}, new int[]{1}};
			int[] colors = new int[]{Color.DKGRAY, Color.DKGRAY};
			productionBox.setButtonTintList(new ColorStateList(states, colors));
		}
		productionBox.setText(productionBox.isChecked() ? "Switch to production" : "Switch to staging");
		// Every toggle opens the password dialog first; the config and URLs change only through
		// onConfirmed.
		productionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean b)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("Restricted");
				builder.setMessage("Enter the password");

				final EditText input = new EditText(getContext());
				builder.setView(input);

				// Joins the dialog outcome to the checkbox: a match applies the new state, and a
				// mismatch, an empty entry or a cancel all go to onRejected.
				final ConfirmationListener listener = new ConfirmationListener()
				{
					@Override
					public void onConfirmed()
					{
						productionBox.setChecked(b);
						productionBox.setText(b ? "Switch to production" : "Switch to staging");
						config.setStaging(b);
						// When b is true, both the server URL and the report URL point at the
						// staging host; when false, they return to the production hosts. Clearing
						// configReceived resets that flag after the switch.
						CalldoradoApplication.serverUrl = b ? "https://staging-traffic.sdk.example" : "https://traffic.sdk.example";
						config.setReportUrl(b ? "https://staging-traffic.sdk.example" : "https://stats.sdk.example/r/Report.ashx");
						config.setConfigReceived(false);

					}

					@Override
					public void onRejected()
					{
						// Any rejection leaves the box unchecked, whichever way the user tried to
						// toggle it.
						productionBox.setChecked(false);
					}
				};
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						String m_Text = input.getText().toString();
						// Empty input is rejected before any date is formatted, and it gets its
						// own toast.
						if (!TextUtils.isEmpty(m_Text))
						{
							StringBuilder newText = new StringBuilder();
							// The expected password is the current date formatted as day, month,
							// short weekday name and two-digit year, using the default locale. The
							// match is exact and case-sensitive.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMEyy");
							Date date = new Date();
							newText.append(simpleDateFormat.format(date));
							if (newText.toString().equals(m_Text))
							{
								Toast.makeText(getContext(), "Match!", Toast.LENGTH_SHORT).show();
								if (listener != null)
								{
									listener.onConfirmed();
								}
							}
							else
							{
								Toast.makeText(getContext(), "Wrong no match", Toast.LENGTH_SHORT).show();
								if (listener != null)
								{
									listener.onRejected();
								}
							}
						}
						else
						{
							Toast.makeText(getContext(), "Wrong empty", Toast.LENGTH_SHORT).show();
							if (listener != null)
							{
								listener.onRejected();
							}
						}
					}
				});
				// Back or an outside tap cancels the dialog, and cancelling counts as a rejection.
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (listener != null)
						{
							listener.onRejected();
						}
					}
				});
				builder.show();
			}
		});

		prodView.addView(productionBox);
		layout.addView(prodView);
		layout.addView(createDivider());

		//Demo mode button
		LinearLayout demoModeLayout = new LinearLayout(getContext());
		demoModeLayout.setOrientation(LinearLayout.HORIZONTAL);
		final CheckBox demoModeButton = new CheckBox(getContext());
		demoModeButton.setChecked(config.isDemoMode());
		demoModeButton.setText("Demo mode ");
		demoModeButton.setTextColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			int[][] states = new int[][]{new int[]{0}, new int[]{1}};
			int[] colors = new int[]{Color.DKGRAY, Color.DKGRAY};
			demoModeButton.setButtonTintList(new ColorStateList(states, colors));
		}
		demoModeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, final boolean b)
			{
				// The flag is stored first, and then the demo value is set to -1 when turning on
				// or 0 when turning off.
				config.setDemoMode(b);

				if (b)
				{
					config.setDemoModeValue(-1);
					// After reloading the ad buffer from the config, the loop issues 20 load
					// requests. API 23 and above schedules a job each time, and older versions
					// start the loading service directly.
					CalldoradoApplication.getInstance(context).getAdBuffer().load(config);
					for (int x = 0; x < 20; x++)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							AdLoadingJobService.scheduleAdLoadingJob(context, "REBOOT_INTENT");
						}
						else
						{
							AdLoadingService.startLoading(context, "REBOOT_INTENT");
						}
					}
				}
				else
				{
					config.setDemoModeValue(0);
					// Only devices below API 21 do more work when demo mode is turned off. They
					// bind to AdLoadingService, and on connect they set debugEnabled, clear and
					// reload the ad buffer and start loading. Newer devices only log.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						Intent intent = new Intent(context, AdLoadingService.class);
						context.bindService(intent, new ServiceConnection()
						{
							@Override
							public void onServiceConnected(ComponentName name, IBinder service)
							{
								DebugLog.d(TAG, "binding to AdLoadingService to set debug time");
								DebugActivity.debugEnabled = true;
								CalldoradoApplication.getInstance(context).getAdBuffer().clear();
								CalldoradoApplication.getInstance(context).getAdBuffer().load(config);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									AdLoadingJobService.scheduleAdLoadingJob(context, "REBOOT_INTENT");
								}
								else
								{
									AdLoadingService.startLoading(context, "REBOOT_INTENT");
									// Unbinds right after loading starts, which makes this binding
									// last only for one load.
									context.unbindService(this);
								}
							}

							@Override
							public void onServiceDisconnected(ComponentName name)
							{
								// Resets the debug flag that onServiceConnected set.
								DebugActivity.debugEnabled = false;
								DebugLog.d(TAG, "unbinding from AdLoadingService");
							}
						}, Context.BIND_AUTO_CREATE);

					}
					else
					{
						DebugLog.d(TAG, "Nothing in demo-mode when above lollipop here");
					}
				}
			}
		});

		demoModeLayout.addView(demoModeButton);
		layout.addView(demoModeLayout);

		/* FAN layout and zone selectors
		 */
		layout.addView(createDivider());
		layout.addView(createFanLayout());
		layout.addView(createDivider());
		layout.addView(createZoneLayout());

		layout.addView(createDivider());
		// Reuses the variable for a second text view at the bottom, which shows the config's full
		// toString output.
		configText = new TextView(context);
		configText.setTextColor(Color.BLACK);
		configText.setText(config.toString());
		layout.addView(configText);

		root.addView(layout);

		return root;
	}
	/**
	 * Stores the page name under PAGE_NAME_KEY. getPageName returns the same "Server" text without
	 * reading this bundle.
	 */
	public static ServerFragment newInstance()
	{
		Bundle args = new Bundle();
		args.putString("PAGE_NAME_KEY", "Server");

		ServerFragment fragment = new ServerFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds a label plus buttons 0 to 4, each 40 dp wide. The button matching the stored FAN
	 * layout starts green and the others white.
	 */
	private LinearLayout createFanLayout()
	{
		// Creates 5 buttons in a horizontal row.
		// at the moment it looks like this:
		/*
		FAN Layout:  0 1 2 3 4
		The green color indicates which button is active.
		 */

		LinearLayout fanLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		fanLayout.setLayoutParams(layoutParams);
		fanLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(context);
		textView.setLayoutParams(rowParams);
		textView.setText("FAN Layout: ");
		textView.setTextColor(Color.BLACK);
		fanLayout.addView(textView);

		for (int i = 0; i < 5; i ++)
		{
			final int key = i;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewUtils.dpToPx(context, 40),
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Read again on every pass of the loop; the value is the same for each button.
			final int currentLayoutId = CalldoradoApplication.getInstance(context).getClientConfig().getFanLayout();

			final Button fanButton = new Button(context);
			fanButton.setLayoutParams(params);
			fanButton.setText(String.valueOf(i));

			if (currentLayoutId == i)
			{
				fanButton.setTextColor(Color.GREEN);
			}
			else
			{
				fanButton.setTextColor(Color.WHITE);
			}

			// A click turns all five buttons white, marks this one green and stores its index as
			// the FAN layout. Every field is set by the time a click can happen, because the
			// switch below runs during construction.
			fanButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (fanButton0 != null)
					{
						fanButton0.setTextColor(Color.WHITE);
					}
					if (fanButton1 != null)
					{
						fanButton1.setTextColor(Color.WHITE);
					}
					if (fanButton2 != null)
					{
						fanButton2.setTextColor(Color.WHITE);
					}
					if (fanButton3 != null)
					{
						fanButton3.setTextColor(Color.WHITE);
					}
					if (fanButton4 != null)
					{
						fanButton4.setTextColor(Color.WHITE);
					}
					fanButton.setTextColor(Color.GREEN);

					CalldoradoApplication.getInstance(context).getClientConfig().setFanLayout(key);


				}
			});

			// Saves the button in the field for its index so that the click handler above can
			// reach it.
			switch (i)
			{
				case 0:
				{
					this.fanButton0 = fanButton;
					break;
				}
				case 1:
				{
					this.fanButton1 = fanButton;
					break;
				}
				case 2:
				{
					this.fanButton2 = fanButton;
					break;
				}
				case 3:
				{
					this.fanButton3 = fanButton;
					break;
				}
				case 4:
				{
					this.fanButton4 = fanButton;
					break;
				}

			}

			fanLayout.addView(fanButton);
		}

		return fanLayout;
	}

	/**
	 * Works the same way as createFanLayout, but with six buttons, 0 to 5, bound to the stored FAN
	 * zone.
	 */
	private LinearLayout createZoneLayout()
	{
		// Creates 6 buttons in a horizontal row.
		// at the moment it looks like this:
		/*
		FAN Zones:  0 1 2 3 4 5
		The green color indicates which button is active.
		 */
		LinearLayout zoneLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		zoneLayout.setLayoutParams(layoutParams);
		zoneLayout.setOrientation(LinearLayout.HORIZONTAL);


		LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(context);
		textView.setLayoutParams(rowLayout);
		textView.setText("FAN Zones: ");
		textView.setTextColor(Color.BLACK);
		zoneLayout.addView(textView);

		for (int i = 0; i < 6; i ++)
		{
			final int key = i;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewUtils.dpToPx(context, 40),
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// The button equal to this stored zone starts green.
			final int currentZone = CalldoradoApplication.getInstance(context).getClientConfig().getFanZone();

			final Button zoneButton = new Button(context);
			zoneButton.setLayoutParams(params);
			zoneButton.setText(String.valueOf(i));

			if (currentZone == i)
			{
				zoneButton.setTextColor(Color.GREEN);
			}
			else
			{
				zoneButton.setTextColor(Color.WHITE);
			}

			// A click turns all six buttons white, marks this one green and saves its index as the
			// FAN zone.
			zoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (zoneButton0 != null)
					{
						zoneButton0.setTextColor(Color.WHITE);
					}
					if (zoneButton1 != null)
					{
						zoneButton1.setTextColor(Color.WHITE);
					}
					if (zoneButton2 != null)
					{
						zoneButton2.setTextColor(Color.WHITE);
					}
					if (zoneButton3 != null)
					{
						zoneButton3.setTextColor(Color.WHITE);
					}
					if (zoneButton4 != null)
					{
						zoneButton4.setTextColor(Color.WHITE);
					}
					if (zoneButton5 != null)
					{
						zoneButton5.setTextColor(Color.WHITE);
					}

					zoneButton.setTextColor(Color.GREEN);

					CalldoradoApplication.getInstance(context).getClientConfig().setFanZone(key);
				}
			});

			// Fills the zone field for this index so that later clicks can reset its colour.
			switch (i)
			{
				case 0:
				{
					this.zoneButton0 = zoneButton;
					break;
				}
				case 1:
				{
					this.zoneButton1 = zoneButton;
					break;
				}
				case 2:
				{
					this.zoneButton2 = zoneButton;
					break;
				}
				case 3:
				{
					this.zoneButton3 = zoneButton;
					break;
				}
				case 4:
				{
					this.zoneButton4 = zoneButton;
					break;
				}
				case 5:
				{
					this.zoneButton5 = zoneButton;
					break;
				}
			}
			zoneLayout.addView(zoneButton);
		}
		return zoneLayout;
	}





	/**
	 * The callback pair the password dialog uses to report the result of a staging toggle.
	 */
	interface ConfirmationListener
	{
		void onConfirmed();

		void onRejected();

	}

	/**
	 * Nothing to do here, because the page is fully built in createView.
	 */
	@Override
	public final void onLayoutReady()
	{

	}

	@Override
	public final String getPageName()
	{
		return "Server";
	}

	/**
	 * -1 tells the base class to skip inflation and use the view that createView returns.
	 */
	@Override
	protected final int getLayoutResId()
	{
		return -1;
	}
}
