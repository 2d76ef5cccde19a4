package com.calldorado.data;

import java.io.Serializable;

/** A server-sent icon image. */
public class IconImage implements Serializable {

	private final byte[] image;

	public IconImage(byte[] image) {
		// Keeps the caller's array itself, so later writes to it show here.
		this.image = image;
	}
}
