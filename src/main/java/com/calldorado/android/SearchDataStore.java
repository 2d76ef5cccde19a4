package com.calldorado.android;

/** The number of the search in progress: the clean number sent and the formatted one returned. */
public class SearchDataStore {

	private String phoneNumber;
	private String formattedNumber;

	public synchronized void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/** The number as searched. */
	public synchronized String getPhoneNumber() {
		return phoneNumber;
	}

	/** Stores the server's formatted number. */
	public synchronized void setFormattedNumber(String formattedNumber) {
		this.formattedNumber = formattedNumber;
	}

	public synchronized String getFormattedNumber() {
		return formattedNumber;
	}
}
