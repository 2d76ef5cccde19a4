package com.calldorado.data;

/** The host's targeting info for ads: age and gender. */
public class TargetingInfo {

	private final String age;
	private final String gender;

	/**
	 * Either value may be null when nothing was stored.
	 */
	public TargetingInfo(String age, String gender) {
		this.age = age;
		this.gender = gender;
	}

	public String getAge() {
		return age;
	}

	public String getGender() {
		return gender;
	}
}
