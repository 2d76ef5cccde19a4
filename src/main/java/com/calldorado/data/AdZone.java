/*
 * Describes a named ad zone and its profiles, built from JSON in two layouts. fromJson takes the
 * ids listed under the zone's "profiles" key and picks the matching full profiles from a separate
 * array. fromJsonObject expects full profile objects directly under "profiles", which is the
 * layout toJson writes. Parse failures are logged and leave the affected field at its default
 * instead of aborting.
 */
package com.calldorado.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdZone implements Serializable
{
    private static final String TAG = "Bb7";
    private String              name;
    private AdProfileList       adProfileList;
    
    /**
     * The list starts empty, so getters return a non-null list unless setAdProfileList is given
     * null.
     */
    public AdZone() {
        this.name = null;
        this.adProfileList = new AdProfileList();
    }
    
    public AdZone(final String name) {
        this.name = null;
        this.adProfileList = new AdProfileList();
        this.name = name;
    }
    
    // Keeps the profiles from the given array whose ids are listed in the zone's "profiles".
    public static AdZone fromJson(final JSONObject jsonObject, final JSONArray jsonArray) {
        final AdZone adZone = new AdZone();
        try {
            // A missing name leaves it null.
            adZone.name = jsonObject.getString("name");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        final ArrayList<String> list = new ArrayList<String>();
        try {
            // A failure stops collecting ids but keeps those already read.
            final JSONArray jsonArray2 = jsonObject.getJSONArray("profiles");
            for (int i = 0; i < jsonArray2.length(); ++i) {
                list.add(jsonArray2.getString(i));
            }
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        // Every profile in the array is parsed and configured, including those that no id selects.
        final AdProfileList fromJson = AdProfileList.fromJson(jsonArray);
        if (!list.isEmpty() && !fromJson.isEmpty()) {
            // The result follows the order of the id list, not of the array. Example: ids
            // ["b","a"] with profiles a and b give [b, a]. A repeated id adds the same profile
            // again, and each profile sharing a listed adId is added.
            for (final String s : list) {
                for (final AdProfile adProfile : fromJson) {
                    if (s.equals(adProfile.getAdId())) {
                        adZone.adProfileList.add(adProfile);
                    }
                }
            }
        }
        return adZone;
    }
    
    /**
     * If "profiles" is missing, the empty list from the constructor stays.
     */
    public static AdZone fromJsonObject(final JSONObject jsonObject) {
        final AdZone adZone = new AdZone();
        try {
            adZone.name = jsonObject.getString("name");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            adZone.adProfileList = AdProfileList.fromJsonArray(jsonObject.getJSONArray("profiles"));
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        return adZone;
    }
    
    /**
     * A null zone gives null. With JSONObject.put, a null name leaves no "name" key in the output.
     */
    public static JSONObject toJson(final Context context, final AdZone obj) {
        if (obj == null) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", (Object)obj.name);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            jsonObject.put("profiles", (Object)AdProfileList.toJson(context, obj.adProfileList));
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        return jsonObject;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final AdProfileList getAdProfileList() {
        return this.adProfileList;
    }

    /**
     * Returns the same list object as getAdProfileList, so changes made through either are shared.
     */
    public final AdProfileList getAdProfiles() {
        return this.adProfileList;
    }
    
    public final void setAdProfileList(final AdProfileList adProfileList) {
        this.adProfileList = adProfileList;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdZone{name='");
        sb.append(this.name);
        sb.append('\'');
        sb.append(", adProfileList=");
        sb.append(this.adProfileList.toString());
        sb.append('}');
        return sb.toString();
    }
}
