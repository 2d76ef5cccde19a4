package com.calldorado.data;

import org.json.JSONObject;

import java.io.Serializable;

/** A re-engagement message: shown between its start and end dates. */
public class ReEngagement implements Serializable {

	private String name;
	private String url;
	private String message;
	private long startDate;
	private long endDate;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getMessage() {
		return message;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public static ReEngagement fromJson(JSONObject o) {
		ReEngagement r = new ReEngagement();
		// Missing text keys stay null.
		r.name = o.optString("name", null);
		r.url = o.optString("url", null);
		r.message = o.optString("message", null);
		// optLong gives 0 for a missing or non-numeric date, so such an entry still parses, with
		// that date as 0.
		r.startDate = o.optLong("start_date");
		r.endDate = o.optLong("end_date");
		return r;
	}

	@Override
	public String toString() {
		return "ReEngagement{name=" + name + ", url=" + url + ", start=" + startDate + ", end=" + endDate + "}";
	}
}
