/*
 * Models a contact lookup result read from JSON: single address and timing fields plus lists of
 * names, phone numbers and URLs. fromJson is the only way values get in, since the class has no
 * setters, and the getters and toString read them back. Every field starts as "", 0 or an empty
 * list, and fromJson never stores null, so the getters never return null.
 */
package com.calldorado.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact Scrape result model
 */
public final class ContactScrapeResult implements Serializable
{

    // Standalone result items
    private String name = "";
    private String street = "";
    private String streetNo = "";
    private String state = "";
    private String zip = "";
    private String city = "";
    private String country = "";
    private String countryCode = "";
    /**
     * Copied from scrap_iterations, datasource_time and scrap_time; 0 when a key is absent.
     */
    private int scrapIterations = 0;
    private int datasourceTime = 0;
    private int scrapTime = 0;
    private String sourceNames = "";

    // Multiple result items
    private ArrayList<String> firstNames = new ArrayList<String>();
    private ArrayList<String> lastNames = new ArrayList<String>();
    private ArrayList<String> fullNames = new ArrayList<String>();
    private ArrayList<String> phoneNumbers = new ArrayList<String>();
    private ArrayList<String> urls = new ArrayList<String>();

    /**
     * Returns the live list, so a caller's changes alter this result.
     */
    public final ArrayList<String> getFullNames()
    {
        return fullNames;
    }

    /**
     * Each phone number is followed by " , " and URLs are appended with no separator, so phones 1
     * and 2 with no URLs print as "phonenumbers=1 , 2 , , urls=". The name lists, source names and
     * timings are not included.
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ContactScraping [name=");
        sb.append(name);
        sb.append(", street=");
        sb.append(street);
        sb.append(", street_no=");
        sb.append(streetNo);
        sb.append(", state=");
        sb.append(state);
        sb.append(", zip=");
        sb.append(zip);
        sb.append(", city=");
        sb.append(city);
        sb.append(", country=");
        sb.append(country);
        sb.append(", country_code=");
        sb.append(countryCode);
        sb.append(", phonenumbers=");
        for (String x : phoneNumbers)
        {
            sb.append(x);
            sb.append(" , ");
        }
        sb.append(", urls=");
        for (String x : urls)
        {
            sb.append(x);
        }
        return sb.toString();
    }

    /*
     * JSON methods
     */

    public static ContactScrapeResult fromJson(JSONObject jsonObject)
    {
        // Each scalar key has its own try, so a missing or wrong-typed key leaves only that field
        // at its default. The name string field is never filled here; the "name" key is instead
        // read as an object holding the firstname, lastname and fullname arrays.
        ContactScrapeResult fr = new ContactScrapeResult();
        try
        {
            fr.street = jsonObject.getString("street");
        } catch (JSONException ignored)
        {

        }
        try
        {
            fr.streetNo = jsonObject.getString("street_no");
        } catch (JSONException ignored)
        {

        }
        try
        {
            fr.city = jsonObject.getString("city");
        } catch (JSONException ignored)
        {

        }
        try
        {
            fr.zip = jsonObject.getString("zip");
        } catch (JSONException ignored)
        {

        }
        try
        {
            fr.state = jsonObject.getString("state");
        } catch (JSONException ignored)
        {
        }
        try
        {
            fr.country = jsonObject.getString("country");
        } catch (JSONException ignored)
        {
        }

        try
        {
            fr.sourceNames = jsonObject.getString("source_names");
        } catch (JSONException ignored)
        {
        }

        try
        {
            fr.scrapTime = jsonObject.getInt("scrap_time");
        } catch (JSONException ignored)
        {
        }
        try
        {
            fr.scrapIterations = jsonObject.getInt("scrap_iterations");
        } catch (JSONException ignored)
        {
        }
        try
        {
            fr.datasourceTime = jsonObject.getInt("datasource_time");
        } catch (JSONException ignored)
        {
        }
        try
        {
            fr.countryCode = jsonObject.getString("country_code");
        } catch (JSONException ignored)
        {
        }

        try
        {
            // All three name arrays share one try. If firstname is missing, no name list is
            // filled. If only lastname is missing, firstNames keeps its entries while lastNames
            // and fullNames stay empty.
            JSONObject nameObject = jsonObject.getJSONObject("name");

            JSONArray srcFirstNames = nameObject.getJSONArray("firstname");
            for (int i = 0; i < srcFirstNames.length(); i++)
            {
                fr.firstNames.add(srcFirstNames.getString(i));
            }
            JSONArray srcLastNames = nameObject.getJSONArray("lastname");
            for (int i = 0; i < srcLastNames.length(); i++)
            {
                fr.lastNames.add(srcLastNames.getString(i));
            }
            JSONArray srcFullNames = nameObject.getJSONArray("fullname");
            for (int i = 0; i < srcFullNames.length(); i++)
            {
                fr.fullNames.add(srcFullNames.getString(i));
            }

        } catch (JSONException ignored)
        {

        }

        try
        {
            // Phone numbers and URLs each have their own try; an error partway through keeps the
            // entries added before it.
            JSONArray phoneNumbers = jsonObject.getJSONArray("phone_numbers");
            for (int i = 0; i < phoneNumbers.length(); i++)
            {
                fr.phoneNumbers.add(phoneNumbers.getString(i));
            }

        } catch (JSONException ignored)
        {

        }
        try
        {
            JSONArray urls = jsonObject.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++)
            {
                fr.urls.add(urls.getString(i));
            }

        } catch (JSONException ignored)
        {

        }
        return fr;
    }

    public final String getStreet()
    {
        return street;
    }

    public final String getStreetNo()
    {
        return streetNo;
    }

    public final String getState()
    {
        return state;
    }

    public final String getZip()
    {
        return zip;
    }

    public final String getCity()
    {
        return city;
    }

    public final String getCountry()
    {
        return country;
    }

    /**
     * Live list, as with getFullNames.
     */
    public final ArrayList<String> getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public final int getScrapIterations()
    {
        return scrapIterations;
    }

    public final int getDatasourceTime()
    {
        return datasourceTime;
    }

    public final int getScrapTime()
    {
        return scrapTime;
    }

    public final String getSourceNames()
    {
        return sourceNames;
    }
}
