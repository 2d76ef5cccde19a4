package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so changing its fields changes the serialized form.
 */
public class Address implements Serializable {

	private String street;
	private String streetNumber;
	private String zip;
	private String city;
	private String country;
	private String countryCode;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public static Address fromJson(JSONObject o) {
		Address a = new Address();
		// Missing keys stay null rather than becoming empty strings.
		a.street = o.optString("street", null);
		a.streetNumber = o.optString("streetNumber", null);
		a.zip = o.optString("zip", null);
		a.city = o.optString("city", null);
		a.country = o.optString("country", null);
		a.countryCode = o.optString("countryCode", null);
		return a;
	}

	public static JSONObject toJson(Address a) {
		try {
			// putOpt leaves out null fields, and fromJson reads them back as null.
			return new JSONObject().putOpt("street", a.street).putOpt("streetNumber", a.streetNumber)
					.putOpt("zip", a.zip).putOpt("city", a.city).putOpt("country", a.country)
					.putOpt("countryCode", a.countryCode);
		} catch (JSONException e) {
			// put throws only for a null key or a non-finite number, so this is not expected with
			// string values.
			throw new IllegalStateException(e);
		}
	}
}
