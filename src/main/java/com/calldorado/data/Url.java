package com.calldorado.data;

import java.io.Serializable;

/**
 * Item writes only the url string to JSON and rebuilds this from it.
 */
public class Url implements Serializable {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
