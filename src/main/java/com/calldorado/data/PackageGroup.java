/*
 * Holds a package id, a creation string and a list of package entries, converted to and from JSON
 * with keys pkid, created and package. fromJson fills each entry's fields directly and stamps it
 * with the current time. toJson writes each entry through PackageEntry.toJson, including that
 * timestamp, but fromJson does not read it back. The class also finds an entry by client id and
 * parses the creation string into a Date.
 */
package com.calldorado.data;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageGroup implements Serializable
{
    String                packageId;
    ArrayList<PackageEntry> packages;
    private String          createdAt;
    
    public PackageGroup() {
        // "0" does not match the pattern in getCreatedDate, so a group that never received
        // "created" gives a null date.
        this.createdAt = "0";
    }
    
    public final String getPackageId() {
        return this.packageId;
    }
    
    /**
     * Creates the list on demand, so the result is never null.
     */
    public final ArrayList<PackageEntry> getPackages() {
        if (this.packages == null) {
            this.packages = new ArrayList<PackageEntry>();
        }
        return this.packages;
    }
    
    public static PackageGroup fromJson(final JSONObject jsonObject) {
        final PackageGroup packageGroup = new PackageGroup();
        try {
            packageGroup.packageId = jsonObject.getString("pkid");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            packageGroup.createdAt = jsonObject.getString("created");
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        try {
            // An entry needs all four keys. A missing or mistyped key stops the loop, keeping the
            // entries added before it and dropping the failing one. The list is created only when
            // the array has at least one element, so an empty array leaves packages null.
            final JSONArray jsonArray = jsonObject.getJSONArray("package");
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (packageGroup.packages == null) {
                    packageGroup.packages = new ArrayList<PackageEntry>();
                }
                final ArrayList<PackageEntry> packages = packageGroup.packages;
                final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                final PackageEntry packageEntry = new PackageEntry();
                packageEntry.name = jsonObject2.getString("name");
                packageEntry.clientId = jsonObject2.getString("clid");
                packageEntry.appId = jsonObject2.getString("apid");
                packageEntry.pacemaker = jsonObject2.getBoolean("pacemaker");
                // The entry's time is when it was parsed, not a value from the JSON.
                packageEntry.timestamp = System.currentTimeMillis();
                packages.add(packageEntry);
            }
        }
        catch (JSONException ex3) {
            ex3.printStackTrace();
        }
        return packageGroup;
    }
    
    public static JSONObject toJson(final PackageGroup obj) {
        if (obj == null) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pkid", (Object)obj.packageId);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            jsonObject.put("created", (Object)obj.createdAt);
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        final JSONArray jsonArray = new JSONArray();
        // Stores an empty list on obj when it has none, so the call changes its argument.
        if (obj.packages == null) {
            obj.packages = new ArrayList<PackageEntry>();
        }
        final Iterator<PackageEntry> iterator = obj.packages.iterator();
        while (iterator.hasNext()) {
            jsonArray.put((Object)PackageEntry.toJson(iterator.next()));
        }
        try {
            jsonObject.put("package", (Object)jsonArray);
        }
        catch (JSONException ex3) {
            ex3.printStackTrace();
        }
        return jsonObject;
    }
    
    /**
     * Returns the first entry whose clientId equals the argument, or null when none matches or
     * there is no list. A null argument never matches.
     */
    public final PackageEntry findByClientId(final String clientId) {
        if (this.packages != null) {
            for (final PackageEntry packageEntry : this.packages) {
                if (packageEntry.clientId.equals(clientId)) {
                    return packageEntry;
                }
            }
        }
        return null;
    }
    
    /**
     * The pattern separates every field with a colon. A string that does not match is logged and
     * gives null. A new formatter is made on each call and uses the default time zone.
     */
    public final Date getCreatedDate() {
        Date parse = null;
        try {
            parse = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").parse(this.createdAt);
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        return parse;
    }
}
