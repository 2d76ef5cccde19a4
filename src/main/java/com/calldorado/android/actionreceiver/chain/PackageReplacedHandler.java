/*
 * Runs the upgrade routine when this app's own package is replaced. ACTION_MY_PACKAGE_REPLACED
 * runs it directly. For ACTION_PACKAGE_REPLACED, the package name in the intent data is matched
 * against a String returned by a reflective call on the context, and only a match runs
 * UpgradeUtil.onUpgrade. A mismatch is logged and forwarded down the chain. The class and method
 * names for that call are built by decode from encodedTable, which the static initializer fills
 * before any dispatch.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calldorado.android.DebugLog;
import com.calldorado.util.UpgradeUtil;

/**
 * Handles package replaced intents.
 * If the replaced package is this app, the upgrade logic is run
 */
public class PackageReplacedHandler extends AbstractIntentHandler {

	private static int cipherSeed;
	/**
	 * Signed per-byte deltas read by decode; element 38 also serves as a seed for the decode
	 * calls.
	 */
	private static byte[] encodedTable;

	static {
		initEncodedData();
	}

	public static final String TAG8 = PackageReplacedHandler.class.getSimpleName();

	public PackageReplacedHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {
		// The reflective blocks rethrow checked Throwables, so everything is wrapped here and
		// passed through rethrow, because dispatch declares no exceptions.
		try {
			// Replacement of this app's own package needs no name check, so the upgrade runs and
			// the chain stops.
			if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) && isEnabled) {
				DebugLog.d(TAG8, " processing intent ...");
				this.currentIntent = intent;

				UpgradeUtil.onUpgrade(this.context, TAG8);
				return;
			}

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && isEnabled) {
				DebugLog.d(TAG8, " processing intent ... replaced2");
				Uri packageData = intent.getData();
				if (packageData != null) {
					// Data has the form package:<name>. After lowercasing and removing the prefix,
					// package:Com.Example.App becomes com.example.app.
					String strippedData = packageData.toString().trim().toLowerCase().replaceAll("package:", "");
					String reflectedName;
					try {
						byte first = (byte) encodedTable[38];
						byte second = (byte) first;
						// decode yields a class name and a no-argument method name. The method is
						// invoked on context, and its String result is what the intent's package
						// is matched against.
						Class<?> target = Class.forName(decode(first, second, (byte) (second + 1)));
						byte third = (byte) (cipherSeed & 7);
						reflectedName = (String) target.getMethod(decode(third, (byte) third, (byte) encodedTable[38]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}

					// contains rather than equals: the match succeeds whenever the returned name
					// appears anywhere in the stripped data.
					if (strippedData.contains(reflectedName.trim().toLowerCase())) {
						// dataText and appName repeat the earlier computation only to build the
						// log line below.
						String dataText = packageData.toString().trim().toLowerCase().replaceAll("package:", "");
						String appName;
						try {
							byte first = (byte) encodedTable[38];
							byte second = (byte) first;
							Class<?> target = Class.forName(decode(first, second, (byte) (second + 1)));
							byte third = (byte) (cipherSeed & 7);
							appName = (String) target.getMethod(decode(third, (byte) third, (byte) encodedTable[38]), null).invoke(context, null);
						} catch (Throwable e) {
							Throwable cause = e.getCause();
							if (cause != null) {
								throw cause;
							}
							throw e;
						}

						DebugLog.d(
										TAG8,
										"PackageData=" + dataText + ", AppPackageName="
														+ appName.trim().toLowerCase());
						DebugLog.d(TAG8, "Running upgrading logic");
						this.currentIntent = intent;

						UpgradeUtil.onUpgrade(context, TAG8);
						return;
					}
				}

				// Reached when the data is null or the name did not match; the skipped package is
				// logged before the intent is forwarded.
				if (packageData != null) {
					String dataText = packageData.toString().trim().toLowerCase().replaceAll("package:", "");
					String appName;
					try {
						byte first = (byte) encodedTable[38];
						byte second = (byte) first;
						Class<?> target = Class.forName(decode(first, second, (byte) (second + 1)));
						byte third = (byte) (cipherSeed & 7);
						appName = (String) target.getMethod(decode(third, (byte) third, (byte) encodedTable[38]), null).invoke(context, null);
					} catch (Throwable e) {
						Throwable cause = e.getCause();
						if (cause != null) {
							throw cause;
						}
						throw e;
					}
					DebugLog.d(
									TAG8,
									"Skipping upgrade of this package=" + dataText
													+ ", Calldorado app listening=" + appName.trim().toLowerCase());
				}
				if (nextHandler != null) {
					nextHandler.dispatch(intent);
				}
				return;
			}

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	// Decodes an obfuscated string from the encoded table
	private static String decode(short valueSeed, int indexSeed, short lengthSeed) {
		// Builds a string of length lengthSeed*9+14 one byte at a time. The first byte is
		// valueSeed*6+97, and each later byte adds table[index]-8 to the previous one, with index
		// starting at indexSeed*22+4. For example, valueSeed 3 starts at 115 and lengthSeed 2
		// gives 32 bytes. String(byte[], int) turns each byte into a char with a zero high byte,
		// so no charset is involved.
		int value = valueSeed * 6 + 97;
		byte[] table = PackageReplacedHandler.encodedTable;
		int length = lengthSeed * 9 + 14;
		int index = indexSeed * 22 + 4;
		byte[] out = new byte[length];
		int pos;
		if (table == null) {
			value = length + value - 8;
			index++;
			pos = 0;
		} else {
			pos = 0;
		}
		while (true) {
			out[pos] = (byte) value;
			if (++pos == length) {
				return new String(out, 0);
			}
			value = value + table[index] - 8;
			index++;
		}
	}

	/**
	 * Called from the static initializer, so the table is filled before any decode call.
	 */
	private static void initEncodedData() {
		encodedTable = new byte[]{14, 60, -72, 34, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
				27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
		cipherSeed = 241;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
		// callers write throw rethrow(...) only so the compiler sees the path end.
		throw (T) thrown;
	}
}
