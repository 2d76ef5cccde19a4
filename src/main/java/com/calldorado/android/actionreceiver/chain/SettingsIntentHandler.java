/*
 * Handles the priority broadcast in one of two ways. When both clid and spid extras are present,
 * the sent spid is compared with the stored screen-priority spid (or "0" when none is stored) and
 * with the legacy backup spid. Only if it differs from both is the current spid saved as the
 * backup and a trigger send started. Otherwise applySettingsIntent merges boolean extras into the
 * stored Setting for intents addressed to this app, and saves and reports any change.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import app.callerid.ScreenPrioStore;
import app.callerid.TriggerSender;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.Setting;

/**
 * Handles the priority intent from client apps and applies the
 * calldorado settings (enabled / disabled states) sent by the developer
 * Action com.calldorado.android.intent.PRIORITY
 */
public class SettingsIntentHandler extends AbstractIntentHandler {

	/**
	 * Deltas read by decode, filled once by the static initializer.
	 */
	private static byte[] encodedTable;
	private static int cipherSeed;

	static {
		initEncodedData();
	}

	private static final String TAG7 = SettingsIntentHandler.class.getSimpleName();

	public SettingsIntentHandler(Context context) {
		super(context);
	}

	@Override
	public void dispatch(Intent intent) {


		if (intent.getAction().equals("com.calldorado.android.intent.PRIORITY") && isEnabled) {
			DebugLog.d(TAG7, " processing intent ...");
			this.currentIntent = intent;


			// With clid and spid both present, only the spid comparison runs, and the return below
			// skips applySettingsIntent.
			if (currentIntent != null && currentIntent.getStringExtra("clid") != null  && currentIntent.getStringExtra("spid") != null) {

                String currentSpid = "";
                String clientSpid = currentIntent.getStringExtra("spid");

                if(clientSpid != null) {
                    ScreenPrioStore sps = application.getScreenPrioStore();
                    // Is it stored?
                    if (sps.getScreenPrio() != null) {
                        currentSpid = sps.getScreenPrio().getSpid();
                    } else {
                        // With no stored priority, "0" stands in as the current spid.
                        currentSpid = "0";
                    }

                    String backupSpid = application.getScreenPrioStore().getLegacySpid();

                    // Example: stored spid 5, backup 3, client sends 7. It differs from both, so 5
                    // becomes the backup and a send starts. Later sending 5 or 3 does nothing.
                    if (!currentSpid.equals(clientSpid) && !clientSpid.equals(backupSpid)) {
                        // Send Update
                        application.getScreenPrioStore().setLegacySpid(currentSpid); // Remember the current spid as backup
                        new TriggerSender();
                        TriggerSender.triggerSend(context, TAG7);
                    }
                }

				return;
			}

			applySettingsIntent(context, intent);

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}

	}

