package com.calldorado.data;

/** Caller-ID coverage of one data provider. */
public class CoverageEntry {

	/**
	 * Only setters exist here; nothing in this class reads the values back.
	 */
	private String provider;
	private double coverage;
	private int duration;

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setCoverage(double coverage) {
		this.coverage = coverage;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
