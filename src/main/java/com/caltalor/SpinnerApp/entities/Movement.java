/*
 * Holds where players go in the next round, in two forms: two pair teams, each with a target table
 * and flags, and a movement per seat for individual play. ToJSON builds a display object and can
 * add instruction text chosen by tournament type. toJson and FromJSON form the round trip that
 * takeCopy uses. updateTeams refreshes player lists in place from a JSON map keyed by team number.
 * Any method that reads individualMove needs it set first, and FromJSON sets it.
 */
package com.caltalor.SpinnerApp.entities;

import com.google.gson.annotations.SerializedName;
import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Movement {

   public static final String INDIVIDUAL_MOVEMENT = "IndividualMovement";

   /**
    * Gson maps this field from the "IndividualMovement" key, while FromJSON fills it through
    * IndividualMovement.fromJson instead.
    */
   @SerializedName(INDIVIDUAL_MOVEMENT)
   private IndividualMovement individualMove;

   /**
    * Pair-mode state: the two teams, the target table for each line, and whether each line changes
    * table (NewTable) or direction (NewPos); the defaults mean staying at the same table and
    * direction.
    */
   private Team TeamNS         = new Team(   );
   private Team TeamEW         = new Team(   );
   private String NS_Table     = ""         ;
   private String EW_Table     = ""         ;
   private boolean NS_NewPos   = false      ;
   private boolean EW_NewPos   = false      ;
   private boolean NS_NewTable = false      ;
   private boolean EW_NewTable = false      ;

   /**
    * Builds a display object: isIndividual is true only when tournamentType equals the INDIVIDUAL
    * value, each team is written with only its title and current NE/SW players, and the per-seat
    * fields are copied from individualMove. If individualMove or a seat team is null, the
    * NullPointerException is caught and logged, and jo comes back holding only the keys put before
    * it.
    */
   public JSONObject ToJSON( int tournamentType, JSONObject jo, boolean createString )
   {
      try {
         jo.put( "isIndividual", (tournamentType == TournamentType.INDIVIDUAL.getValue()) );
         jo.put( "TeamNS", TeamNS.ToJSON_CurrentPlayers( new JSONObject() ) );
         jo.put( "TeamEW", TeamEW.ToJSON_CurrentPlayers( new JSONObject() ) );
         jo.put( "NS_Table", NS_Table );
         jo.put( "EW_Table", EW_Table );
         jo.put( "NS_NewPos", NS_NewPos );
         jo.put( "EW_NewPos", EW_NewPos );
         jo.put( "NS_NewTable", NS_NewTable );
         jo.put( "EW_NewTable", EW_NewTable );

         jo.put( "W_Table", individualMove.wTable );
         jo.put( "E_Table", individualMove.eTable );
         jo.put( "S_Table", individualMove.sTable );
         jo.put( "N_Table", individualMove.nTable );

         jo.put( "W_NewTable", individualMove.wNewTable );
         jo.put( "E_NewTable", individualMove.eNewTable );
         jo.put( "S_NewTable", individualMove.sNewTable );
         jo.put( "N_NewTable", individualMove.nNewTable );

         jo.put( "W_NewPos", individualMove.wNewPos );
         jo.put( "E_NewPos", individualMove.eNewPos );
         jo.put( "S_NewPos", individualMove.sNewPos );
         jo.put( "N_NewPos", individualMove.nNewPos );

         jo.put( "W_NewSeat", individualMove.wSeat );
         jo.put( "E_NewSeat", individualMove.eSeat );
         jo.put( "S_NewSeat", individualMove.sSeat );
         jo.put( "N_NewSeat", individualMove.nSeat );


         // For each seat team, only the title and the first stored player are written.
         jo.put( "TeamW", individualMove.wTeam.individualPlayerToJson(new JSONObject()) );
         jo.put( "TeamE", individualMove.eTeam.individualPlayerToJson(new JSONObject()) );
         jo.put( "TeamS", individualMove.sTeam.individualPlayerToJson(new JSONObject()) );
         jo.put( "TeamN", individualMove.nTeam.individualPlayerToJson(new JSONObject()) );

         // Text keys are added only when asked: pair tournaments get NS_Text and EW_Text,
         // individual ones get N_Text, S_Text, E_Text and W_Text.
         if(createString) {
            if(tournamentType != TournamentType.INDIVIDUAL.getValue()){
               BuildMoveInfo(jo);
            }else{
               BuildMoveInfoForIndividual(jo);
            }
         }

      } catch ( JSONException e ) {
         Logger.crit( "JSONException: " + e.toString() );
      } catch ( NullPointerException e1 ) {
         Logger.crit( "NPEException: " + e1.toString() );
      }
      return jo;
   }

   /**
    * Reads the keys that toJson writes; a missing required key or a team that fails to parse makes
    * it return false, but fields assigned before the failure keep their new values.
    */
   public boolean FromJSON( JSONObject jo )
   {
      if ( jo == null ) return false;
      try {
         individualMove = IndividualMovement.fromJson(jo);
         // getJSONObject throws when the key is absent, and the catch turns that into false.
         if ( !TeamNS  .FromJSON( jo.getJSONObject( "TeamNS" ) ) ) return false;
         if ( !TeamEW  .FromJSON( jo.getJSONObject( "TeamEW" ) ) ) return false;
         NS_Table    = jo.getString ( "NS_Table"    );
         EW_Table    = jo.getString ( "EW_Table"    );
         NS_NewPos   = jo.getBoolean( "NS_NewPos"   );
         EW_NewPos   = jo.getBoolean( "EW_NewPos"   );
         NS_NewTable = jo.getBoolean( "NS_NewTable" );
         EW_NewTable = jo.getBoolean( "EW_NewTable" );
         return true   ;
      }
      catch (Exception e) {
         Logger.crit( e.toString() );
         return false;
      }
   }

   /**
    * A NewPos flag means the line swaps to the other direction. Example: NS_NewTable true,
    * NS_Table "3" and NS_NewPos true give "Go to table 3 as E/W"; EW with both flags false gives
    * "Stay at this table as E/W".
    */
   private JSONObject BuildMoveInfo( JSONObject jo )
   {
      String NS = ( NS_NewTable ? "Go to table " + NS_Table : "Stay at this table" );
      NS += ( NS_NewPos ? " as E/W" : " as N/S" );
      String EW = ( EW_NewTable ? "Go to table " + EW_Table : "Stay at this table" );
      EW += ( EW_NewPos ? " as N/S" : " as E/W" );
      try {
         jo.put( "NS_Text", NS );
         jo.put( "EW_Text", EW );
      } catch ( JSONException e ) {
         Logger.crit( "JSONException: " + e.toString() );
      }
      return jo;
   }

   /**
    * Each seat's text comes from prepareMovementText, using that seat's own table, flags and new
    * seat.
    */
   private JSONObject BuildMoveInfoForIndividual( JSONObject jo )
   {
      String N = prepareMovementText(individualMove.nNewTable, individualMove.nTable, individualMove.nNewPos, "N", individualMove.nSeat);
      String S = prepareMovementText(individualMove.sNewTable, individualMove.sTable, individualMove.sNewPos, "S", individualMove.sSeat);
      String E = prepareMovementText(individualMove.eNewTable, individualMove.eTable, individualMove.eNewPos, "E", individualMove.eSeat);
      String W = prepareMovementText(individualMove.wNewTable, individualMove.wTable, individualMove.wNewPos, "W", individualMove.wSeat);

      try {
         jo.put( "N_Text", N );
         jo.put( "S_Text", S );
         jo.put( "E_Text", E );
         jo.put( "W_Text", W );
      } catch ( JSONException e ) {
         Logger.crit( "JSONException: " + e.toString() );
      }

      return jo;
   }

   /**
    * The side after "as" is newPosSide only when newPos is true. Example: arguments false, "4",
    * true, "N", "E" give "Stay at this table as E"; with newPos false the text would keep "N".
    */
   private String prepareMovementText( boolean newTableMovement, String newTableNr, boolean newPos, String currentSide, String newPosSide )
   {
      String movement = (newTableMovement ? "Go to table " + newTableNr : "Stay at this table");
      return movement + " as " + (newPos ? newPosSide : currentSide);
   }

   private String getOppositeSide( String currentSide )
   {
      if(currentSide.equals("N")) return "S";
      else if(currentSide.equals("S")) return "N";
      else if(currentSide.equals("E")) return "W";
      else return "E";
   }

   /**
    * Throws NullPointerException if individualMove was never set.
    */
   public Team teamN()
   {
      return individualMove.nTeam;
   }



   /**
    * Full serialization for the round trip: teams go through Team.toJson, so team numbers, seat
    * numbers and player lists survive, unlike in ToJSON. Exceptions are caught and logged, and the
    * object is returned with whatever was put so far.
    */
   public JSONObject toJson(){
      JSONObject jo = new JSONObject();
      try {
         jo.put( "NS_Table",  NS_Table );
         jo.put( "EW_Table",  EW_Table );
         jo.put( "NS_NewPos", NS_NewPos );
         jo.put( "EW_NewPos", EW_NewPos );
         jo.put( "NS_NewTable", NS_NewTable );
         jo.put( "EW_NewTable", EW_NewTable );

         jo.put( "W_Table", individualMove.wTable  );
         jo.put( "E_Table", individualMove.eTable  );
         jo.put( "S_Table", individualMove.sTable  );
         jo.put( "N_Table", individualMove.nTable  );

         jo.put( "W_NewTable", individualMove.wNewTable  );
         jo.put( "E_NewTable", individualMove.eNewTable  );
         jo.put( "S_NewTable", individualMove.sNewTable  );
         jo.put( "N_NewTable", individualMove.nNewTable  );

         jo.put( "W_NewPos", individualMove.wNewPos  );
         jo.put( "E_NewPos", individualMove.eNewPos  );
         jo.put( "S_NewPos", individualMove.sNewPos  );
         jo.put( "N_NewPos", individualMove.nNewPos  );

         jo.put( "W_NewSeat", individualMove.wSeat  );
         jo.put( "E_NewSeat", individualMove.eSeat  );
         jo.put( "S_NewSeat", individualMove.sSeat  );
         jo.put( "N_NewSeat", individualMove.nSeat  );

         jo.put( "TeamW", individualMove.wTeam.toJson()  );
         jo.put( "TeamE", individualMove.eTeam.toJson()  );
         jo.put( "TeamS", individualMove.sTeam.toJson()  );
         jo.put( "TeamN", individualMove.nTeam.toJson()  );

         jo.put( "TeamNS",  TeamNS.toJson() );
         jo.put( "TeamEW",  TeamEW.toJson() );

      } catch (JSONException e) {
         Logger.crit( "JSONException: " + e.toString() );
      } catch ( NullPointerException e1 ) {
         Logger.crit( "NPEException: " + e1.toString() );
      }

      return jo;
   }

   /**
    * The map is keyed by team number as a string, so TeamNS number 5 is looked up under "5". That
    * value must carry a "Players" array, which replaces the team's players. An absent key leaves
    * that team unchanged, and a null argument does nothing.
    */
   public void updateTeams(JSONObject jsonObject) {
      if(jsonObject != null) {
         if (jsonObject.has(String.valueOf(TeamNS.GetTeamNumber()))) {
            TeamNS.updateOnlyPlayers(
                    jsonObject.optJSONObject(String.valueOf(TeamNS.GetTeamNumber())));
         }
         if (jsonObject.has(String.valueOf(TeamEW.GetTeamNumber()))) {
            TeamEW.updateOnlyPlayers(
                    jsonObject.optJSONObject(String.valueOf(TeamEW.GetTeamNumber())));
         }

         // The individual seats are refreshed from the same map, which needs individualMove to be
         // set.
         individualMove.updateTeams(jsonObject);
      }
   }

   /**
    * Copies by serializing with toJson and parsing the result back, so the copy gets its own Team
    * objects; a failed parse is ignored and leaves the copy partly at defaults.
    */
   public Movement takeCopy(){
      Movement copy = new Movement();
      copy.FromJSON(toJson());
      return copy;
   }
}
