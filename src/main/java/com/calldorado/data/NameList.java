/*
 * Wraps a list of NameItem objects and converts it to and from a JSON object whose "namelist" key
 * holds an array of items, with NameItem.fromJson and NameItem.toJson handling each element.
 */
package com.calldorado.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an arraylist of NameItems
 */
public final class NameList implements Serializable
{
    private static final long serialVersionUID = 2374141780621076330L;
    private ArrayList<NameItem> nameList = new ArrayList<NameItem>();

    public final ArrayList<NameItem> getNameList()
    {
        return nameList;
    }

    /**
     * One try covers the whole loop, so if element i is not an object, the items before i are kept
     * and the rest are dropped. A missing namelist key gives an empty list.
     */
    public static NameList fromJson(JSONObject jsonObject)
    {
        NameList nameList2 = new NameList();
        try
        {
            JSONArray jsonArray = jsonObject.getJSONArray("namelist");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                NameItem nameItem = NameItem.fromJson(jsonArray
                        .getJSONObject(i));
                nameList2.nameList.add(nameItem);
            }
        } catch (JSONException e)
        {

        }
        return nameList2;
    }

    /**
     * Returns null for a null list; an empty list still yields {"namelist":[]}.
     */
    public static JSONObject toJson(NameList nameList)
    {
        if(nameList == null)
        {
        	return null;
        }
        JSONObject root = new JSONObject();
        JSONArray nameListJson = new JSONArray();
        for (NameItem x : nameList.nameList)
        {
            nameListJson.put(NameItem.toJson(x));
        }

        try
        {
            root.put("namelist", nameListJson);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return root;
    }
}
