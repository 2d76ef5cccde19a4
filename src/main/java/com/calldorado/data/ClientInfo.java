/*
 * Carries a client's id, state id, active flag and screen Setting, and turns them into a JSON
 * object with the keys clid, cstid, active and screen. Setters fill the fields and toJson reads
 * them directly.
 */
package com.calldorado.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientInfo implements Serializable
{

    Setting screen;

    int cstid = 0;
    boolean active = true;
    String clid = "";

    public final void setScreen(Setting screen)
    {
        this.screen = screen;
    }

    public final void activate()
    {
        this.active = true;
    }

    public final void setClientId(String clid)
    {
        this.clid = clid;
    }

    public final void setClientStateId(int cstid)
    {
        this.cstid = cstid;
    }

    /**
     * Delegates the screen field to Setting.toJson. Each put has its own try, so a failure skips
     * only that key. A null clientInfo throws NullPointerException at the first field read.
     */
    public static JSONObject toJson(ClientInfo clientInfo)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("clid", clientInfo.clid);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            jsonObject.put("cstid", clientInfo.cstid);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            jsonObject.put("active", clientInfo.active);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            jsonObject.put("screen", Setting.toJson(clientInfo.screen));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
