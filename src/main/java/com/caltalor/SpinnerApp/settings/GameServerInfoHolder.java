package com.caltalor.SpinnerApp.settings;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Holder class for serialized game server list
 */
public class GameServerInfoHolder
{
    /**
     * Serialized game server list.
     */
    @SerializedName("servers")
    private List<GameServerInfo> servers;

    /**
     * Getter for all servers
     *
     * @return all servers
     */
    public List<GameServerInfo> getServers()
    {
        return servers;
    }

    /**
     * Gets server by its url
     *
     * @param serverUrl server url
     * @return server information
     */
    @Nullable
    public GameServerInfo getByServerUrl(String serverUrl)
    {
        String compareUrl = serverUrl.replace("https://", "")
                .replace("http://", "");
        for (GameServerInfo server : servers)
        {
            if (server.getUrl().equals(compareUrl))
                return server;
        }
        return null;
    }

    /**
     * Single instance of this class
     */
    private static GameServerInfoHolder instance;

    private GameServerInfoHolder()
    {
    }

    /**
     * Returns the game server info holder (list). The returned instance is loaded from assets.
     * <p>
     * Once loaded, the SAME object with the same (unchanged data) will be returned from all further
     * calls to {@link #get(Context)} within the same app instance.
     *
     * @param context app or activity context
     * @return game server info holder, loaded from assets
     */
    public static GameServerInfoHolder get(Context context)
    {
        // Created and loaded on first use and never reset, so later calls see the same list even
        // if loading failed.
        if (instance == null)
        {
            instance = new GameServerInfoHolder();
            instance.loadFromAssets(context);
        }
        return instance;
    }

    /**
     * Loads the static game server info list from assets
     *
     * @param context activity context, necessary for app-assets
     */
    private void loadFromAssets(Context context)
    {
        StringBuilder chBuilder = new StringBuilder();
        try
        {
            // Each byte is appended as one char; the file is decoded byte by byte with no charset.
            InputStream is = context.getAssets().open("json/servers.json");
            try
            {
                int ch;
                while ((ch = is.read()) != -1)
                {
                    chBuilder.append((char) ch);
                }
            }
            finally
            {
                is.close();
            }
            // Gson fills a second, throwaway instance; only its list is copied into this one.
            GameServerInfoHolder serverInfoHolder = new Gson().fromJson(chBuilder.toString(), this.getClass());
            this.servers = serverInfoHolder.getServers();
        }
        catch (IOException e)
        {
            // On a read failure the error is only printed and servers stays null.
            e.printStackTrace();
        }
    }
}
