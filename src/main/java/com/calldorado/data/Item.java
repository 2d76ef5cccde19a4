package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** One caller-ID result: a person or business with its phones, addresses, e-mails and urls. */
public class Item implements Serializable {

	private String id;
	private String type;
	private String source = "";
	private String sourceUrl;
	private String name;
	private boolean business;
	private boolean verified;
	private boolean spam;
	private ArrayList<String> categories = new ArrayList<>();
	private ArrayList<Phone> phones = new ArrayList<>();
	private ArrayList<Address> addresses = new ArrayList<>();
	private ArrayList<Email> emails = new ArrayList<>();
	private ArrayList<Url> urls = new ArrayList<>();

	public void setDefaults() {
		source = source == null ? "" : source;
		categories = categories == null ? new ArrayList<>() : categories;
		phones = phones == null ? new ArrayList<>() : phones;
		addresses = addresses == null ? new ArrayList<>() : addresses;
		emails = emails == null ? new ArrayList<>() : emails;
		urls = urls == null ? new ArrayList<>() : urls;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/** The item type ("zx-phone" asks for scraping). */
	public String getTypeOrEmpty() {
		return type == null ? "" : type;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setIsBusiness(boolean business) {
		this.business = business;
	}

	public boolean isBusiness() {
		return business;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isSpam() {
		return spam;
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public ArrayList<Phone> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<Phone> phones) {
		this.phones = phones;
	}

	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	public boolean hasAddress() {
		return addresses != null && !addresses.isEmpty();
	}

	public void setEmails(ArrayList<Email> emails) {
		this.emails = emails;
	}

	public void setUrls(ArrayList<Url> urls) {
		this.urls = urls;
	}

	/** True when the first phone carries no number yet. */
	public boolean needsPhoneNumber() {
		if (phones == null || phones.isEmpty()) {
			return false;
		}
		String n = phones.get(0).getNumber();
		return n == null || n.isEmpty();
	}

	public static Item fromJson(JSONObject o) throws JSONException {
		Item it = new Item();
		it.id = o.optString("id", null);
		it.type = o.optString("type", null);
		it.source = o.optString("source", "");
		it.sourceUrl = o.optString("sourceUrl", null);
		it.name = o.optString("name", null);
		it.business = o.optBoolean("business");
		it.verified = o.optBoolean("verified");
		it.spam = o.optBoolean("spam");
		JSONArray a = o.optJSONArray("categories");
		for (int i = 0; a != null && i < a.length(); i++) {
			it.categories.add(a.getString(i));
		}
		a = o.optJSONArray("phones");
		for (int i = 0; a != null && i < a.length(); i++) {
			it.phones.add(Phone.fromJson(a.getJSONObject(i)));
		}
		a = o.optJSONArray("addresses");
		for (int i = 0; a != null && i < a.length(); i++) {
			it.addresses.add(Address.fromJson(a.getJSONObject(i)));
		}
		a = o.optJSONArray("emails");
		for (int i = 0; a != null && i < a.length(); i++) {
			it.emails.add(Email.fromJson(a.getJSONObject(i)));
		}
		a = o.optJSONArray("urls");
		for (int i = 0; a != null && i < a.length(); i++) {
			Url u = new Url();
			u.setUrl(a.getString(i));
			it.urls.add(u);
		}
		return it;
	}

	public static JSONObject toJson(Item it) throws JSONException {
		JSONObject o = new JSONObject();
		o.putOpt("id", it.id).putOpt("type", it.type).putOpt("source", it.source).putOpt("sourceUrl", it.sourceUrl)
				.putOpt("name", it.name).put("business", it.business).put("verified", it.verified)
				.put("spam", it.spam);
		JSONArray a = new JSONArray();
		for (String c : it.categories == null ? new ArrayList<String>() : it.categories) {
			a.put(c);
		}
		o.put("categories", a);
		a = new JSONArray();
		for (Phone p : it.phones == null ? new ArrayList<Phone>() : it.phones) {
			a.put(Phone.toJson(p));
		}
		o.put("phones", a);
		a = new JSONArray();
		for (Address ad : it.addresses == null ? new ArrayList<Address>() : it.addresses) {
			a.put(Address.toJson(ad));
		}
		o.put("addresses", a);
		a = new JSONArray();
		for (Email e : it.emails == null ? new ArrayList<Email>() : it.emails) {
			a.put(Email.toJson(e));
		}
		o.put("emails", a);
		a = new JSONArray();
		for (Url u : it.urls == null ? new ArrayList<Url>() : it.urls) {
			a.put(u.getUrl());
		}
		o.put("urls", a);
		return o;
	}

	@Override
	public String toString() {
		return "Item{name=" + name + ", type=" + type + ", source=" + source + ", business=" + business
				+ ", spam=" + spam + ", phones=" + phones + "}";
	}
}
