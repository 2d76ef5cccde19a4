/*
 * Creates one UrlRequestSender at class load and returns it from getProvider.
 */
package com.pritavex.sdk.framework;

final class ProviderHolder {
	private static final Provider provider;

	static {
		provider = new UrlRequestSender();
	}

	private ProviderHolder() {

	}

	static Provider getProvider() {
		return provider;
	}
}
