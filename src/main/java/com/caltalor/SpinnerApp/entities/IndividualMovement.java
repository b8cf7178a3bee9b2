/*
 * Parses a movement record that gives, for each of the four seats, a table, a new-table flag, a
 * new seat, a new-position flag and a team. fromJson first lets Gson fill the annotated plain
 * fields from their JSON keys. It then fills the four Team objects separately from the TeamN,
 * TeamE, TeamS and TeamW sub-objects through Team.FromJSON. updateTeams later refreshes the
 * players of whichever of those teams a seat-change object lists by team number.
 */
package com.caltalor.SpinnerApp.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

class IndividualMovement {

    static final String N_TABLE = "N_Table";
    static final String E_TABLE = "E_Table";
    static final String S_TABLE = "S_Table";
    static final String W_TABLE = "W_Table";

    static final String N_NEW_TABLE = "N_NewTable";
    static final String E_NEW_TABLE = "E_NewTable";
    static final String S_NEW_TABLE = "S_NewTable";
    static final String W_NEW_TABLE = "W_NewTable";

    static final String N_NEW_SEAT = "N_NewSeat";
    static final String E_NEW_SEAT = "E_NewSeat";
    static final String S_NEW_SEAT = "S_NewSeat";
    static final String W_NEW_SEAT = "W_NewSeat";

    static final String N_NEW_POS = "N_NewPos";
    static final String E_NEW_POS = "E_NewPos";
    static final String S_NEW_POS = "S_NewPos";
    static final String W_NEW_POS = "W_NewPos";

    static final String TEAM_N = "TeamN";
    static final String TEAM_E = "TeamE";
    static final String TEAM_S = "TeamS";
    static final String TEAM_W = "TeamW";

    @SerializedName(N_TABLE)
    String nTable;
    @SerializedName(E_TABLE)
    String eTable;
    @SerializedName(S_TABLE)
    String sTable;
    @SerializedName(W_TABLE)
    String wTable;

    @SerializedName(N_NEW_TABLE)
    boolean nNewTable;
    @SerializedName(S_NEW_TABLE)
    boolean sNewTable;
    @SerializedName(E_NEW_TABLE)
    boolean eNewTable;
    @SerializedName(W_NEW_TABLE)
    boolean wNewTable;

    @SerializedName(N_NEW_SEAT)
    String nSeat;
    @SerializedName(S_NEW_SEAT)
    String sSeat;
    @SerializedName(E_NEW_SEAT)
    String eSeat;
    @SerializedName(W_NEW_SEAT)
    String wSeat;

    @SerializedName(N_NEW_POS)
    boolean nNewPos;
    @SerializedName(S_NEW_POS)
    boolean sNewPos;
    @SerializedName(E_NEW_POS)
    boolean eNewPos;
    @SerializedName(W_NEW_POS)
    boolean wNewPos;

    Team nTeam = new Team();
    Team sTeam = new Team();
    Team eTeam = new Team();
    Team wTeam = new Team();

    IndividualMovement() {
    }

    /**
     * Teams are read in the order N, S, E, W. getJSONObject throws on the first key that is
     * missing or not an object, so the teams after it keep their empty defaults. The stack trace
     * is printed, and the movement is still returned.
     */
    static IndividualMovement fromJson(JSONObject obj){
        Gson gson = new Gson();
        IndividualMovement movement  = gson.fromJson(obj.toString(), IndividualMovement.class);
        try {
            movement.nTeam.FromJSON(obj.getJSONObject(TEAM_N));
            movement.sTeam.FromJSON(obj.getJSONObject(TEAM_S));
            movement.eTeam.FromJSON(obj.getJSONObject(TEAM_E));
            movement.wTeam.FromJSON(obj.getJSONObject(TEAM_W));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return movement;
    }

    /**
     * seatNew is keyed by team number written as a string, and each seat's team is updated only
     * when its number appears as a key. For example, if nTeam's number is 5 and seatNew has key
     * "5", nTeam receives updateOnlyPlayers with that sub-object, and seats without a matching key
     * are left alone. Two seats with the same team number both take the same sub-object. A null
     * seatNew changes nothing.
     */
    public void updateTeams(JSONObject seatNew) {
        if(seatNew != null) {
            if(seatNew.has(String.valueOf(nTeam.GetTeamNumber()))) {
                nTeam.updateOnlyPlayers(seatNew.optJSONObject(String.valueOf(nTeam.GetTeamNumber())));
            }
            if(seatNew.has(String.valueOf(sTeam.GetTeamNumber()))) {
                sTeam.updateOnlyPlayers(seatNew.optJSONObject(String.valueOf(sTeam.GetTeamNumber())));
            }
            if(seatNew.has(String.valueOf(eTeam.GetTeamNumber()))) {
                eTeam.updateOnlyPlayers(seatNew.optJSONObject(String.valueOf(eTeam.GetTeamNumber())));
            }
            if(seatNew.has(String.valueOf(wTeam.GetTeamNumber()))) {
                wTeam.updateOnlyPlayers(seatNew.optJSONObject(String.valueOf(wTeam.GetTeamNumber())));
            }
        }
    }
}
