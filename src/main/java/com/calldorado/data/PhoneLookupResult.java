/*
 * Holds a phone lookup answer: return code, type, phone number, person name parts, address and
 * business details. fromJsonObject copies string keys into the fields, and toJson writes them back
 * under the same keys. name is set only through setName, because the parser never reads it. Fields
 * start null, so anything missing from the JSON stays null.
 */
package com.calldorado.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhoneLookup Result model
 */
public final class PhoneLookupResult implements Serializable
{
    /**
     * ret and type are copied as strings; nothing in this class interprets them.
     */
    private String ret;
    private String type;
    private String phone;
    private String name;
    private String firstname;
    private String lastname;
    private String street;
    /**
     * Stored under the JSON key streetno; businessName and businessCategory likewise use lowercase
     * keys with no separator.
     */
    private String streetNo;
    private String zip;
    private String city;
    private String businessName;
    private String businessCategory;

    public static PhoneLookupResult fromJsonObject(JSONObject jsonObject)
    {

        // Each key is read in its own try, so a missing key leaves only that field null. getString
        // turns a numeric value into its text.
        PhoneLookupResult result = new PhoneLookupResult();
        try
        {
            result.ret = jsonObject.getString("ret");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.type = jsonObject.getString("type");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.phone = jsonObject.getString("phone");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.firstname = jsonObject.getString("firstname");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.lastname = jsonObject.getString("lastname");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.street = jsonObject.getString("street");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.streetNo = jsonObject.getString("streetno");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.zip = jsonObject.getString("zip");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.city = jsonObject.getString("city");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.businessName = jsonObject.getString("businessname");
        } catch (JSONException e1)
        {

        }
        try
        {
            result.businessCategory = jsonObject.getString("businesscategory");
        } catch (JSONException e1)
        {

        }
        return result;
    }

    public static JSONObject toJson(PhoneLookupResult object)
    {
        // Writes all twelve fields. JSONObject.put removes the key for a null value, so fields
        // never set, such as name before setName, are left out. A null object throws
        // NullPointerException at the first read.
        JSONObject json = new JSONObject();
        try
        {
            json.put("ret", object.ret);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("type", object.type);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("phone", object.phone);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("name", object.name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("firstname", object.firstname);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("lastname", object.lastname);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("street", object.street);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("streetno", object.streetNo);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("zip", object.zip);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("city", object.city);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("businessname", object.businessName);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            json.put("businesscategory", object.businessCategory);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The only way name gets a value, since fromJsonObject does not read a name key.
     */
    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setFirstName(String firstName)
    {
        this.firstname = firstName;
    }
}
