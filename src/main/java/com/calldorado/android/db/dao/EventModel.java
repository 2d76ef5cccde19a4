package com.calldorado.android.db.dao;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** A call or spam event of this device, kept until it is sent to the server. */
public class EventModel {

	public enum EventStatus {
		COMPLETED, SEARCH, MISSED, REDIAL, AUTOSUGGEST, UNKNOWN
	}

	public enum EventType {
		SPAM, PHONECALL
	}

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private final EventStatus eventStatus;
	private final boolean business;
	private final boolean inContacts;
	private final boolean blocked;
	private final EventType eventType;
	private final String date;
	private final String status;
	private final String number;

	public EventModel(EventStatus eventStatus, boolean business, boolean inContacts, boolean blocked,
			EventType eventType, String date, String status, String number) {
		this.eventStatus = eventStatus;
		this.business = business;
		this.inContacts = inContacts;
		this.blocked = blocked;
		this.eventType = eventType;
		this.date = date;
		this.status = status;
		this.number = number;
	}

	public EventStatus getEventStatus() {
		return eventStatus;
	}

	public boolean isBusiness() {
		return business;
	}

	public boolean isInContacts() {
		return inContacts;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getDate() {
		return date;
	}

	public String getStatus() {
		return status;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return eventType + " " + eventStatus + " " + number + " " + status + " " + date;
	}
}
