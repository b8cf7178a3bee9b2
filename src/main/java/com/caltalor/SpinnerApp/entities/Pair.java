/*
 * Holds one pair: a number, a title, a swapped flag and two players, with JSON read and write. The
 * swapped flag decides which stored player answers for the NE seat and which for the SW seat.
 */
package com.caltalor.SpinnerApp.entities;

import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Pair {

   private int PairNum      = 0 ;
   private String Title     = "";
   private boolean Swapped  = false;
   private Player PlayerNE  = new Player();
   private Player PlayerSW  = new Player();

   /**
    * PairNum is not written, so reading this output back gives PairNum 0.
    */
   public JSONObject ToJSON( JSONObject jo )
   {
      try {
         jo.put( "Title", Title );
         jo.put( "Swapped", Swapped );
         jo.put( "PlayerNE", PlayerNE.ToJSON( new JSONObject() ) );
         jo.put( "PlayerSW", PlayerSW.ToJSON( new JSONObject() ) );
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
         // optString returns an empty string when the key is absent, and that maps to 0; a
         // non-numeric value throws, and the method then returns false.
         String NumStr = jo.optString( "PairNum" );
         if ( NumStr.isEmpty() ) PairNum = 0;
         else PairNum = Integer.parseInt( NumStr );
         Title    = jo.getString ( "Title" );
         Swapped  = jo.getBoolean( "Swapped" );
         if ( !PlayerNE.FromJSON( jo.getJSONObject( "PlayerNE" ) ) ) return false;
         if ( !PlayerSW.FromJSON( jo.getJSONObject( "PlayerSW" ) ) ) return false;
         return true;
      }
      catch (Exception e) {
         Logger.crit( "Exception: " + e.toString() );
         return false;
      }
   }

   public boolean GetSwapped() { return Swapped; }
   public int GetPairNum() { return PairNum; }

   /**
    * When Swapped is true, the stored SW player sits NE and the stored NE player sits SW.
    */
   public Player GetPlayerNE_Swapped() { return Swapped ? PlayerSW : PlayerNE; };
   public Player GetPlayerSW_Swapped() { return Swapped ? PlayerNE : PlayerSW; };

}
