package com.calldorado.util;

import android.content.Context;

import com.calldorado.android.DebugLog;
import com.calldorado.data.AcList;
import com.calldorado.data.CalldoradoXml;
import com.calldorado.data.DebugDataItem;
import com.calldorado.data.IconImage;
import com.calldorado.data.NameList;
import com.calldorado.data.PackageGroup;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.ReEngagementList;
import com.calldorado.data.ScreenPriority;
import com.calldorado.data.Search;
import com.calldorado.data.SkuInfo;
import com.calldorado.data.TempSms;
import com.calldorado.data.TrackingItemList;

import app.callerid.ServerSettingsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads a server reply, {"replies": [{"type": ..., ...}, ...]}, into the model item of each
 * reply: cfg, search, namelist, icon, sms, tracking, sku, reengagement, xml, packages,
 * screenprio, settings, aclist, command (a String).
 */
public final class ConfigParser {

	private ConfigParser() {
	}

	/**
	 * A null reply, or one without "replies", gives an empty list.
	 */
	public static ArrayList<Object> parse(Context context, JSONObject reply) {
		ArrayList<Object> items = new ArrayList<>();
		JSONArray replies = reply == null ? null : reply.optJSONArray("replies");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			JSONObject r = replies.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (r == null) {
				continue;
			}
			// A malformed entry is logged and dropped, and the other entries still parse. Unknown
			// types give null and are left out.
			try {
				Object item = parseItem(r);
				if (item != null) {
					items.add(item);
				}
			} catch (JSONException e) {
				DebugLog.e("ConfigParser", "bad reply " + r.optString("type") + ": " + e.getMessage());
			}
		}
		return items;
	}

	/**
	 * Same result as parse.
	 */
	public static ArrayList<Object> parseConfig(Context context, JSONObject reply) {
		return parse(context, reply);
	}

	private static Object parseItem(JSONObject r) throws JSONException {
		switch (r.optString("type")) {
			case "cfg":
				return new DebugDataItem(r);
			case "search":
				return Search.fromJson(r);
			case "namelist":
				return NameList.fromJson(r);
			case "icon":
				return new IconImage(android.util.Base64.decode(r.getString("image"), android.util.Base64.DEFAULT));
			case "sms":
				// A missing "text" throws and drops this entry.
				return new TempSms(r.getString("text"));
			case "tracking": {
				TrackingItemList list = new TrackingItemList();
				JSONArray a = r.optJSONArray("items");
				// A missing "items" array gives an empty list.
				for (int i = 0; a != null && i < a.length(); i++) {
					list.getItems().add(a.getString(i));
				}
				return list;
			}
			case "sku":
				return new SkuInfo(r.getString("sku"));
			case "reengagement": {
				// "ret" is "1" when the reply carries none.
				ReEngagementList list = new ReEngagementList(r.optString("ret", "1"));
				JSONArray a = r.optJSONArray("items");
				for (int i = 0; a != null && i < a.length(); i++) {
					list.getReEngagements().add(ReEngagement.fromJson(a.getJSONObject(i)));
				}
				return list;
			}
			case "xml":
				return CalldoradoXml.fromJson(r);
			case "packages":
				return PackageGroup.fromJson(r);
			case "screenprio":
				return ScreenPriority.fromJson(r);
			case "settings":
				// The settings object is passed on as JSON text. A missing "settings" object drops
				// the entry.
				return new ServerSettingsItem(r.getJSONObject("settings").toString());
			case "aclist":
				return AcList.fromJson(r);
			case "command":
				// A command reply becomes the bare String, not a model item.
				return r.getString("command");
			default:
				DebugLog.w("ConfigParser", "unknown reply type " + r.optString("type"));
				return null;
		}
	}

	/** The request body of a config fetch: this client's state. */
	public static JSONObject buildRequestObject(Context context) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("request", "init");
		// Reuses the "client" JSON of the init bundle, so this body and the init intent describe
		// the client the same way. Parsing the text nests it as an object rather than a quoted
		// string.
		body.put("client", new JSONObject(IntentUtil.loadBundle(context, "init").getString("client")));
		return body;
	}
}
