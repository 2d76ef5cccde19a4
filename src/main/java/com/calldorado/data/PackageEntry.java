/*
 * Holds one package record (name, client id, app id, pacemaker flag and timestamp) and converts it
 * to a JSON object with keys name, clid, apid, pacemaker and timestamp. The fields are
 * package-private and are filled directly by PackageGroup.fromJson.
 */
package com.calldorado.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageEntry implements Serializable
{
    String  clientId;
    String  name;
    long    timestamp;
    String  appId;
    boolean pacemaker;
    
    public PackageEntry() {
        // 0 until setTimestamp runs or PackageGroup.fromJson stamps the entry.
        this.timestamp = 0L;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final String getClientId() {
        return this.clientId;
    }
    
    public final String getAppId() {
        return this.appId;
    }
    
    public final long getTimestamp() {
        return this.timestamp;
    }
    
    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * A null entry gives null. Each key is put separately, so one failure does not stop the rest,
     * and a null string field leaves its key out.
     */
    public static JSONObject toJson(final PackageEntry packageEntry) {
        if (packageEntry == null) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", (Object)packageEntry.name);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        try {
            jsonObject.put("clid", (Object)packageEntry.clientId);
        }
        catch (JSONException ex2) {
            ex2.printStackTrace();
        }
        try {
            jsonObject.put("apid", (Object)packageEntry.appId);
        }
        catch (JSONException ex3) {
            ex3.printStackTrace();
        }
        try {
            jsonObject.put("pacemaker", packageEntry.pacemaker);
        }
        catch (JSONException ex4) {
            ex4.printStackTrace();
        }
        try {
            jsonObject.put("timestamp", packageEntry.timestamp);
        }
        catch (JSONException ex5) {
            ex5.printStackTrace();
        }
        return jsonObject;
    }
}
