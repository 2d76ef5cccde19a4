/*
 * Stores targeting data sent by a client, chosen by the int extra targeting_type, which defaults
 * to 0 when absent. Type 0 parses targeting_info as a JSON object and saves its age and gender
 * strings as a TargetingInfo. Type 1 checks that targeting_phone_numbers parses as a JSON array,
 * then saves the original string rather than the parsed array. Other types, missing extras and
 * malformed JSON (printed) change nothing. Unmatched actions or a disabled handler go to the next
 * handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.data.TargetingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles intent from client to set calldorado targetinng data incluing age & gender
 * and phone numbers
 * com.calldorado.android.intent.TARGETING
 */
public class TargetingHandler extends AbstractIntentHandler {

	private static final String TAG10 = "TbA";

	public TargetingHandler(Context context) {
		super(context);
	}

	@Override
	public void dispatch(Intent intent) {


		if (intent.getAction().equals("com.calldorado.android.intent.TARGETING") && isEnabled) {
			DebugLog.d(TAG10, " processing intent ...");
			this.currentIntent = intent;

			if (currentIntent != null) {
				switch (currentIntent.getIntExtra("targeting_type", 0)) {
				case 0:

					if (currentIntent.getStringExtra("targeting_info") != null) {
						JSONObject agegender = null;
						try {
							agegender = new JSONObject(currentIntent.getStringExtra("targeting_info"));

							// getString throws JSONException when a key is absent, so if either
							// age or gender is missing, neither is saved.
							String age = agegender.getString("age");
							String gender = agegender.getString("gender");

							TargetingInfo targetingInfo = new TargetingInfo(age, gender);

							CalldoradoApplication.getInstance(context).getTargetingConfig().setTargetingInfo(targetingInfo);

						} catch (JSONException e) {

							e.printStackTrace();
						}

					}

					break;

				case 1:
					if (currentIntent.getStringExtra("targeting_phone_numbers") != null) {

						try {
							String phoneNumberString = currentIntent.getStringExtra("targeting_phone_numbers");

							// The parse only validates the string and feeds the log; the unparsed
							// string is what gets stored.
							JSONArray phoneNumbers = new JSONArray(phoneNumberString);

							DebugLog.d(TAG10, "Phone numbers now in calldorado " + phoneNumbers);

							CalldoradoApplication.getInstance(context).getTargetingConfig()
											.setTargetingPhoneNumbers(phoneNumberString);

						} catch (JSONException e) {

							e.printStackTrace();
						}

					}
					break;

				default:
				}

			}

		} else {

			if (nextHandler != null) {
				nextHandler.dispatch(intent);
			}
		}

	}

}
