package com.calldorado.android.ui.debugDialogItems;

/** One statistics event and how often it was counted. */
public class EventModel {

	private final String name;
	private final String count;

	public EventModel(String name, String count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getCount() {
		return count;
	}
}
