/*
 * Holds one ad slot's profile: its id, the name of its SDK provider and a raw config string of
 * key=value pairs separated by ";". It also records request timing and network metrics while an ad
 * loads. fromJson fills the identity and flag fields from a profile JSON object, and toJson writes
 * the same keys back. The per-provider fields (adUnitId, publisherId, apiKey, adSize, strict and
 * the smartad ints) stay at their defaults until parseConfig reads config, so parseConfig must run
 * after config is set and before isValid or those getters are used. Timing setters store
 * millisecond timestamps that the getters turn into display strings, with 0 meaning unset.
 */
package com.calldorado.data;

import android.content.Context;
import android.text.TextUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.ad.AdLoader.LoadedFrom;
import com.calldorado.android.ad.AdStatus;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProfile implements Serializable
{
    /**
     * Tag passed to both DebugLog calls in this class.
     */
    private static final String logTag = "xjX";

    // Smartad payload
    private int siteId = 0;
    /**
     * Smartad-only integers filled by parseConfig from the siteid, pageid, formatid and height
     * keys; they stay 0 when a key is absent.
     */
    private int pageId = 0;
    private int formatId = 0;
    public int height = 0;

    // Config data
    private String adId = null;
    /**
     * Compared case-insensitively in parseConfig to choose which key set is read from config.
     */
    private String provider = null;
    /**
     * Raw "key=value;key=value" string; stays null when the JSON has no config key, and then
     * parseConfig returns at once.
     */
    private String config = null;
    /**
     * Starts false; parseConfig sets it true once the provider's required ids are found, but it
     * does not reset it before parsing.
     */
    private boolean valid = false;
    /**
     * Defaults to "", and parseConfig substitutes a provider default (BANNER or VIDEO) when the
     * config gives no adsize.
     */
    private String adSize = "";

    // Provider settings
    private Boolean strict = false;
    /**
     * Filled only by the smaato branch of parseConfig, from the applicationid key.
     */
    private String publisherId = "";
    private String adUnitId = "";
    /**
     * Fixed at 1; nothing in this class changes it.
     */
    private int clickZone = 1;
    /**
     * Used when the profile JSON has no ad-timeout key; getAdTimeout returns it unless the debug
     * override applies.
     */
    private long adTimeout = 3600000;


    // Module specific
    private boolean didSendRequest = false;
    /**
     * Read through getRequestStatus, which replaces null with the NOT_REQUESTED status string.
     */
    private String requestStatus;
    /**
     * Timestamps where 0 means not yet recorded; the time and duration getters return "-" for 0.
     */
    private long requestStarted = 0;
    private long requestEnded = 0;

    // Flurry specific
    private String apiKey;

    // Flags read from the profile JSON
    private boolean useTestAdunit = false;
    /**
     * fill defaults to true when the JSON omits it, while useTestAdunit defaults to false.
     */
    private boolean fill = true;

    //Network metrics
    private String networkState;
    private String networkStateDetailed;
    private String networkAllDetails;
    private int kbpsOnStart = 0;
    /**
     * Stored for display in toString; getAdTimeout takes the load source as a parameter rather
     * than reading this field.
     */
    private LoadedFrom loadedFrom;

    // Network test flag
    private boolean testNetwork = false;

    /**
     * Leaves every field at its declared default; fromJson starts from this state.
     */
    public AdProfile()
    {

    }

    /**
     * Gives the profile a fixed placeholder id and the given provider, with config left null so
     * parseConfig does nothing.
     */
    public AdProfile(String provider)
    {
        this.adId = "xxx-xxx-xxx-xx-xxx";
        this.provider = provider;
    }

    /**
     * Reads each key in its own try block, so a missing or unconvertible key only leaves that
     * field at its default. For example {"sdk-provider":"dfp","fill":false} yields provider dfp,
     * fill false, a null adId and config, and the default timeout. It does not call parseConfig,
     * so the provider fields and valid stay unset until a caller does.
     */
    protected static AdProfile fromJson(JSONObject jsonObject)
    {
        AdProfile adProfile = new AdProfile();
        try
        {
            adProfile.adId = jsonObject.getString("name");
        } catch (JSONException ignored)
        {
        }
        try
        {
            adProfile.provider = jsonObject.getString("sdk-provider");
        } catch (JSONException ignored)
        {
        }
        try
        {
            adProfile.adTimeout = jsonObject.getInt("ad-timeout");
        } catch (JSONException ignored)
        {
        }
        try
        {
            adProfile.config = jsonObject.getString("config");
        } catch (JSONException ignored)
        {
        }
        try
        {
            adProfile.fill = jsonObject.getBoolean("fill");
        } catch (JSONException ignored)
        {
        }
        try
        {
            adProfile.useTestAdunit = jsonObject
                    .getBoolean("useTestAdunit");
        } catch (JSONException ignored)
        {
        }

        try
        {
            adProfile.testNetwork = jsonObject
                    .getBoolean("network-test");
        } catch (JSONException ignored)
        {
        }

        return adProfile;
    }


    /**
     * Writes the same seven keys fromJson reads, or returns null for a null profile.
     * JSONObject.put with a null value removes the key, so a null adId, provider or config is left
     * out instead of written as null.
     */
    public static JSONObject toJson(Context con, AdProfile adProfile)
    {
        if (adProfile == null)
        {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("name", adProfile.adId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            jsonObject.put("sdk-provider", adProfile.provider);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            jsonObject.put("config", adProfile.config);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // With a null load source the debug override in getAdTimeout never applies, so the
            // stored timeout is written; con may also be null.
            jsonObject.put("ad-timeout", adProfile.getAdTimeout(con, null));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            jsonObject.put("useTestAdunit", adProfile.useTestAdunit);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            jsonObject.put("fill", adProfile.fill);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            jsonObject.put("network-test", adProfile.testNetwork);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public final int getClickZone()
    {
        return clickZone;
    }

    /**
     * Resets adSize, publisherId, adUnitId and strict, checks that every ";"-separated segment
     * splits on "=" into an even number of parts, then runs the branch for the provider. A null
     * config returns before the reset. An unknown provider leaves the fields reset and valid
     * untouched. apiKey and the smartad ints are not reset, so a later parse keeps their earlier
     * values unless it overwrites them.
     */
    public final void parseConfig()
    {
        if (config == null)
        {
            return;
        }
        strict = false;
        adSize = "";
        publisherId = "";
        adUnitId = "";
        // String.split drops trailing empty parts, so "key=" and an empty config each give one
        // part and fail the check. "a=b=c=d" gives four parts and passes, but only a and b are
        // read later. Empty segments left by a trailing ";" are dropped by split and never
        // checked.
        boolean pairsOK = false;
        for (String x : config.split(";"))
        {
            if (x.split("=").length % 2 == 0)
            {
                pairsOK = true;
            } else
            {
                pairsOK = false;
                break;
            }
        }
        if (pairsOK)
        {
            // Smaato needs both adspaceid and applicationid, each passing IdValidator.isValidId,
            // before valid becomes true. Keys match case-insensitively, and a repeated key keeps
            // its last value.
            if ("smaato".equalsIgnoreCase(provider))
            {
                String strictString = null;
                for (String settings : config.split(";"))
                {
                    String[] pair = settings.split("=");
                    if (pair.length > 1)
                    {
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("adspaceid"))
                        {
                            adUnitId = value;
                        } else if (key.equalsIgnoreCase("applicationid"))
                        {
                            publisherId = value;
                        } else if (key.equalsIgnoreCase("strict"))
                        {
                            strictString = value;
                        } else if (key.equalsIgnoreCase("adsize"))
                        {
                            adSize = value;
                        }
                    } else
                    {
                        valid = false;
                        return;
                    }

                }
                if (!adUnitId.isEmpty() && !publisherId.isEmpty() && com.calldorado.util.IdValidator.isValidId(publisherId) && com.calldorado.util.IdValidator.isValidId(adUnitId))
                {
                    valid = true;
                }
                // Any strict value other than "false" in any case, and a missing strict key, make
                // strict true.
                if (strictString != null && strictString.equalsIgnoreCase("false"))
                {
                    strict = false;
                } else
                {
                    strict = true;
                }

                if (adSize.isEmpty())
                {
                    adSize = "BANNER";
                }
            } else if ("dfp".equalsIgnoreCase(provider))
            {
                // Needs only adunitid to become valid, and falls back to VIDEO rather than BANNER
                // when adsize is missing.
                for (String settings : config.split(";"))
                {
                    String[] pair = settings.split("=");
                    if (pair.length > 1)
                    {
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("adunitid"))
                        {
                            adUnitId = value;
                        } else if (key.equalsIgnoreCase("adsize"))
                        {
                            adSize = value;
                        }
                    } else
                    {
                        valid = false;
                        return;
                    }
                }
                if (!adUnitId.isEmpty())
                {
                    valid = true;
                }
                if (adSize.isEmpty())
                {
                    adSize = "VIDEO";
                }
            } else if ("mopub".equalsIgnoreCase(provider))
            {
                // This provider's config is read as a single key=value pair, taken from the
                // first ";" segment, so only the first pair is used.
                String[] pair = config.split(";")[0].split("=");
                // The even-parts check guarantees at least two parts here, so pair[1] exists. With
                // "adsize=X;adunitid=Y" only adsize is read, and valid is not set to true.
                String key = pair[0];
                String value = pair[1];
                if (key.equalsIgnoreCase("adunitid"))
                {
                    adUnitId = value;
                } else if (key.equalsIgnoreCase("adsize"))
                {
                    adSize = value;
                }

                if (!adUnitId.isEmpty())
                {
                    valid = true;
                }
                if (adSize.isEmpty())
                {
                    adSize = "BANNER";
                }
            } else if ("flurry".equalsIgnoreCase(provider))
            {
                // Needs both api_key and adunit_id; unlike the other branches it sets valid to
                // false when either is empty. It never sets adSize, so adSize stays "".
                for (String settings : config.split(";"))
                {
                    String[] pair = settings.split("=");
                    if (pair.length > 1)
                    {
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("api_key"))
                        {
                            apiKey = value;
                        } else if (key.equalsIgnoreCase("adunit_id"))
                        {
                            adUnitId = value;
                        }
                    } else
                    {
                        valid = false;
                        return;
                    }
                }
                if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(adUnitId))
                {
                    valid = true;
                } else
                {
                    valid = false;
                }
            } else if ("facebook".equalsIgnoreCase(provider))
            {
                // Same rules as the dfp branch, except that the adsize fallback is BANNER.
                for (String settings : config.split(";"))
                {
                    String[] pair = settings.split("=");
                    if (pair.length > 1)
                    {
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("adunitid"))
                        {
                            adUnitId = value;
                        } else if (key.equalsIgnoreCase("adsize"))
                        {
                            adSize = value;
                        }
                    } else
                    {
                        valid = false;
                        return;
                    }
                }
                if (!adUnitId.isEmpty())
                {
                    valid = true;
                }
                if (adSize.isEmpty())
                {
                    adSize = "BANNER";
                }
            } else if ("smartad".equalsIgnoreCase(provider))
            {
                // Values go through Integer.parseInt, so a non-numeric value such as siteid=abc
                // throws NumberFormatException out of parseConfig. This branch never sets valid or
                // adSize.
                for (String settings : config.split(";"))
                {
                    String[] pair = settings.split("=");
                    if (pair.length > 1)
                    {
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("siteid"))
                        {
                            siteId = Integer.parseInt(value);
                        } else if (key.equalsIgnoreCase("pageid"))
                        {
                            pageId = Integer.parseInt(value);
                        } else if (key.equalsIgnoreCase("formatid"))
                        {
                            formatId = Integer.parseInt(value);
                        } else if (key.equalsIgnoreCase("height"))
                        {
                            height = Integer.parseInt(value);
                        }
                    } else
                    {
                        valid = false;
                        return;
                    }
                }
            }
        } else
        {
            // Reached when any segment fails the even-parts check; only the resets above have been
            // applied.
            DebugLog.w(logTag, "No valid config to parse for "
                    + provider + " with the ID:" + adId);
        }
    }

    public final String getAdId()
    {
        return adId;
    }

    public final String getProvider()
    {
        return provider;
    }

    public final String getConfig()
    {
        return config;
    }

    public final boolean isValid()
    {
        return valid;
    }

    public final String getAdSize()
    {
        return adSize;
    }

    public final String getPublisherId()
    {
        return publisherId;
    }

    public final String getApiKey()
    {
        return apiKey;
    }

    public final String getAdUnitId()
    {
        return adUnitId;
    }

    public final void setDidSendRequest(boolean didSendRequest)
    {
        this.didSendRequest = didSendRequest;
    }

    /**
     * Stores the NOT_REQUESTED status as a string on first read, so a fresh profile reports that
     * instead of null.
     */
    public final String getRequestStatus()
    {
        if (requestStatus == null)
        {
            requestStatus = String.valueOf(AdStatus.NOT_REQUESTED);
        }
        return requestStatus;
    }

    public final void setRequestStatus(String requestStatus)
    {
        this.requestStatus = requestStatus;
    }

    /**
     * Returns the client config's debug timeout only when a context is given, the debug flag is
     * on, the debug value is non-zero and the load came from TIMER; otherwise returns the
     * profile's own timeout. For example, with debug on and a debug timeout of 5000, a TIMER load
     * gets 5000, while a null source gets the stored value.
     */
    public final long getAdTimeout(Context context, LoadedFrom loadedFrom)
    {
        if (context != null)
        {
            ClientConfig cc = CalldoradoApplication.getInstance(context).getClientConfig();
            if (cc.isDebugAdTimeoutEnabled() && cc.getDebugAdTimeout() != 0 && loadedFrom != null && loadedFrom == LoadedFrom.TIMER)
            {
                DebugLog.d(logTag, "getDebugAdTimeout=" + cc.getDebugAdTimeout());
                return cc.getDebugAdTimeout();
            }
        }

        return adTimeout;
    }

    public final boolean isFill()
    {
        return fill;
    }

    public final void setFill(boolean fill)
    {
        this.fill = fill;
    }

    public final boolean isUseTestAdunit()
    {
        return useTestAdunit;
    }

    public final void setUseTestAdunit(boolean useTestAdunit)
    {
        this.useTestAdunit = useTestAdunit;
    }

    public final void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public final void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public final void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public final void setAdSize(String adSize)
    {
        this.adSize = adSize;
    }

    /**
     * Formats the stored millisecond timestamp as hours, minutes, seconds and milliseconds in the
     * default time zone, or returns "-" when it is 0.
     */
    public final String getRequestStartedTime()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        if (requestStarted == 0)
        {
            return "-";
        }
        return dateFormat.format(requestStarted);
    }

    public final void setRequestStarted(long requestStarted)
    {
        this.requestStarted = requestStarted;
    }

    public final String getRequestEndedTime()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        if (requestEnded == 0)
        {
            return "-";
        }
        return dateFormat.format(requestEnded);
    }

    public final void setRequestEnded(long requestEnded)
    {
        this.requestEnded = requestEnded;
    }

    /**
     * Both timestamps must be non-zero; the result is ended minus started as plain text, so 1500
     * and 1820 give "320".
     */
    public final String getRequestDuration()
    {
        if (requestStarted != 0 && requestEnded != 0)
        {
            long duration = requestEnded - requestStarted;
            return String.valueOf(duration);
        }
        return "-";
    }

    public final void setNetworkState(String networkState)
    {
        this.networkState = networkState;
    }

    public final void setNetworkStateDetailed(String networkStateDetailed)
    {
        this.networkStateDetailed = networkStateDetailed;
    }

    public final String getNetworkAllDetails()
    {
        return networkAllDetails;
    }

    public final void setNetworkAllDetails(String networkAllDetails)
    {
        this.networkAllDetails = networkAllDetails;
    }

    public final int getKbpsOnStart()
    {
        return kbpsOnStart;
    }

    public final void setKbpsOnStart(int kbpsOnStart)
    {
        this.kbpsOnStart = kbpsOnStart;
    }

    public final LoadedFrom getLoadedFrom()
    {
        return loadedFrom;
    }

    public final void setLoadedFrom(LoadedFrom loadedFrom)
    {
        this.loadedFrom = loadedFrom;
    }


    public final boolean isTestNetwork()
    {
        return testNetwork;
    }

    public final void setTestNetwork(boolean testNetwork)
    {
        this.testNetwork = testNetwork;
    }

    @Override
    public String toString()
    {
        // requestStatus is read directly here, so it shows null until getRequestStatus has run.
        return "AdProfileModel{" +
                "siteId=" + siteId +
                ", pageId=" + pageId +
                ", formatId=" + formatId +
                ", height=" + height +
                ", id='" + adId + '\'' +
                ", provider='" + provider + '\'' +
                ", config='" + config + '\'' +
                ", valid=" + valid +
                ", adsize='" + adSize + '\'' +
                ", strict=" + strict +
                ", publisherID='" + publisherId + '\'' +
                ", adunitID='" + adUnitId + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", clickZone=" + clickZone +
                ", adTimeout=" + adTimeout +
                ", didSendRequest=" + didSendRequest +
                ", requestStatus='" + requestStatus + '\'' +
                ", requestStarted=" + requestStarted +
                ", requestEnded=" + requestEnded +
                ", useTestAdunit=" + useTestAdunit +
                ", fill=" + fill +
                ", networkState='" + networkState + '\'' +
                ", networkStateDetailed='" + networkStateDetailed + '\'' +
                ", networkAllDetails='" + networkAllDetails + '\'' +
                ", kbpsOnStart=" + kbpsOnStart +
                ", loadedFrom=" + loadedFrom +
                ", testNetwork=" + testNetwork +
                '}';
    }
}
