package com.calldorado.android.contact;

/** An address-book contact. */
public class Contact {

	private final long id;
	private final String name;

	public Contact(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
