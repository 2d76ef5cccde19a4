/*
 * Holds a return code, an xlid and a data string. fromJson reads them, URL-decoding data as UTF-8;
 * toJson writes only xlid and data, with data URL-encoded. Each field is read or written in its
 * own try block, so one failure leaves the others in place.
 */
package com.calldorado.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalldoradoXml implements Serializable
{
    /**
     * -1 marks that no "ret" value was read; it stays -1 when the key is missing or is not an int.
     */
    private Integer returnCode;
    private String  xlid;
    private String  data;
    
    /**
     * Used by fromJson, which fills the fields one at a time.
     */
    private CalldoradoXml() {
        this.returnCode = -1;
        this.xlid = null;
        this.data = null;
    }
    
    public CalldoradoXml(final String xlid, final String data) {
        this.returnCode = -1;
        this.xlid = null;
        this.data = null;
        this.xlid = xlid;
        this.data = data;
    }
    
    public final Integer getReturnCode() {
        return this.returnCode;
    }
    
    public final String getXlid() {
        return this.xlid;
    }
    
    public final String getData() {
        return this.data;
    }
    
    public final void setXlid(final String xlid) {
        this.xlid = xlid;
    }
    
    @Override
    public final String toString() {
        // returnCode is left out of this text.
        final StringBuilder sb = new StringBuilder("CalldoradoXML{xlid='");
        sb.append(this.xlid);
        sb.append('\'');
        sb.append(", data='");
        sb.append(this.data);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
    
    public static CalldoradoXml fromJson(final JSONObject jsonObject) {
        final CalldoradoXml calldoradoXml = new CalldoradoXml();
        try {
            calldoradoXml.returnCode = jsonObject.getInt("ret");
        }
        catch (JSONException ex) {}
        try {
            calldoradoXml.xlid = jsonObject.getString("xlid");
        }
        catch (JSONException ex2) {}
        try {
            // URLDecoder turns "+" into a space and %XX escapes into bytes. Example: "a+b%21"
            // becomes "a b!".
            calldoradoXml.data = URLDecoder.decode(jsonObject.getString("data"), "UTF-8");
        }
        catch (JSONException | UnsupportedEncodingException ex3) {}
        return calldoradoXml;
    }
    
    public static JSONObject toJson(final CalldoradoXml obj) {
        if (obj == null) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("xlid", (Object)obj.xlid);
        }
        catch (JSONException ex) {}
        try {
            // If data is null no "data" entry is written.
            jsonObject.put("data", (Object)(obj.data == null ? null : URLEncoder.encode(obj.data, "UTF-8")));
        }
        catch (JSONException | UnsupportedEncodingException ex2) {}
        return jsonObject;
    }
}
