package com.calldorado.android.service.scrapping;

/** The country a number is scraped in: its name and calling code. */
public class Country {

	public final String countryName;
	public final String countryCode;

	public Country(String countryName, String countryCode) {
		this.countryName = countryName;
		this.countryCode = countryCode;
	}

	@Override
	public String toString() {
		// countryCode is kept without the plus sign, which is added here. A code of "45" prints as
		// "name (+45)".
		return countryName + " (+" + countryCode + ")";
	}
}
