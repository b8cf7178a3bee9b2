/*
 * Tournament summary mapped from JSON by Gson, with raw numbers converted to enums when read. It
 * also holds static helpers that map seat letters to numeric ids and back.
 */
package com.caltalor.SpinnerApp.setup_table;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.playerregistration.RegistrationType;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SimpleTournamentInfo
{
    @SerializedName("ID")
    private String id;

    @SerializedName("Name")
    private String name;

    /**
     * The JSON key "gameMode" fills this number; getTabletConfig turns it into an enum.
     */
    @SerializedName("gameMode")
    private int tabletConfig;

    @SerializedName("ForeignOrg")
    private String organization;

    @SerializedName("TourType")
    private int mTourType;

    /**
     * Captures the generic type ArrayList<SimpleTournamentInfo>, so Gson can read a JSON array
     * into a list of these objects.
     */
    public static final Type TYPE_ARRAY = new TypeToken<ArrayList<SimpleTournamentInfo>>()
    {
    }.getType();

    public static final int PlaceNone = 0;
    public static final int PlaceN = 1;
    public static final int PlaceS = 2;
    public static final int PlaceE = 3;
    public static final int PlaceW = 4;

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public TabletConfig getTabletConfig()
    {
        // Linear search by number. An unmatched value such as 7 falls through to UNDEF, and -1
        // matches UNDEF directly.
        for (TabletConfig config: TabletConfig.values())
        {
            if (config.getNum() == tabletConfig)
                return config;
        }
        return TabletConfig.UNDEF;
    }

    @Override
    public String toString ()
    {
        // Returns the name, so string-based list views show it; this is null if the JSON had no
        // "Name".
        return name;
    }

    public RegistrationType getFederation()
    {
        // A missing or empty organization is stored back into the field as "0", so later calls see
        // "0". Text that is not a number makes parseInt throw NumberFormatException.
        if (organization == null || organization.isEmpty())
            organization = "0";
        return RegistrationType.from(Integer.parseInt(organization));
    }

    public static int placeToID(String place)
    {
        // Matching is exact and case-sensitive: "n" gives PlaceNone. A null place throws
        // NullPointerException in the String switch.
        switch (place)
        {
            case "N":
                return PlaceN;
            case "S":
                return PlaceS;
            case "E":
                return PlaceE;
            case "W":
                return PlaceW;
            default:
                return PlaceNone;
        }
    }

    public static String IDToPlace(int place)
    {
        switch (place)
        {
            case PlaceN:
                return "N";
            case PlaceS:
                return "S";
            case PlaceE:
                return "E";
            case PlaceW:
                return "W";
            default:
                // Any id outside 1–4 gives "". A round trip holds for the four seats:
                // placeToID("E") is 3 and IDToPlace(3) is "E".
                return "";
        }
    }

    /**
     * @return Type of tournament
     */
    public TournamentType getTourType()
    {
        // Conversion of the raw number is left to TournamentType's companion from().
        return TournamentType.Companion.from(mTourType);
    }
}
