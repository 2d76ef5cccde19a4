package com.calldorado.data;

import java.util.ArrayList;
import java.util.List;

/** A server list of contact numbers, with the version it belongs to. */
public class ContactList {

	private int version;
	private List<String> items = new ArrayList<>();

	public void setItems(List<String> items) {
		this.items = items;
	}

	public List<String> getItems() {
		return items;
	}

	/** The list version. */
	public int getVersion() {
		return version;
	}

	/** "version;item,item,..." */
	public String toText() {
		StringBuilder sb = new StringBuilder().append(version).append(';');
		for (int i = 0; i < items.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(items.get(i));
		}
		return sb.toString();
	}

	public static ContactList fromText(String text) {
		ContactList c = new ContactList();
		int sep = text.indexOf(';');
		c.version = Integer.parseInt(text.substring(0, sep));
		for (String s : text.substring(sep + 1).split(",")) {
			if (!s.isEmpty()) {
				c.items.add(s);
			}
		}
		return c;
	}
}
