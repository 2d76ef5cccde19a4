/*
 * Starts a number lookup from the search broadcast. The phone extra is text that
 * EncodingUtil.decode turns into ciphertext bytes, and CryptoUtil.decrypt decrypts them using the
 * iv extra. The plain number, together with the isAb and manualSearch flags (both default false),
 * goes to a new SearchThread, which sends the actual request once started.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.util.CryptoUtil;
import com.calldorado.util.EncodingUtil;

import java.io.IOException;

/**
 * Handles the search intent from BroadcastReceiver. The phone number comes
 * encrypted in the intent extras together with its iv; it is decrypted and
 * a search for it is started.
 */
public class SearchHandler extends AbstractIntentHandler {

	private static final String TAG11 = "ZqM";

	public SearchHandler(Context context) {
		super(context);

	}

	@Override
	public void dispatch(Intent intent) {

		if (intent.getAction().equals("com.calldorado.android.intent.SEARCH") && isEnabled) {
			DebugLog.d(TAG11, " processing intent ...");
			this.currentIntent = intent;

			String encryptedNumber = this.currentIntent.getStringExtra("phone");
			byte[] iv = this.currentIntent.getByteArrayExtra("iv");


			if (encryptedNumber != null) {

				try {


                    // getBytes("UTF-8") is the source of the caught IOException
                    // (UnsupportedEncodingException). A null result from decode or decrypt drops
                    // the request without any log.
                    byte[] enryptedBytes = EncodingUtil.decode(encryptedNumber.getBytes("UTF-8"));

                    if (enryptedBytes!= null) {

                        String unencryptedNumber = CryptoUtil.decrypt(enryptedBytes, iv);

                        if (unencryptedNumber != null) {

                            boolean isAb = currentIntent.getBooleanExtra("isAb", false);
                            boolean manualSearch = currentIntent.getBooleanExtra("manualSearch", false);

                            new SearchThread(this, "Search", manualSearch, unencryptedNumber, isAb).start();

                        }

                    }
				} catch (IOException e) {

					e.printStackTrace();
				}

			}

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}
	}
}
