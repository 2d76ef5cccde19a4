/*
 * Carries a lookup's outcome status and the token the client returned.
 */
package com.zenrelix.callbox;

class SpRecordTokenResult {
	private SpRecordResult spRecordResult;
	private String token;

	SpRecordResult getSpRecordResult() {
		return spRecordResult;
	}

	void setSpRecordResult(SpRecordResult spRecordResult) {
		this.spRecordResult = spRecordResult;
	}

	String getToken() {
		return token;
	}

	void setToken(String token) {
		this.token = token;
	}
}
