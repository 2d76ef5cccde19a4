package com.calldorado.android;

import android.content.Context;

import android.telephony.TelephonyManager;

import com.calldorado.android.ui.wic.WICController;
import com.calldorado.data.CallStateObserver;
import com.calldorado.data.SettingsManager;
import com.calldorado.data.TargetingConfig;
import com.calldorado.util.ViewUtils;

import app.callerid.AdQueue;
import app.callerid.PhoneStateStore;
import app.callerid.ScreenPrioStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's process-wide state: one instance per process, made on first use from the application
 * context. (A plain singleton; the host keeps its own Application class.)
 */
public class CalldoradoApplication {

	/** Base URL of the caller-ID backend; a setting points it elsewhere (the local stand-in). */
	public static String serverUrl = "https://traffic.sdk.example";

	/** Base URL statistics are sent to. */
	public static String trafficUrl = "https://stats.sdk.example";

	private static final String SDK_VERSION = "4.1.3";

	/** One instance per application context (a process has one). */
	private static final Map<Context, CalldoradoApplication> instances = new HashMap<>();
	/** The instance made last. */
	private static CalldoradoApplication instance;

	private final Context context;
	private final ClientConfig clientConfig;
	private final PhoneStateStore phoneStateStore;
	private final ScreenPrioStore screenPrioStore;
	private final SearchDataStore searchDataStore;
	private final SettingsManager settingsManager;
	private final CallStateObserver callStateObserver;
	private final TargetingConfig targetingConfig;
	private final CallData callData;
	private final AdQueue adBuffer = new AdQueue();
	private com.calldorado.android.ad.AdManager adManager;
	private final Targeting targeting = new Targeting();
	private WICController wicController;

	private CalldoradoApplication(Context context) {
		this.context = context;
		this.clientConfig = new ClientConfig(context);
		this.phoneStateStore = new PhoneStateStore(context);
		this.screenPrioStore = new ScreenPrioStore(context);
		this.searchDataStore = new SearchDataStore();
		this.settingsManager = new SettingsManager(clientConfig);
		this.callStateObserver = new CallStateObserver();
		this.targetingConfig = new TargetingConfig(context);
		this.callData = new CallData(context, phoneStateStore);
		try {
			android.os.Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					android.content.pm.PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.getString("com.calldorado.ServerUrl") != null) {
				serverUrl = meta.getString("com.calldorado.ServerUrl");
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			DebugLog.w("CalldoradoApplication", "no meta-data: " + e.getMessage());
		}
	}

	public static synchronized CalldoradoApplication getInstance(Context context) {
		if (context == null) {
			return current();
		}
		Context app = context.getApplicationContext();
		CalldoradoApplication sdk = instances.get(app);
		if (sdk == null) {
			sdk = new CalldoradoApplication(app);
			instances.put(app, sdk);
			instance = sdk;
		}
		return sdk;
	}

	public static CalldoradoApplication get(Context context) {
		return getInstance(context);
	}

	/** The instance made earlier, for code that holds no context. */
	public static synchronized CalldoradoApplication current() {
		if (instance == null) {
			throw new IllegalStateException("Calldorado not started");
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	/** Loaded ads waiting to be shown. */
	public AdQueue getAdBuffer() {
		return adBuffer;
	}

	/** The ad zones and their waterfalls. */
	public synchronized com.calldorado.android.ad.AdManager getAdManager() {
		if (adManager == null) {
			adManager = new com.calldorado.android.ad.AdManager(context);
		}
		return adManager;
	}

	public Targeting getTargeting() {
		return targeting;
	}

	/** The in-call overlay (WIC) of this process, made on first use. */
	public synchronized WICController getWicController() {
		if (wicController == null) {
			wicController = new WICController(context);
		}
		return wicController;
	}

	public ClientConfig getConfig() {
		return clientConfig;
	}

	public PhoneStateStore getPhoneStateStore() {
		return phoneStateStore;
	}

	/**
	 * The host's own action button and display view for the WIC (WICLayoutA); the host app sets
	 * none, so the WIC shows its own views only.
	 */
	public com.calldorado.android.ui.views.custom.CalldoradoCustomView getWicActionView() {
		return null;
	}

	public com.calldorado.android.ui.views.custom.CalldoradoCustomView getWicDisplayView() {
		return null;
	}

	/** The current call's state (number, formatted number, times). */
	public PhoneStateStore getCallInfo() {
		return phoneStateStore;
	}

	/** The blocked single numbers of the blocking store. */
	public com.calldorado.data.BlockedNumbers getBlockedNumbers() {
		return new com.calldorado.data.BlockedNumbers(getContext());
	}

	public ScreenPrioStore getScreenPrioStore() {
		return screenPrioStore;
	}

	public SearchDataStore getSearchDataStore() {
		return searchDataStore;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public CallStateObserver getCallStateObserver() {
		return callStateObserver;
	}

	public TargetingConfig getTargetingConfig() {
		return targetingConfig;
	}

	/** Starts the data of a new call. */
	public static void setCallData(String phoneNumber, boolean muted) {
		current().callData.reset(phoneNumber, muted);
	}

	public CallData getCallData() {
		return callData;
	}

	public CallData getPhoneNumberFormatter() {
		return callData;
	}

	/** The phone's call state (getCallState() == 0: idle). */
	public TelephonyManager getPhoneStateManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Numbers never looked up or blocked. */
	public List<String> getEmergencyNumbers(Context context) {
		return Arrays.asList("112", "911", "999", "000", "08", "110", "118", "119", "100", "101", "102", "108",
				"999", "933", "117", "122", "190", "192", "193", "197");
	}

	public boolean isEeaUser() {
		return ViewUtils.isCountryInEea(context);
	}

	public boolean isOptInHandled() {
		return clientConfig.isOptinAccepted() || !clientConfig.showOptInDialog();
	}

	public boolean usesNewOptIn() {
		return true;
	}

	public String getSdkVersion() {
		return SDK_VERSION;
	}
}
