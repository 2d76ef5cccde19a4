/*
 * Handles one link of an intent-handler chain. A banner-state broadcast is consumed here while the
 * handler is enabled, and every other intent goes to the next handler. Handling reads the boolean
 * extra, then looks up a package name twice through a reflective call whose class and method names
 * are rebuilt at run time from the byte table. The banner flag is stored in the shared client
 * config only when both that name and the intent's target package are non-empty. Static accessors
 * also hand app-wide objects to code that holds no context.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import app.callerid.StringUtils;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ReplyStore;
import com.calldorado.android.SearchDataStore;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.util.AdvertisingIdTask;
import com.calldorado.util.ThirdPartyLibraries;

/**
 * Turns the banner on or off using an intent.
 */
public class BannerStateHandler extends AbstractIntentHandler {

	private static final byte[] encodedBytes = {3, 26, 114, 40, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
			27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
	private static int retryCount = 180;

	private static final String logTag = BannerStateHandler.class.getSimpleName();

	public BannerStateHandler(Context context) {
		super(context);
	}

	/**
	 * Created once when the class loads, so every caller of getReplyStore shares this one
	 * instance.
	 */
	private static final ReplyStore replyStore = new ReplyStore();

	/** The SDK's client config, for code that holds no context. */
	public static ClientConfig getClientConfig() {
		return CalldoradoApplication.current().getClientConfig();
	}

	/** The number of the search in progress. */
	public static SearchDataStore getSearchDataStore() {
		return CalldoradoApplication.current().getSearchDataStore();
	}

	/** Holds the name lists, icon and SMS texts the server sent. */
	public static ReplyStore getReplyStore() {
		return replyStore;
	}

	/** The third-party libraries, switched per the client config. */
	public static ThirdPartyLibraries getThirdPartyLibraries() {
		CalldoradoApplication app = CalldoradoApplication.current();
		// A new ThirdPartyLibraries is built on each call from the current context and config, so
		// nothing is cached here.
		return new ThirdPartyLibraries(app.getContext(), app.getClientConfig());
	}

	/** Clears the data kept under the previous database generation. */
	public static EventDao getEventDao() {
		return EventDao.getInstance(CalldoradoApplication.current().getContext());
	}

	/** The device's advertising id, as last read. */
	public static String getAdvertisingId() {
		return AdvertisingIdTask.getLastId(CalldoradoApplication.current().getContext());
	}

	@Override
	public final void dispatch(Intent intent) {
		// Only the banner-state action is handled, and only while isEnabled is set; a matching
		// action while disabled falls to the else branch and goes down the chain like any other
		// intent.
		if (intent.getAction().equals("com.calldorado.android.intent.BANNERSTATE") && isEnabled) {
			DebugLog.d(logTag, " processing intent ...");
			currentIntent = intent;

			// With no bannerState extra the banner is turned on, since the default is true.
			boolean addBannerAd = currentIntent.getBooleanExtra("bannerState", true);

			Context applicationContext = context.getApplicationContext();
			String currentPackageName;
			try {
				// One key derived from a table byte fills all three decode parameters to give the
				// class name; a second table byte keys the method name, which is then called with
				// no arguments on the application context.
				byte lengthKey = (byte) (encodedBytes[8] - 1);
				Class<?> clazz = Class.forName(decodeString(lengthKey, lengthKey, lengthKey));
				byte nameKey = encodedBytes[38];
				currentPackageName = (String) clazz.getMethod(decodeString(nameKey, nameKey, nameKey), (Class<?>[]) null)
						.invoke(applicationContext, (Object[]) null);
			} catch (Throwable tr) {
				// Reflection wraps exceptions from the invoked method in an
				// InvocationTargetException, so its cause, when present, is rethrown unwrapped
				// instead of the wrapper.
				Throwable cause = tr.getCause();
				if (cause != null) tr = cause;
				throw rethrow(tr);
			}

			DebugLog.d(logTag, "Current packagename = " + currentPackageName
					+ " : Sending packagename = " + currentIntent.getPackage());

			Context applicationContext2 = context.getApplicationContext();
			String packageName;
			try {
				byte lengthKey = (byte) (encodedBytes[8] - 1);
				Class<?> clazz = Class.forName(decodeString(lengthKey, lengthKey, lengthKey));
				byte nameKey = encodedBytes[38];
				packageName = (String) clazz.getMethod(decodeString(nameKey, nameKey, nameKey), (Class<?>[]) null)
						.invoke(applicationContext2, (Object[]) null);
			} catch (Throwable tr) {
				Throwable cause = tr.getCause();
				if (cause != null) tr = cause;
				throw rethrow(tr);
			}

			// getPackage is null for intents not limited to one package, so such broadcasts leave
			// the stored banner state unchanged.
			if (StringUtils.isNotEmpty(packageName)
					&& StringUtils.isNotEmpty(currentIntent.getPackage())) {
				DebugLog.d(logTag, "from an cia application and in the CIA/KA App");
				getClientConfig().setBannerState(addBannerAd);
			}
		} else {
			// When nextHandler is null this is the end of the chain, and the intent is dropped
			// without any handling.
			if (nextHandler != null)
				nextHandler.dispatch(intent);
		}
	}

	// Rebuilds an obfuscated string from encodedBytes.
	private static String decodeString(byte lengthKey, short offsetKey, short valueKey) {
		// Output has lengthKey*9+14 bytes, e.g. 32 for a key of 2. The first byte is 103 -
		// valueKey*6, and each later byte adds data[index]-8 to the previous value, with index
		// starting at 26 - offsetKey*22 and rising by one. Each char is the low byte of a value
		// with high byte 0, via the String(byte[], int) constructor.
		byte[] data = encodedBytes;
		int length = lengthKey * 9 + 14;
		int index = 26 - offsetKey * 22;
		int value = 103 - valueKey * 6;
		byte[] out = new byte[length];
		int pos = 0;
		if (data == null) {
			int previous = index;
			index++;
			value = length + previous - 8;
		}
		while (true) {
			out[pos] = (byte) value;
			if (++pos == length) {
				return new String(out, 0);
			}
			byte delta = data[index];
			index++;
			value = value + delta - 8;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
