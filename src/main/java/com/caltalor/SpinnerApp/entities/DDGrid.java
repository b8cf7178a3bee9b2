/*
 * Stores one board's grid of results as a Sugar ORM record, with every value kept as a string. It
 * converts the record to and from a JSONObject using the same key names in both directions.
 * FromJSON is the only method that fills the fields, since there are no setters, and the getters
 * only expose them. Each JSON key matches its field name exactly, including "FormattetParBid", so
 * renaming a field or a key on only one side breaks the round trip.
 */
package com.caltalor.SpinnerApp.entities;

import com.orm.SugarRecord;
import com.caltalor.logging.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DDGrid extends SugarRecord implements Serializable {
    /**
     * ID is a plain string read from the JSON "ID" key. It is a different field from the record id
     * that Sugar ORM manages for persistence.
     */
    private String ID, SectionNum, SessionID, BoardNum, BestResult, BestTricks, ParBid;
    private String FormattetParBid;
    /**
     * These blocks hold one string for each combination of North, East, South and West with Clubs,
     * Diamonds, Hearts, Spades and Notrump, plus one HCP string per seat. Each is read from the
     * JSON key of the same name.
     */
    private String North_Clubs, East_Clubs, South_Clubs, West_Clubs;
    private String North_Diamonds, East_Diamonds, South_Diamonds, West_Diamonds;
    private String North_Hearts, East_Hearts, South_Hearts, West_Hearts;
    private String North_Spades, East_Spades, South_Spades, West_Spades;
    private String North_Notrump, East_Notrump, South_Notrump, West_Notrump;
    private String North_HCP, East_HCP, South_HCP, West_HCP;
    private String BestDeclarer, BestSuit;

    /**
     * Sugar ORM needs this empty constructor to build records, and callers create an empty grid
     * this way before calling FromJSON.
     */
    public DDGrid() {
    }

    /**
     * Returns false for null input without touching any field. Every key is required: getString
     * throws when a key is missing, and the catch then logs and returns false. In that case the
     * fields read before the missing key are already overwritten, while the later ones keep their
     * previous values. Numeric JSON values are accepted because Android's getString coerces them
     * to strings.
     */
    public boolean FromJSON(JSONObject rb) {
        if (rb == null)
            return false;

        try {
            ID = rb.getString("ID");
            SectionNum = rb.getString("SectionNum");
            SessionID = rb.getString("SessionID");
            BoardNum = rb.getString("BoardNum");
            BestResult = rb.getString("BestResult");
            BestTricks = rb.getString("BestTricks");
            ParBid = rb.getString("ParBid");
            FormattetParBid = rb.getString("FormattetParBid");

            North_Clubs = rb.getString("North_Clubs");
            East_Clubs = rb.getString("East_Clubs");
            South_Clubs = rb.getString("South_Clubs");
            West_Clubs = rb.getString("West_Clubs");

            North_Diamonds = rb.getString("North_Diamonds");
            East_Diamonds = rb.getString("East_Diamonds");
            South_Diamonds = rb.getString("South_Diamonds");
            West_Diamonds = rb.getString("West_Diamonds");

            North_Hearts = rb.getString("North_Hearts");
            East_Hearts = rb.getString("East_Hearts");
            South_Hearts = rb.getString("South_Hearts");
            West_Hearts = rb.getString("West_Hearts");

            North_Spades = rb.getString("North_Spades");
            East_Spades = rb.getString("East_Spades");
            South_Spades = rb.getString("South_Spades");
            West_Spades = rb.getString("West_Spades");

            North_Notrump = rb.getString("North_Notrump");
            East_Notrump = rb.getString("East_Notrump");
            South_Notrump = rb.getString("South_Notrump");
            West_Notrump = rb.getString("West_Notrump");

            North_HCP = rb.getString("North_HCP");
            East_HCP = rb.getString("East_HCP");
            South_HCP = rb.getString("South_HCP");
            West_HCP = rb.getString("West_HCP");


            // These two are read last, so they are the most likely to keep stale values when an
            // earlier key is missing.
            BestDeclarer = rb.getString("BestDeclarer");
            BestSuit = rb.getString("BestSuit");

        } catch (Exception e) {
            // The catch is for Exception rather than JSONException, so any failure while reading
            // ends as a logged false.
            Logger.crit("Exception: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Emits the same keys that FromJSON reads. org.json drops a key whose value is null, so a grid
     * never filled produces an object without those keys. A JSONException is logged and the
     * partial object is returned.
     */
    public JSONObject ToJSON() {
        JSONObject ib = new JSONObject();
        try {
            ib.put("ID", ID);
            ib.put("SectionNum", SectionNum);
            ib.put("SessionID", SessionID);
            ib.put("BoardNum", BoardNum);
            ib.put("BestResult", BestResult);
            ib.put("BestTricks", BestTricks);
            ib.put("ParBid", ParBid);
            ib.put("FormattetParBid", FormattetParBid);


            ib.put("North_Clubs", North_Clubs);
            ib.put("East_Clubs", East_Clubs);
            ib.put("South_Clubs", South_Clubs);
            ib.put("West_Clubs", West_Clubs);

            ib.put("North_Diamonds", North_Diamonds);
            ib.put("East_Diamonds", East_Diamonds);
            ib.put("South_Diamonds", South_Diamonds);
            ib.put("West_Diamonds", West_Diamonds);

            ib.put("North_Hearts", North_Hearts);
            ib.put("East_Hearts", East_Hearts);
            ib.put("South_Hearts", South_Hearts);
            ib.put("West_Hearts", West_Hearts);

            ib.put("North_Spades", North_Spades);
            ib.put("East_Spades", East_Spades);
            ib.put("South_Spades", South_Spades);
            ib.put("West_Spades", West_Spades);

            ib.put("North_Notrump", North_Notrump);
            ib.put("East_Notrump", East_Notrump);
            ib.put("South_Notrump", South_Notrump);
            ib.put("West_Notrump", West_Notrump);

            ib.put("North_HCP", North_HCP);
            ib.put("East_HCP", East_HCP);
            ib.put("South_HCP", South_HCP);
            ib.put("West_HCP", West_HCP);
            ib.put("BestDeclarer", BestDeclarer);
            ib.put("BestSuit", BestSuit);

        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        return ib;
    }

    /**
     * The getters return the stored strings unchanged. They are null until FromJSON has run fully
     * or partly.
     */
    public String getID() {
        return ID;
    }

    public String getSectionNum() {
        return SectionNum;
    }

    public String getSessionID() {
        return SessionID;
    }

    public String getBoardNum() {
        return BoardNum;
    }

    public String getBestResult() {
        return BestResult;
    }

    public String getBestTricks() {
        return BestTricks;
    }

    public String getParBid() {
        return ParBid;
    }

    public String getFormattetParBid() {
        return FormattetParBid;
    }

    public String getNorth_Clubs() {
        return North_Clubs;
    }

    public String getEast_Clubs() {
        return East_Clubs;
    }

    public String getSouth_Clubs() {
        return South_Clubs;
    }

    public String getWest_Clubs() {
        return West_Clubs;
    }

    public String getNorth_Diamonds() {
        return North_Diamonds;
    }

    public String getEast_Diamonds() {
        return East_Diamonds;
    }

    public String getSouth_Diamonds() {
        return South_Diamonds;
    }

    public String getWest_Diamonds() {
        return West_Diamonds;
    }

    public String getNorth_Hearts() {
        return North_Hearts;
    }

    public String getEast_Hearts() {
        return East_Hearts;
    }

    public String getSouth_Hearts() {
        return South_Hearts;
    }

    public String getWest_Hearts() {
        return West_Hearts;
    }

    public String getNorth_Spades() {
        return North_Spades;
    }

    public String getEast_Spades() {
        return East_Spades;
    }

    public String getSouth_Spades() {
        return South_Spades;
    }

    public String getWest_Spades() {
        return West_Spades;
    }

    public String getNorth_Notrump() {
        return North_Notrump;
    }

    public String getEast_Notrump() {
        return East_Notrump;
    }

    public String getSouth_Notrump() {
        return South_Notrump;
    }

    public String getWest_Notrump() {
        return West_Notrump;
    }

    public String getNorth_HCP() {
        return North_HCP;
    }

    public String getEast_HCP() {
        return East_HCP;
    }

    public String getSouth_HCP() {
        return South_HCP;
    }

    public String getWest_HCP() {
        return West_HCP;
    }

    public String getBestDeclarer() {
        return BestDeclarer;
    }

    public String getBestSuit() {
        return BestSuit;
    }
}
