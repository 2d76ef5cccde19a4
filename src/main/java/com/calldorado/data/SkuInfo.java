package com.calldorado.data;

import java.io.Serializable;

/** The premium product the user owns; "0" = none. */
public class SkuInfo implements Serializable {

	private final String sku;

	public SkuInfo(String sku) {
		// A null sku becomes "0", so getSku never returns null.
		this.sku = sku == null ? "0" : sku;
	}

	public String getSku() {
		return sku;
	}
}
