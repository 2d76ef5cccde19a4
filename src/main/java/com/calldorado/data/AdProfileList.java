/*
 * Holds a list of ad profiles and converts it to and from JSON arrays. Both parsers run each
 * element through AdProfile.fromJson and then parseConfig before adding it; toJson converts each
 * profile with AdProfile.toJson, in list order. Two bulk methods clear per-request state:
 * clearProfiles resets only the sent flag and status, while resetAll also clears timing, network
 * and load-source fields.
 */
package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class AdProfileList extends ArrayList<AdProfile> implements Serializable
{
    private static final String TAG = "EzP";
    private static final long serialVersionUID = -6728160497193085652L;
    /**
     * Transient, so it is not serialized. A list restored by Java serialization has this field
     * null, because this class's constructor does not run then.
     */
    private final transient Object lock;
    
    public AdProfileList() {
        this.lock = new Object();
    }
    
    /**
     * A null array gives an empty list. A JSONException stops parsing but keeps the profiles read
     * so far. Example: if element 1 of three is not an object, the result holds only element 0.
     */
    public static AdProfileList fromJson(final JSONArray jsonArray) {
        int i = 0;
        final AdProfileList list = new AdProfileList();
        if (jsonArray != null) {
            try {
                while (i < jsonArray.length()) {
                    final AdProfile fromJson = AdProfile.fromJson(jsonArray.getJSONObject(i));
                    fromJson.parseConfig();
                    list.add(fromJson);
                    ++i;
                }
                return list;
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }
    
    /**
     * The list must be non-null.
     */
    public static JSONArray toJson(final Context context, final AdProfileList list) {
        final JSONArray jsonArray = new JSONArray();
        final Iterator<AdProfile> iterator = list.iterator();
        while (iterator.hasNext()) {
            jsonArray.put((Object)AdProfile.toJson(context, iterator.next()));
        }
        return jsonArray;
    }
    
    /**
     * Leaves timings, network details and loaded-from untouched; resetAll clears those as well.
     */
    public final void clearProfiles() {
        for (final AdProfile item : this) {
            final String tag = AdProfileList.TAG;
            final StringBuilder sb = new StringBuilder("Clearing ");
            sb.append(item.getProvider());
            DebugLog.log(tag, sb.toString());
            item.setDidSendRequest(false);
            item.setRequestStatus(null);
        }
    }
    
    /**
     * Same parsing and partial-result rule as fromJson, but the array must be non-null, since
     * length() is called on it directly.
     */
    public static AdProfileList fromJsonArray(final JSONArray jsonArray) {
        int i = 0;
        final AdProfileList list = new AdProfileList();
        try {
            while (i < jsonArray.length()) {
                final AdProfile fromJson = AdProfile.fromJson(jsonArray.getJSONObject(i));
                fromJson.parseConfig();
                list.add(fromJson);
                ++i;
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
    public final void resetAll() {
        for (final AdProfile adProfile : this) {
            adProfile.setNetworkAllDetails(null);
            adProfile.setNetworkStateDetailed(null);
            adProfile.setNetworkState(null);
            // Timestamps and kbps go back to 0 rather than null.
            adProfile.setRequestEnded(0L);
            adProfile.setRequestStarted(0L);
            adProfile.setLoadedFrom(null);
            adProfile.setKbpsOnStart(0);
            adProfile.setRequestStatus(null);
            adProfile.setDidSendRequest(false);
        }
    }
}
