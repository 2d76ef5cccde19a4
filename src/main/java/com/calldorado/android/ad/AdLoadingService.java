package com.calldorado.android.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;

import app.callerid.AdListener2;
import app.callerid.NetworkModelList;
import core.NetworkModelListener;

/**
 * Loads ads into the ad buffer below API 23, where AdLoadingJobService cannot be scheduled: each
 * start runs one waterfall for its trigger. The debug screens bind to it (LocalBinder) to follow
 * the buffer and the network log.
 */
public class AdLoadingService extends BaseAdLoadingService implements AdListener2 {

	public class LocalBinder extends Binder {
		public AdLoadingService getService() {
			return AdLoadingService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private int activeWaterfalls = 0;
	private AdDebugListener debugListener;
	private NetworkModelListener networkModelListener;
	private NetworkModelList networkModels = new NetworkModelList();

	public static void startAdLoading(Context context, int trigger, String triggerName) {
		Intent intent = new Intent(context, AdLoadingService.class);
		intent.setAction(triggerName);
		intent.putExtra("trigger", trigger);
		try {
			context.startService(intent);
		} catch (Exception e) {
			DebugLog.e(TAG, "could not start ad loading: " + e);
		}
	}

	public static void startInitLoading(Context context, String triggerName) {
		startAdLoading(context, AdBufferItem.LoadTrigger.INIT_SDK.ordinal(), triggerName);
	}

	public static void startLoading(Context context, String triggerName) {
		startAdLoading(context, AdBufferItem.LoadTrigger.REBOOT.ordinal(), triggerName);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AdBufferItem.LoadTrigger[] triggers = AdBufferItem.LoadTrigger.values();
		int trigger = intent == null ? AdBufferItem.LoadTrigger.RECOVERED.ordinal()
				: intent.getIntExtra("trigger", AdBufferItem.LoadTrigger.RECOVERED.ordinal());
		if (CalldoradoApplication.getInstance(this).getClientConfig().shouldShowAds()) {
			activeWaterfalls++;
			new AdWaterfall(this, this, triggers[Math.max(0, Math.min(trigger, triggers.length - 1))]);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onAdReceived(AdBufferItem adBufferItem) {
		activeWaterfalls--;
		CalldoradoApplication.getInstance(this).getAdBuffer().addAd(this, adBufferItem);
		if (debugListener != null) {
			debugListener.onBufferIncoming();
		}
	}

	public int getActiveWaterfallCount() {
		return activeWaterfalls;
	}

	public void setDebugListener(AdDebugListener listener) {
		debugListener = listener;
	}

	public void setDebugAdTimeout(long timeout) {
		CalldoradoApplication.getInstance(this).getClientConfig().setDebugAdTimeout(timeout);
	}

	public void setNetworkModelListener(NetworkModelListener listener) {
		networkModelListener = listener;
	}

	/** Reads the saved network log again and tells the listener. */
	public void refreshNetworkModels() {
		networkModels = AdvertisingIdTask.loadNetworkList(this);
		if (networkModelListener != null) {
			networkModelListener.onNetworkModelsChanged(networkModels);
		}
	}

	public NetworkModelList getNetworkModels() {
		return networkModels;
	}
}
