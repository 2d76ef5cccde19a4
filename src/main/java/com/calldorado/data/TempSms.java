package com.calldorado.data;

import java.io.Serializable;

/** A server-sent SMS text template. */
public class TempSms implements Serializable {

	private final String text;

	public TempSms(String text) {
		// Final with no setter, so the text never changes once built.
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
