/*
 * A settings list that offers game servers by name and stores the chosen server's URL. Each
 * constructor fills the choices from the asset-loaded server list. The summary shows the name that
 * belongs to the stored or newly given URL.
 */
package com.caltalor.SpinnerApp.settings;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerListPreference extends ListPreference
{
    public ServerListPreference(Context context)
    {
        super(context);
        init();
    }

    public ServerListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ServerListPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ServerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The insertion order is kept, so the keys (URLs) and values (names) turned into arrays below
     * line up index by index. The field initializer runs after super() returns and before init(),
     * so the map already exists when init() fills it.
     */
    private Map<String, String> entryValues = new LinkedHashMap<>();

    private void init()
    {
        //noinspection ConstantConditions
        for (GameServerInfo server: GameServerInfoHolder.get(getContext()).getServers())
        {
            // If two servers share a URL, the later name overwrites the earlier one and the entry
            // keeps its first position.
            entryValues.put(server.getUrl(), server.getName());
        }
        String[] arrayValues = new String[entryValues.keySet().size()];
        entryValues.keySet().toArray(arrayValues);
        setEntryValues(arrayValues);

        arrayValues = new String[entryValues.values().size()];
        entryValues.values().toArray(arrayValues);
        setEntries(arrayValues);
    }

    @Override
    protected void onAttachedToActivity()
    {
        super.onAttachedToActivity();
        // If the stored URL is not among the servers, get() returns null and the summary is set to
        // null.
        setSummary(entryValues.get(getValue()));
    }

    public void updateSummary(Object newValue)
    {
        // The name is looked up from the value passed in, not from the stored one; a value that is
        // not a known URL gives a null summary.
        setSummary(entryValues.get(newValue));
    }
}
