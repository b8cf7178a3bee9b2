/*
 * Holds one player's identity, registration type, state, and current table and seat, with two JSON
 * writers and one reader. isFree and the table and seat getters feed the name list that Team
 * builds. FromJSON accepts the output of either writer.
 */
package com.caltalor.SpinnerApp.entities;

import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Player {

   private String Name = "";
   /**
    * -1 is also the value FromJSON uses when State is missing.
    */
   private int    State    = -1;
   private String UserID   = "";
   private int    MemberNum = 0;
   private PlayerType playerType = PlayerType.NOT_REGISTERED;
   private String email;

   private String playingAtTableNumber = "";
   private String playSeat = "";

   /**
    * A player counts as free when no table is set or the table is "0", and "0" is what FromJSON
    * stores when the key is absent.
    */
   public boolean isFree(){
      return playingAtTableNumber.isEmpty() || playingAtTableNumber.equals("0");
   }

   String getPlayingAtTableNumber(){
      return playingAtTableNumber;
   }

   String getPlaySeat(){
      return playSeat;
   }

   /**
    * Writes the email under "email", while toJson uses "Email".
    */
   public JSONObject ToJSON( JSONObject jo )
   {
      try {
         jo.put( "Name"       , Name     );
         jo.put( "State"      , State    );
         jo.put( "UserID"     , UserID   );
         jo.put( "MemberNum"  , MemberNum );
         jo.put( "PlayerType" , playerType.num() );
         jo.put( "email"      , email );
         jo.put( "PlayingAtTableNumber" , playingAtTableNumber);
         jo.put( "PlaySeat" , playSeat);
      }
      catch ( JSONException e ) {
         Logger.crit( "JSONException: " + e.toString() );
      }
      return jo;
   }

   public boolean FromJSON( JSONObject jo )
   {
      if ( jo == null ) return false;
      try {
         // Name is the only required key, and every other field falls back to a default when
         // missing.
         Name      = jo.getString( "Name" );
         UserID    = jo.optString( "UserID" , "");
         MemberNum = jo.optInt( "MemberNum" , 0 );
         playerType = PlayerType.parse( jo.optInt( "PlayerType" , 0) );
         State     = jo.optInt( "State" , -1 );
         // Reads "Email" first and falls back to "email", so output from both writers parses.
         email     = jo.optString( "Email" , jo.optString( "email" ) );
         playingAtTableNumber = jo.optString( "PlayingAtTableNumber", "0");
         playSeat = jo.optString( "PlaySeat", "");
         return true;
      }
      catch (Exception e) {
         Logger.crit( "Exception: " + e.toString() );
         return false;
      }
   }

   public String  GetName() { return Name; }
   public int     GetState() { return State; }
   public int     GetMemberNumber() { return MemberNum; }
   public PlayerType getPlayerType() { return playerType; }
   public String getEmail() { return email; }

   public JSONObject toJson() throws JSONException {
      JSONObject jo = new JSONObject();
      jo.put( "Name",       Name );
      jo.put( "UserID",     UserID );
      jo.put( "MemberNum",  MemberNum);
      jo.put( "PlayerType", playerType.num());
      jo.put( "State",      State);
      jo.put( "Email",      email);
      jo.put( "PlayingAtTableNumber",      playingAtTableNumber);
      jo.put( "PlaySeat",      playSeat);
      return jo;
   }

   /**
    * Only SIMPLE_NAME, AUTO_EMAIL and REAL_EMAIL count as valid.
    */
   public boolean isValid() {
      return (playerType != PlayerType.NOT_REGISTERED) && (playerType != PlayerType.VACANT);
   }
}
