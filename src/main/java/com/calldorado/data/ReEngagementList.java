package com.calldorado.data;

import java.util.ArrayList;
import java.util.List;

public class ReEngagementList {

	private final List<ReEngagement> reEngagements = new ArrayList<>();
	/**
	 * Kept as given beside the list; the list starts empty and callers fill it.
	 */
	private final String returnCode;

	public ReEngagementList(String returnCode) {
		this.returnCode = returnCode;
	}

	public List<ReEngagement> getReEngagements() {
		return reEngagements;
	}

	public String getReturnCode() {
		return returnCode;
	}
}
