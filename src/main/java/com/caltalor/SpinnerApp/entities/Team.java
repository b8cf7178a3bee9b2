/*
 * Holds a team with a number, a title, players keyed by member number, and the member numbers
 * assigned to the NE/SW seats and to the N/E/S/W seats. toJson and FromJSON form a round trip in
 * which numbers are written as strings. updateOnlyPlayers rebuilds the player map for both
 * FromJSON and Movement.updateTeams. Seat lookups fall back to a fresh blank Player when the
 * assigned member is absent, so they never return null.
 */
package com.caltalor.SpinnerApp.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.caltalor.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team {

   @SerializedName("TeamNum") private int TeamNum        = 0         ;
   @SerializedName("Title") private String Title      = ""        ;
   /**
    * Keyed by each player's member number; if two players share a number, only the later one is
    * kept.
    */
   @SerializedName("Players") private HashMap<Integer, Player> mPlayers = new HashMap<>();
   /**
    * Member numbers of the players seated NE and SW, used as keys into mPlayers.
    */
   @SerializedName("PNE") private int PlayerNumNE   = 0         ;
   @SerializedName("PSW") private int PlayerNumSW   = 0         ;

   /**
    * Member numbers for the four individual seats.
    */
   @SerializedName("P_N") private int playerN   = 0         ;
   @SerializedName("P_E") private int playerE   = 0         ;
   @SerializedName("P_S") private int playerS   = 0         ;
   @SerializedName("P_W") private int playerW   = 0         ;

   /**
    * Writes only the title and the two seated players, not the team number or the full player
    * list.
    */
   public JSONObject ToJSON_CurrentPlayers( JSONObject jo )
   {
      try {
         jo.put( "Title", Title );
         jo.put( "PlayerNE", GetPlayerNE().ToJSON( new JSONObject() ) );
         jo.put( "PlayerSW", GetPlayerSW().ToJSON( new JSONObject() ) );
      } catch (JSONException e) {
         Logger.crit( "JSONException: " + e.toString() );
      }

      return jo;
   }

   /**
    * Gson reads the fields by their SerializedName keys; a null argument returns null.
    */
   public static Team fromJson( JSONObject teamNS ) {
      if(teamNS != null){
         return new Gson().fromJson(teamNS.toString(), Team.class);
      }
      return null;
   }

   /**
    * Writes the first player in HashMap iteration order, which is undefined, so the result is
    * fixed only for a one-player team; an empty team gets just the title.
    */
   public JSONObject individualPlayerToJson( JSONObject jo ) {
      try {
         jo.put( "Title", Title );
         if(!mPlayers.values().isEmpty()){
            jo.put( "Player", mPlayers.values().iterator().next().ToJSON( new JSONObject() ) );
         }

      }
      catch ( JSONException e ) {
         Logger.crit( "JSONException: " + e.toString() );
      }
      return jo;
   }



   public HashMap<Integer, Player> getPlayers() { return mPlayers; }

   /**
    * A null argument returns false and leaves the map untouched; any other argument clears the map
    * first, so a missing "Players" array leaves it empty. If a player fails to parse, it returns
    * false, keeping only the players read before it.
    */
   public boolean updateOnlyPlayers( JSONObject jo )
   {
      if ( jo == null ) return false;
      mPlayers.clear();

      JSONArray mPlayersJO = jo.optJSONArray( "Players" );
      if ( mPlayersJO != null )
      {
         for ( int PlayerNum = 0; PlayerNum < mPlayersJO.length(); PlayerNum++ )
         {
            Player tmpPlr = new Player();
            if ( !tmpPlr.FromJSON( mPlayersJO.optJSONObject( PlayerNum ) ) ) return false;
            mPlayers.put( tmpPlr.GetMemberNumber(), tmpPlr );
         }
      }
      return true;
   }

   public boolean FromJSON( JSONObject jo )
   {
      if ( jo == null ) return false;
      try {
         // Missing keys become 0; optString also turns numeric JSON values into text, so both the
         // string form from toJson and plain numbers parse.
         String team = jo.optString( "TeamNum" );
         if ( team.isEmpty() ) TeamNum = 0;
         else TeamNum = Integer.parseInt( team );
         Title = jo.getString( "Title" );
         String pne = jo.optString( "PNE" );
         if ( pne.isEmpty() ) PlayerNumNE = 0;
         else PlayerNumNE = Integer.parseInt( pne );
         String psw = jo.optString( "PSW" );
         if ( psw.isEmpty() ) PlayerNumSW = 0;
         else PlayerNumSW = Integer.parseInt( psw );

         String playN = jo.optString( "P_N" );
         if ( playN.isEmpty() ) playerN = 0;
         else playerN = Integer.parseInt( playN );
         String playE = jo.optString( "P_E" );
         if ( playE.isEmpty() ) playerE = 0;
         else playerE = Integer.parseInt( playE );
         String playS = jo.optString( "P_S" );
         if ( playS.isEmpty() ) playerS = 0;
         else playerS = Integer.parseInt( playS );
         String playW = jo.optString( "P_W" );
         if ( playW.isEmpty() ) playerW = 0;
         else playerW = Integer.parseInt( playW );

         updateOnlyPlayers( jo );
         return true;
      } catch (Exception e) {
         Logger.crit( "Exception: " + e.toString() );
         return false;
      }
   }


   public int GetTeamMemberCount() { return mPlayers.size(); }
   public String GetTeamTitle() { return Title; }
   public int GetTeamNumber() { return TeamNum; }
   public int GetPlayerNumNE() { return PlayerNumNE; }
   public int GetPlayerNumSW() { return PlayerNumSW; }

   public int playerNumN() { return playerN; }
   public int playerNumE() { return playerE; }
   public int playerNumS() { return playerS; }
   public int playerNumW() { return playerW; }

   public Player GetPlayerNE() {
      Player p = mPlayers.get( PlayerNumNE );
      if( p == null ) return new Player();
      return p;
   }
   public Player GetPlayerSW() {
      Player p = mPlayers.get( PlayerNumSW );
      if( p == null ) return new Player();
      return p;
   }

   /**
    * Looks up member number 1 and returns a blank Player if it is absent.
    */
   public Player getPlayer() {
      Player p = mPlayers.get( 1 );
      if( p == null ) return new Player();
      return p;
   }

   /**
    * Example: a player named "A" at table "2" in seat "N" gives "A - T2 - N", while a free player
    * gives just the name. The list follows HashMap iteration order.
    */
   public ArrayList<String> GetPlayerNames() {
      ArrayList<String> tmp = new ArrayList<>();
      for ( Map.Entry<Integer, Player> member : mPlayers.entrySet() ) {
         String currentPlayerString = member.getValue().GetName();
         if(!member.getValue().isFree()){
            currentPlayerString += " - T" + member.getValue().getPlayingAtTableNumber() + " - " + member.getValue().getPlaySeat();
         }
         tmp.add(currentPlayerString);
      }
      return tmp;
   }

   public ArrayList<Integer> GetMemberNumbers() {
      ArrayList<Integer> tmp = new ArrayList<Integer>();
      for ( Map.Entry<Integer, Player> member : mPlayers.entrySet() ) {
         tmp.add( (int) member.getKey() );
      }
      return tmp;
   }

   /**
    * Writes numbers as strings to match the parsing in FromJSON; a JSONException is printed rather
    * than logged, and the object comes back partly filled.
    */
   public JSONObject toJson() {
      JSONObject jo = new JSONObject();
      try {
         jo.put( "TeamNum",                  String.valueOf(TeamNum)  );
         jo.put( "Title"  ,                  Title       );
         jo.put( "PNE"  ,                    String.valueOf(PlayerNumNE) );
         jo.put( "PSW"  ,                    String.valueOf(PlayerNumSW) );

         jo.put( "P_N"  ,                    String.valueOf(playerN) );
         jo.put( "P_E"  ,                    String.valueOf(playerE) );
         jo.put( "P_S"  ,                    String.valueOf(playerS) );
         jo.put( "P_W"  ,                    String.valueOf(playerW) );

         jo.put( "Players", getPlayersInJson());
      }
      catch ( JSONException e ) {
         e.printStackTrace();
      }
      return jo;
   }

   /**
    * Writes one object per player through Player.toJson, and FromJSON reads them back through
    * updateOnlyPlayers.
    */
   public JSONArray getPlayersInJson() throws JSONException {
      JSONArray jsonArray = new JSONArray();
      for( int key :  mPlayers.keySet() ){
         jsonArray.put( mPlayers.get( key ).toJson());
      }
      return jsonArray;
   }
}
