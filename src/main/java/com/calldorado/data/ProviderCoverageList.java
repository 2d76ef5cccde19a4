/*
 * Builds a list of coverage entries from the coverage JSON string in the client configuration, one
 * entry per array element that is an object. For each entry it reads provider, coverage and
 * duration, each on its own.
 */
package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderCoverageList extends ArrayList<CoverageEntry>
{
	private static final String TAG = "GUS";
	
	public static ProviderCoverageList fromConfig(Context context)
	{
		ProviderCoverageList covList = new ProviderCoverageList();
		
		// If the application instance, its config or the coverage string is null, the result is an
		// empty list.
		if(CalldoradoApplication.getInstance(context) != null
				&& CalldoradoApplication.getInstance(context).getClientConfig() != null
				&& CalldoradoApplication.getInstance(context).getClientConfig().getCoverageJson() != null)
		{
			JSONArray jsonArray = null;
			try
			{
				// A string that does not parse as a JSON array is logged, and the list stays
				// empty.
				jsonArray =
						new JSONArray(CalldoradoApplication.getInstance(context).getClientConfig().getCoverageJson());
				DebugLog.log(TAG, "jsonArray");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			if(jsonArray != null)
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					// If an element is not an object, it is skipped.
					JSONObject json = null;
					try
					{
						json = jsonArray.getJSONObject(i);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						continue;
					}
					CoverageEntry entry = new CoverageEntry();
					// A missing or mistyped field is logged and keeps the entry's default, and the
					// entry is still added. Example: {"provider":"x"} adds an entry with only its
					// provider set.
					try
					{
						entry.setProvider(json.getString("provider"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					try
					{
						entry.setCoverage(json.getDouble("coverage"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					try
					{
						entry.setDuration(json.getInt("duration"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					covList.add(entry);
				}
			}
		}
		
		return covList;
	}
	

}
