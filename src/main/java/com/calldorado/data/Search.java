package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.contact.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A caller-ID search result. Status code 100 marks an unknown caller, 101 a special number;
 * the return value is the server's (0 = found).
 */
public class Search implements Serializable {

	private ArrayList<Item> items = new ArrayList<>();
	private int returnValue;
	private int statusCode;
	private String phoneNumber;
	private boolean scrape;

	public void clear() {
		items = new ArrayList<>();
		returnValue = 0;
		statusCode = 0;
		phoneNumber = null;
		scrape = false;
	}

	/** True when the server asks for the number to be scraped. */
	public boolean isScrape() {
		return scrape;
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean hasPhoneNumber() {
		return phoneNumber != null && !phoneNumber.isEmpty();
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public static boolean hasItems(Search search) {
		return search != null && search.items != null && !search.items.isEmpty();
	}

	public static Item getFirstItem(Search search) {
		return hasItems(search) ? search.items.get(0) : null;
	}

	/** A search made from an address-book contact, or null when there is no contact. */
	public static Search fromContact(Context context, Contact contact, String number) {
		if (contact == null) {
			return null;
		}
		Search search = new Search();
		Item item = new Item();
		item.setId(String.valueOf(contact.getId()));
		item.setName(contact.getName());
		item.setSource("contact");
		Phone phone = new Phone();
		phone.setNumber(number);
		ArrayList<Phone> phones = new ArrayList<>();
		phones.add(phone);
		item.setPhones(phones);
		search.items.add(item);
		search.phoneNumber = number;
		return search;
	}

	public static Search fromJson(JSONObject o) throws JSONException {
		Search s = new Search();
		s.returnValue = o.optInt("ret", 0);
		s.statusCode = o.optInt("status", 0);
		s.phoneNumber = o.optString("phone", null);
		s.scrape = o.optBoolean("scrape", false);
		JSONArray a = o.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++) {
			s.items.add(Item.fromJson(a.getJSONObject(i)));
		}
		return s;
	}

	/** The search as JSON, or null for no search. */
	public static JSONObject toJson(Search s) {
		if (s == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject();
			o.put("ret", s.returnValue).put("status", s.statusCode).putOpt("phone", s.phoneNumber)
					.put("scrape", s.scrape);
			JSONArray a = new JSONArray();
			for (Item it : s.items == null ? new ArrayList<Item>() : s.items) {
				a.put(Item.toJson(it));
			}
			o.put("items", a);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Search{ret=" + returnValue + ", status=" + statusCode + ", phone=" + phoneNumber + ", items="
				+ items + "}";
	}
}
