/*
 * Shows a debug page listing network log entries in a reversed RecyclerView, with one button that
 * clears the log and one that mails it. On API 21 and above, the list is loaded once from
 * AdvertisingIdTask.loadNetworkList when the view is created. On older versions the fragment binds
 * AdLoadingService and fills an adapter that starts empty, using the service's current models and
 * its change listener. The resumed flag, set in onResume and cleared in onPause, gates every
 * adapter update posted to the UI thread, and the bound flag decides whether onDestroy unbinds.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.callerid.NetworkLogAdapter;
import app.callerid.NetworkModelList;
import core.NetworkModelListener;

import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;

public class NetworkDebugFragment extends BaseDebugFragment {

	private static final String TAG = "Bb7";
	// Adapter updates are only posted while the fragment is resumed
	private boolean resumed = false;
	/**
	 * Holds the list on screen; the email text and the scroll target in onLayoutReady are both
	 * read from it, so replacing its models changes what gets mailed.
	 */
	NetworkLogAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy calls
	 * unbindService only while it is true.
	 */
	private boolean bound = false;
	/**
	 * Used only on the pre-21 path in createView, where it is passed to bindService with
	 * BIND_AUTO_CREATE.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			DebugLog.d(TAG, "Bound to AdLoadingService");
			// The cast expects the binder handed back by AdLoadingService to be its LocalBinder,
			// which holds when the service runs in the same process.
			AdLoadingService service = ((AdLoadingService.LocalBinder) iBinder).getService();

			bound = true;

			// Registers for every later change in the service's models, so the list keeps updating
			// after the first snapshot below.
			service.setNetworkModelListener(new NetworkModelListener() {
				@Override
				public final void onNetworkModelsChanged(final NetworkModelList models) {
					// Changes that arrive while the fragment is paused are dropped, not queued, so
					// the list stays stale until the next change after resuming.
					if (resumed) {
						((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								// The runnable runs later on the UI thread, so the adapter is
								// checked again at that point instead of being assumed.
								if (adapter != null) {
									adapter.setNetworkModels(models);
								}
							}
						});
					}
				}
			});
			// The refresh is requested before the read, so the snapshot taken next is read after
			// the refresh call returns.
			service.refreshNetworkModels();
			final NetworkModelList models = service.getNetworkModels();
			if (resumed) {
				((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (adapter != null) {
							adapter.setNetworkModels(models);
						}
					}
				});
			}
			// Called once the first snapshot has been posted, so the list can scroll to its end.
			onLayoutReady();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Clearing the flag makes onDestroy skip unbindService.
			bound = false;
			DebugLog.d(TAG, "unbinding from AdLoadingService");
		}
	};

	@Override
	protected final int getLayoutResId() {
		return R.layout.cdo_fragment_debug_network;
	}

	@Override
	protected final View createView(final View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.fragment_debug_network_rv);

		// Below API 21 the log is fed live by AdLoadingService
		if (Build.VERSION.SDK_INT >= 21){
			adapter = new NetworkLogAdapter((DebugActivity) getActivity(), AdvertisingIdTask.loadNetworkList((DebugActivity) getActivity()));
		}else {
			Intent intent = new Intent((DebugActivity) getActivity(), AdLoadingService.class);
			((DebugActivity) getActivity()).bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			adapter = new NetworkLogAdapter((DebugActivity) getActivity(), new NetworkModelList());
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager((DebugActivity) getActivity());
		// A reversed layout draws position 0 at the bottom and stacks later positions upward.
		linearLayoutManager.setReverseLayout(true);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		recyclerView.setAdapter(adapter);

		FloatingActionButton fabClear = (FloatingActionButton) view.findViewById(R.id.fab_clear);
		FloatingActionButton fabSend = (FloatingActionButton) view.findViewById(R.id.fab_email);

		// Both states map to the same orange. ColorStateList picks the first matching state set,
		// so an enabled button always takes the first color whether pressed or not.
		final int[][] states = {
				{android.R.attr.state_enabled}, // enabled
				{android.R.attr.state_pressed} // pressed
		};

		final int[] colors = {
				ContextCompat.getColor((DebugActivity) getActivity(), R.color.cdo_orange),
				ContextCompat.getColor((DebugActivity) getActivity(), R.color.cdo_orange)
		};

		ColorStateList colorList = new ColorStateList(states, colors);

		fabClear.setBackgroundTintList(colorList);
		fabClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View fabView) {

				AlertDialog alertDialog = new AlertDialog.Builder((DebugActivity) getActivity()).create();

				LayoutInflater inflater = getLayoutInflater();
				final View dialogView = inflater.inflate(R.layout.cdo_list, null);
				alertDialog.setView(dialogView);
				alertDialog.setTitle("Clear all network logs");
				ListView listView = (ListView) dialogView.findViewById(R.id.listView1);
				listView.setAdapter(new ArrayAdapter<String>((DebugActivity) getActivity(), android.R.layout.simple_list_item_1,

						getResources().getStringArray(R.array.network_items)));
				// Clicking any row of the dialog list clears the log, because the clicked position
				// and id are not read.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
											int i, long l) {
						final NetworkModelList empty = new NetworkModelList();
						// Saving an empty list persists the clear, so a later loadNetworkList on
						// API 21 and above starts empty too.
						if((DebugActivity) getActivity() != null) {
							AdvertisingIdTask.saveNetworkList((DebugActivity) getActivity(), empty);
						}

						// The saved list is cleared even when paused, but the adapter is only
						// swapped while resumed.
						if (resumed) {
							((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									if (adapter != null) {
										adapter.setNetworkModels(empty);
									}
								}
							});
						}

						// The dialog is dismissed before the Snackbar is shown, and the Snackbar
						// is anchored to the clear button.
						alertDialog.dismiss();
						Snackbar.make(fabView, "Cleared logs", Snackbar.LENGTH_SHORT).show();
					}
				});
				alertDialog.show();
			}
		});

		fabSend.setBackgroundTintList(colorList);
		fabSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				NetworkModelList models = null;

				// The local models is always null, so the mail is only built when the adapter
				// exists and returns a non-null list.
				if ((adapter != null ? adapter.getNetworkModels() : models) != null) {

					String[] To = {"network-logs@mail.example"};
					String[] CC = {"debug-team@mail.example"};

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setData(Uri.parse("mailto:"));
					emailIntent.setType("text/plain");

					emailIntent.putExtra(Intent.EXTRA_EMAIL, To);
					emailIntent.putExtra(Intent.EXTRA_CC, CC);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Network issue");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Describe the network problem or the scenario:\n\n\n" +
							" --------------------------------\n" +
							"Network log: \n" + (adapter != null ? adapter.getNetworkModels() : models).toFormattedString());
					// When no app can handle the chooser, a toast is shown instead.
					try {
						((DebugActivity) getActivity()).startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText((DebugActivity) getActivity(), "There is no email client installed.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		return view;
	}

	@Override
	public final void onLayoutReady() {
		// With 12 entries, the log line prints 12 and the list scrolls toward position 12. If the
		// view or the list is missing, it only logs which one was null.
		if (recyclerView != null && (adapter != null ? adapter.getNetworkModels() : null) != null) {
			DebugLog.d(TAG, "smoothScrollToPosition " + (adapter != null ? adapter.getNetworkModels() : null).size());
			recyclerView.smoothScrollToPosition((adapter != null ? adapter.getNetworkModels() : null).size());
		} else {
			DebugLog.d(TAG, "recyclerView=" + recyclerView + ", networkModelsList="
					+ (adapter != null ? adapter.getNetworkModels() : null));
		}
	}

	@Override
	public final String getPageName() {
		return "Network";
	}

	/**
	 * Puts the same page name that getPageName returns into the arguments under PAGE_NAME_KEY.
	 */
	public static NetworkDebugFragment newInstance() {
		Bundle args = new Bundle();
		args.putString("PAGE_NAME_KEY", "Network");
		NetworkDebugFragment fragment = new NetworkDebugFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;
	}

	@Override
	public void onPause() {
		// The flag is cleared before super.onPause, so updates posted afterwards are skipped.
		resumed = false;

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unbinds only if a connection was made; on the API 21 path nothing was bound, so bound
		// stays false.
		if (bound) {
			((DebugActivity) getActivity()).unbindService(serviceConnection);
		}
		super.onDestroy();
	}
}
