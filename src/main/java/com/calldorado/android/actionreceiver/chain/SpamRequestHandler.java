/*
 * Records a spam report and notifies the communication service. On the spam-request action, and
 * only while the handler is enabled, it stores a SPAM event with the current UTC time, reported
 * number and status. It then starts CalldoradoCommunicationService with the bundle built by
 * loadBundle("spam-add"). Other intents, and all intents while disabled, go to the next handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.service.CalldoradoCommunicationService;

import java.util.Calendar;
import java.util.TimeZone;

public final class SpamRequestHandler extends AbstractIntentHandler {

	public SpamRequestHandler(Context context) {
		super(context);
	}

	@Override
	public final void dispatch(Intent intent) {
		if (intent.getAction().equals("com.calldorado.android.intent.SPAM_REQUEST") && isEnabled) {
			currentIntent = intent;

			int screenType = intent.getIntExtra("screenType",0);

			final String number = intent.getStringExtra("spam-number");
			final String spamStatus = intent.getStringExtra("spam-status");

			// This sets the time zone on the shared static format object, so later users of
			// EventModel.dateFormat also format in UTC.
			EventModel.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = EventModel.dateFormat.format(Calendar.getInstance().getTime());

			// screenType values 1 to 6 map to statuses; a missing extra (0) or any other value
			// keeps COMPLETED, the same as 2.
			EventModel.EventStatus eventStatus = EventModel.EventStatus.COMPLETED;
			switch (screenType){
				case 1:
					eventStatus = EventModel.EventStatus.SEARCH;
					break;
				case 2:
					eventStatus = EventModel.EventStatus.COMPLETED;
					break;
				case 3:
					eventStatus = EventModel.EventStatus.MISSED;
					break;
				case 4:
					eventStatus = EventModel.EventStatus.REDIAL;
					break;
				case 5:
					eventStatus = EventModel.EventStatus.AUTOSUGGEST;
					break;
				case 6:
					eventStatus = EventModel.EventStatus.UNKNOWN;
					break;

			}
			EventDao eventDao = EventDao.getInstance(context);
			EventModel eventModel = new EventModel(eventStatus, false, false,false, EventModel.EventType.SPAM, date,spamStatus,number);
			eventDao.insertEvent(eventModel);

			Intent communicationServiceIntent = new Intent(context, CalldoradoCommunicationService.class);
			Bundle spamBundle = loadBundle("spam-add");
			communicationServiceIntent.putExtras(spamBundle);
			// If the service fails to start, the error is only printed, and the event already
			// inserted stays stored.
			try {
				context.startService(communicationServiceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			if (nextHandler != null) nextHandler.dispatch(intent);

		}
	}
}
