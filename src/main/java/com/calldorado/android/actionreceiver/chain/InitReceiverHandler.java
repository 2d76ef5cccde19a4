/*
 * Starts SDK initialisation as one link of the intent-handler chain, triggered by the init action
 * or by the device being plugged into power while init is enabled in the client config.
 * Construction already stores the app's package name, obtained through a reflective call on the
 * context whose class and method names are rebuilt from this class's byte table. When no install
 * referrer is stored yet, dispatch connects to the Play install referrer service and the result
 * callback finishes the work; otherwise init runs at once. initSdk copies manifest meta-data into
 * the client config, marks init done and forwards the intent.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import app.callerid.PaceMakerBroadcaster;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.XMLAttributes;
import com.calldorado.data.SkuInfo;
import com.calldorado.permissions.CalldoradoPermissionHandler;

import java.lang.reflect.Method;

public class InitReceiverHandler extends AbstractIntentHandler implements InstallReferrerStateListener {

	public static final String logTag = InitReceiverHandler.class.getSimpleName();

	/**
	 * Kept in a field because the connection is started in dispatch but read and closed later in
	 * onInstallReferrerSetupFinished.
	 */
	private InstallReferrerClient referrerClient;

	public InitReceiverHandler(Context context) {
		super(context);
		ClientConfig clientConfig = BannerStateHandler.getClientConfig();
		String string;
		try {
			byte lengthKey = (byte) (encodedBytes[8] - 1);
			byte offsetKey = (byte) -lengthKey;
			// The three keys are the derived byte, its negation and the negation of that again, so
			// the first and last are equal; the method name on the next line is keyed by table
			// bytes directly.
			Class<?> clazz = Class.forName(decodeString(lengthKey, offsetKey, (byte) -offsetKey));
			Method method = clazz.getMethod(decodeString(encodedBytes[38], encodedBytes[4], encodedBytes[38]), (Class<?>[]) null);
			string = (String) method.invoke(context, (Object[]) null);
		} catch (Throwable tr) {
			Throwable cause = tr.getCause();
			if (cause != null) tr = cause;
			throw rethrow(tr);
		}

		clientConfig.setPackageName(string);
	}

	@Override
	public final void dispatch(Intent intent) {

		ClientConfig clientConfig = CalldoradoApplication.getInstance(context)
				.getClientConfig();

		// Either action starts init; any other action, or either of these while init is disabled,
		// is handed down the chain.
		if ((intent.getAction().equals("com.calldorado.android.intent.INITSDK")
				|| intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) && clientConfig.isInitEnabled()) {
			DebugLog.d(logTag, " processing intent from " + intent.getStringExtra("from"));
			currentIntent = intent;

			// Fetching the referrer is asynchronous: startConnection returns at once, and initSdk
			// then runs from onInstallReferrerSetupFinished rather than from here.
			if (clientConfig.getInstallReferrer() == null) {

				try {
					referrerClient = InstallReferrerClient.newBuilder(context).build();
					DebugLog.i(logTag, "Connecting to InstallReferrer service");
					referrerClient.startConnection(this);
				} catch(Exception e){
					e.printStackTrace();


					if(!CalldoradoApplication.getInstance(context).isOptInHandled()) {
						CalldoradoPermissionHandler.handleOptInAndPermissions(logTag);
					}
					initSdk();
				}
			} else {
				// With a referrer already stored, only initSdk runs on this path; the opt-in step
				// is not called here.
				initSdk();
			}
		} else {

			if (nextHandler != null)
				nextHandler.dispatch(intent);

		}
	}

	private void initSdk() {

		final ClientConfig clientConfig = CalldoradoApplication.getInstance(context)
				.getClientConfig();
		// The logged value is the milliseconds between the recorded init start and this moment.
		clientConfig.setInitReceiverTime(System.currentTimeMillis());
		DebugLog.d("timing", "init receiver " + (clientConfig.getInitReceiverTime() - clientConfig.getInitStartTime()));

		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName;
			try {
				byte lengthKey = (byte) (encodedBytes[8] - 1);
				byte offsetKey = (byte) -lengthKey;
				Class<?> clazz2 = Class.forName(decodeString(lengthKey, offsetKey, (byte) -offsetKey));
				Method method = clazz2.getMethod(decodeString(encodedBytes[38], encodedBytes[4], encodedBytes[38]), (Class<?>[]) null);
				packageName = (String) method.invoke(
						(Context)context, (Object[]) null);
			} catch (Throwable tr) {
				Throwable cause = tr.getCause();
				if (cause != null) tr = cause;
				throw rethrow(tr);
			}

			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle appMeta = appInfo.metaData;
			// An app without any meta-data gets an empty Bundle, so the lookups below return null
			// or false and the missing account id is then reported.
			if (appMeta == null) {
				appMeta = new Bundle();
			}

			String accountID = appMeta.getString("com.calldorado.AccountId");
			String appID = appMeta.getString("com.calldorado.AppId");
			String storeId = appMeta.getString("com.calldorado.StoreId");
			// Bundle.getBoolean yields false when the key is absent, so wsf defaults to off.
			boolean wsf = appMeta.getBoolean("com.calldorado.wsf");
			appMeta.getBoolean("showTopBar");

			// An empty or absent account id stops init with an exception that reaches the caller,
			// because the IllegalStateException handler below rethrows it.
			if (accountID == null || accountID.isEmpty()) {
				throw new IllegalStateException(
						"Missing account id --- Zentrix init failed! Please refer to the integration guide at my.zentrix.example.");
			} else {
				BannerStateHandler.getClientConfig().setAccountId(accountID);
			}

			if (appID != null) {
				// An app id already held in the config wins; the manifest value only fills it when
				// none is stored.
				if (BannerStateHandler.getClientConfig().getAppId() == null) {
					BannerStateHandler.getClientConfig().setAppId(appID);
				}
			}

			XMLAttributes.getInstance(context).setCustomIcon("");

			// Defaults to "0", so without SkuInfo the sync service is not started; any other sku
			// value starts GoogleSyncService.
			String oglMeta = "0";

			SkuInfo skuInfo = BannerStateHandler.getClientConfig().getSkuInfo();

			if (skuInfo != null) {
				oglMeta = skuInfo.getSku();
			}

			if(!oglMeta.equals("0")) {
				Intent googleSyncServiceIntent = new Intent(context, GoogleSyncService.class);
				context.startService(googleSyncServiceIntent);
			}

			if (storeId != null && !storeId.isEmpty()) {
				BannerStateHandler.getClientConfig().setStoreId(storeId);
			}

			BannerStateHandler.getClientConfig().setWsf(wsf);
			DebugLog.d(logTag, "wsf="+wsf);

		} catch (PackageManager.NameNotFoundException e) {
			// Failing to find the app's own package info is turned into the same kind of
			// IllegalStateException as a missing account id.
			DebugLog.e(logTag, "Failed to load meta-data, NameNotFound: " + e.getMessage());
			throw new IllegalStateException(
					"Missing account id --- Zentrix init failed! Meta data can´t be found in the manifest, please refer to the integration guide at my.zentrix.example.");
		} catch (IllegalStateException e) {
			// Rethrown here so the generic Exception handler below cannot swallow the init
			// failures raised above.
			throw e;
		} catch (Exception e) {
			// Any other failure is only printed, and init is still marked done below with whatever
			// values were stored before it.
			e.printStackTrace();
		}

		// Set even when some meta-data failed to load, so later checks treat init as finished.
		clientConfig.setInitDone(true);
		if(CalldoradoApplication.getInstance(context)== null)
			new PaceMakerBroadcaster(context, logTag, null);
		else
			forwardIntent();

	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		ClientConfig clientConfig = CalldoradoApplication.getInstance(context)
				.getClientConfig();

		// Skips everything if a referrer was stored in the meantime, so init is not run a second
		// time from here.
		if (clientConfig.getInstallReferrer() == null) {
			switch (responseCode) {
				case InstallReferrerClient.InstallReferrerResponse.OK:
					// Connection established

					try {
						DebugLog.d(logTag, "InstallReferrer service connected");
						ReferrerDetails response =
								referrerClient.getInstallReferrer();
						// The delay stored is the time from the recorded referrer start time until
						// the referrer was read.
						clientConfig.setInstallReferrer(response.getInstallReferrer());

						clientConfig.setReferrerDelay(System.currentTimeMillis() - clientConfig.getReferrerStartTime());

						DebugLog.i(logTag, "InstallReferrer from API is "
								+ response.getInstallReferrer());
						// The connection is closed only after a successful read; the other
						// response codes leave it open.
						referrerClient.endConnection();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
					// API not available on the current Play Store app
					DebugLog.w(logTag, "InstallReferrer not supported");
					break;
				case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
					// Connection couldn't be established
					DebugLog.w(logTag, "Unable to connect to the referrer service");
					break;
				case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
					DebugLog.w(logTag, "InstallReferrer - General errors caused by incorrect usage");
					break;
				default:
					DebugLog.w(logTag, "responseCode not found for InstallReferrer service");
					break;
			}

			// Every response code, failures included, still leads to opt-in handling and initSdk,
			// so init does not depend on the referrer being available.
			if(!CalldoradoApplication.getInstance(context).isOptInHandled()) {
				CalldoradoPermissionHandler.handleOptInAndPermissions(logTag);
			}
			initSdk();
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
		// Only logs; no reconnect is attempted.
		DebugLog.i(logTag, "Disconnected from referrer service!");
	}

	private static int retryCount = 20;
	private static final byte[]
			encodedBytes = {(byte) 34, (byte) -4, (byte) -56, (byte) 33, (byte) 21, (byte) -2, (byte) 22, (byte) 5, (byte) 2, (byte) 3, (byte) -46, (byte) 61, (byte) 20, (byte) 7, (byte) 14, (byte) -7, (byte) 17, (byte) 14, (byte) -62, (byte) 29, (byte) 52, (byte) 7, (byte) 14, (byte) -7, (byte) 27, (byte) 4, (byte) 6, (byte) 23, (byte) -28, (byte) 25, (byte) 10, (byte) 16, (byte) -2, (byte) 14, (byte) 6, (byte) -15, (byte) 27, (byte) 20, (byte) 0};

		// Rebuilds an obfuscated string from encodedBytes.
		private static String decodeString(byte lengthKey, byte offsetKey, short valueKey) {
			// Unlike the other handler's variant, index starts at offsetKey+4 and is advanced
			// before each read, so the first delta comes from encodedBytes[offsetKey+5]. Length is
			// lengthKey*9+14, the first byte is 103 - valueKey*6, and each later byte adds the
			// table byte minus 8 to the previous value. It reads this class's own table, whose
			// leading bytes differ from the other handler's.
			int index = offsetKey + 4;
			int length = lengthKey * 9 + 14;
			byte[] bArr = encodedBytes;
			int i3 = 103 - valueKey * 6;
			byte[] bArr2 = new byte[length];
			int length2 = length - 1;
			int i6 = 0;
			if (bArr == null) {
				i3 = i3 + index - 8;
			}
			while (true) {
				bArr2[i6] = (byte) i3;
				int next = i6 + 1;
				if (i6 == length2) {
					return new String(bArr2, 0);
				}
				index++;
				i3 = i3 + bArr[index] - 8;
				i6 = next;
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// Same unchecked-rethrow idiom: the erased cast lets checked exceptions from the
			// reflective calls leave the constructor and initSdk without being declared.
			throw (T) thrown;
		}
	}