	/**
	 * Merges settings only when the intent's explicit package equals the String returned by the
	 * reflective call on context. Each getBooleanExtra defaults to the stored flag, so missing
	 * extras keep their values. A change is saved, settingsUpdateCount goes up by one, and a
	 * trigger send starts. This method is static, so it can be called without a handler, and any
	 * throwable is rethrown unchecked.
	 */
	public static void applySettingsIntent(Context context, Intent intent) {
		try {
			String packageName = intent.getPackage();

			ClientConfig configApi = CalldoradoApplication.getInstance(context).getClientConfig();


			// An intent with no explicit package, or no client config, skips the merge and only
			// reaches the log at the end.
			if (packageName != null && configApi != null) {
				Object reflectedValue;
				try {
					byte first = (byte) encodedTable[38];
					byte second = (byte) (first + 1);
					// decode yields a class and a no-argument method name, and the method is
					// invoked on context. equals treats a null result as no match.
					Class<?> target = Class.forName(decode(first, second, (byte) second));
					byte third = (byte) (encodedTable[5] - 1);
					byte fourth = (byte) encodedTable[38];
					reflectedValue = target.getMethod(decode(third, fourth, (byte) fourth), null).invoke(context, null);
				} catch (Throwable e) {
					// Unwraps the InvocationTargetException that reflection puts around a failure
					// in the called method.
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}

				if (packageName.equals(reflectedValue)) {
					Setting current = configApi.getSetting();
					// The redial extras feed the no-answer flags of Setting.
					Setting nw = new Setting(intent.getBooleanExtra("wic", current.isWic()),
									intent.getBooleanExtra("wic_in_contacts", current.isWicInContacts()),
									intent.getBooleanExtra("redial", current.isNoAnswer()),
									intent.getBooleanExtra("redial_in_contacts", current.isNoAnswerInContacts()),
									intent.getBooleanExtra("missed_call", current.isMissedCall()),
									intent.getBooleanExtra("missed_call_in_contacts", current.isMissedCallInContacts()),
									intent.getBooleanExtra("completed_call", current.isCompletedCall()),
									intent.getBooleanExtra("completed_call_in_contacts", current.isCompletedCallInContacts()),
									intent.getBooleanExtra("unknown_caller", current.isUnknownCaller()),
									intent.getBooleanExtra("location_enabled", current.isLocationEnabled()),
									intent.getBooleanExtra("tutorials_enabled", current.isTutorialsEnabled()));

					// Only a real difference is saved, so resending identical settings neither
					// bumps the count nor triggers a send.
					if (settingsChanged(current, nw)) {
						configApi.setSetting(nw, TAG7);
						configApi.setSettingsUpdateCount(configApi.getSettingsUpdateCount() + 1);
						new TriggerSender();
						TriggerSender.triggerSend(context, TAG7);
					}

					DebugLog.d(TAG7, "New settings from dev: " + nw.toString());
					DebugLog.d(TAG7, "Current settings: " + current.toString());
				}
			}

			// Repeats the reflective lookup, even when packageName or the config is null, only for
			// the log line.
			String reflectedName;
			try {
				byte first = (byte) encodedTable[38];
				byte second = (byte) (first + 1);
				Class<?> target = Class.forName(decode(first, second, (byte) second));
				byte third = (byte) (encodedTable[5] - 1);
				byte fourth = (byte) encodedTable[38];
				reflectedName = (String) target.getMethod(decode(third, fourth, (byte) fourth), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}

			DebugLog.d(
							TAG7,
							"Packagename from intent: " + packageName + ", current context packagename: "
											+ reflectedName);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Returns true if any of the eleven flags differs. Comparing each boolean's string form gives
	 * the same answer as comparing the booleans directly.
	 */
	private static boolean settingsChanged(Setting arg1, Setting arg2) {
		boolean changesDetected = false;

		if (!String.valueOf(arg1.isWic()).equals(String.valueOf(arg2.isWic()))
						|| !String.valueOf(arg1.isWicInContacts()).equals(String.valueOf(arg2.isWicInContacts()))
						|| !String.valueOf(arg1.isCompletedCall()).equals(String.valueOf(arg2.isCompletedCall()))
						|| !String.valueOf(arg1.isCompletedCallInContacts()).equals(String.valueOf(arg2.isCompletedCallInContacts()))
						|| !String.valueOf(arg1.isLocationEnabled()).equals(String.valueOf(arg2.isLocationEnabled()))
						|| !String.valueOf(arg1.isMissedCall()).equals(String.valueOf(arg2.isMissedCall()))
						|| !String.valueOf(arg1.isMissedCallInContacts()).equals(String.valueOf(arg2.isMissedCallInContacts()))
						|| !String.valueOf(arg1.isNoAnswer()).equals(String.valueOf(arg2.isNoAnswer()))
						|| !String.valueOf(arg1.isNoAnswerInContacts()).equals(String.valueOf(arg2.isNoAnswerInContacts()))
						|| !String.valueOf(arg1.isUnknownCaller()).equals(String.valueOf(arg2.isUnknownCaller()))
						|| !String.valueOf(arg1.isTutorialsEnabled()).equals(String.valueOf(arg2.isTutorialsEnabled()))) {
			changesDetected = true;
		}

		DebugLog.d(TAG7, "Changes detected = " + changesDetected);

		return changesDetected;
	}

	// Decodes an obfuscated string from the encoded table
	private static String decode(int valueSeed, byte lengthSeed, int indexSeed) {
		// The first byte is valueSeed*6+97, and each later byte subtracts table[index] and 8 from
		// the previous one. index is incremented before each read, so the first read is at
		// 26-indexSeed*22. Length is lengthSeed*9+14; for example, valueSeed 3 starts at 115 and
		// lengthSeed 2 gives 32 bytes. Each byte becomes a char with a zero high byte.
		int index = 25 - indexSeed * 22;
		int value = valueSeed * 6 + 97;
		int length = lengthSeed * 9 + 14;
		byte[] table = encodedTable;
		byte[] out = new byte[length];
		int last = length - 1;
		int pos;
		if (table == null) {
			value = index + -value - 8;
			pos = 0;
		} else {
			pos = 0;
		}
		while (true) {
			out[pos] = (byte) value;
			index++;
			if (pos == last) {
				return new String(out, 0);
			}
			pos++;
			value = value + -table[index] - 8;
		}
	}

	/**
	 * Runs from the static block, so encodedTable is filled before dispatch or applySettingsIntent
	 * can call decode.
	 */
	private static void initEncodedData() {
		encodedTable = new byte[]{126, -105, -37, -72, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29,
				-52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
		cipherSeed = 156;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the throwable passes through unchanged while the
		// caller's throw statement satisfies the compiler.
		throw (T) thrown;
	}
}
