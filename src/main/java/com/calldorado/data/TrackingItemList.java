package com.calldorado.data;

import java.util.ArrayList;
import java.util.List;

/** Tracking entries sent by the server. */
public class TrackingItemList {

	private final List<String> items = new ArrayList<>();

	public List<String> getItems() {
		// Returns the live list; entries are added through it.
		return items;
	}
}
