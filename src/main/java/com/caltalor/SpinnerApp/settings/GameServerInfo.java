package com.caltalor.SpinnerApp.settings;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of assets/json/servers.json, read by GameServerInfoHolder.
 */
public class GameServerInfo
{
    /**
     * Address without the scheme, e.g. "host/app": GameServerInfoHolder strips http(s):// from
     * the address it looks up, and the server list stores this value as the chosen address.
     */
    @SerializedName("url")
    private String mUrl;

    /**
     * Shown in the server list; also names the server's cache folders.
     */
    @SerializedName("name")
    private String mName;

    /**
     * Shown beside the club on the main screen.
     */
    @SerializedName("shortName")
    private String mShortName;

    /**
     * Page that shows whether the server is up, given on the settings screen.
     */
    @SerializedName("statusUrl")
    private String mStatusUrl;

    public String getUrl()
    {
        return mUrl;
    }

    public String getName()
    {
        return mName;
    }

    public String getShortName()
    {
        return mShortName;
    }

    public String getStatusUrl()
    {
        return mStatusUrl;
    }
}
