/*
 * Pairs an Android Bundle with a DatabaseParams; both fields are final and set once.
 */
package com.pritavex.sdk.framework;

import android.os.Bundle;

final class BundleParams {
	final Bundle bundle;
	final DatabaseParams params;

	BundleParams(Bundle bundle, DatabaseParams params) {
		this.bundle = bundle;
		this.params = params;
	}
}
