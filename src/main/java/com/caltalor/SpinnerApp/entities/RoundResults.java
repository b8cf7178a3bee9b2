/*
 * Holds one table's result for a round as read by Gson. Each field is filled from the JSON key
 * named in its SerializedName and stays null when that key is absent. Every value is a string,
 * including results, percentages and ranks, so callers must parse numbers themselves. Fields for
 * the pairs (NS, EW) sit beside fields for the single seats (N, S, E, W), which suits both pair
 * and individual results.
 */
package com.caltalor.SpinnerApp.entities;

import com.google.gson.annotations.SerializedName;

public class RoundResults {

   @SerializedName(value = "Name")
   private String name;
   @SerializedName(value = "Table")
   private String table;
   @SerializedName(value = "SessionID")
   private String sessionID;
   @SerializedName(value = "TableID")
   private String tableID;
   /**
    * The NS pair block holds the pair, combined result, percentage and rank; the N and S fields
    * hold the same kinds of data per seat.
    */
   @SerializedName(value = "NS_Pair")
   private String nSPair;
   @SerializedName(value = "NS_Result")
   private String nSResult;
   @SerializedName(value = "N_Result")
   private String nResult;
   @SerializedName(value = "S_Result")
   private String sResult;
   @SerializedName(value = "NS_Percentage")
   private String nSPercentage;
   @SerializedName(value = "N_Percentage")
   private String nPercentage;
   @SerializedName(value = "S_Percentage")
   private String sPercentage;
   @SerializedName(value = "NS_Rank")
   private String nSRank;
   @SerializedName(value = "N_Rank")
   private String nRank;
   @SerializedName(value = "S_Rank")
   private String sRank;
   /**
    * The EW pair block mirrors the NS one, with E and W per-seat fields.
    */
   @SerializedName(value = "EW_Pair")
   private String eWPair;
   @SerializedName(value = "EW_Result")
   private String eWResult;
   @SerializedName(value = "E_Result")
   private String eResult;
   @SerializedName(value = "W_Result")
   private String wResult;
   @SerializedName(value = "EW_Percentage")
   private String eWPercentage;
   @SerializedName(value = "E_Percentage")
   private String ePercentage;
   @SerializedName(value = "W_Percentage")
   private String wPercentage;
   /**
    * The key is exactly "Ew_Rank", unlike the other EW keys, so the incoming JSON must use that
    * spelling for this field to fill.
    */
   @SerializedName(value = "Ew_Rank")
   private String ewRank;
   @SerializedName(value = "E_Rank")
   private String eRank;
   @SerializedName(value = "W_Rank")
   private String wRank;
   /**
    * Player names per seat, kept apart from the pair numbers above.
    */
   @SerializedName(value = "N_Player")
   private String nPlayer;
   @SerializedName(value = "S_Player")
   private String sPlayer;
   @SerializedName(value = "E_Player")
   private String ePlayer;
   @SerializedName(value = "W_Player")
   private String wPlayer;

   /**
    * Plain getters: none of them convert, trim or default the values, so any field missing from
    * the JSON comes back as null.
    */
   public String getName() {
      return name;
   }

   public String getTable() {
      return table;
   }

   public String getSessionID() {
      return sessionID;
   }

   public String getTableID() {
      return tableID;
   }

   public String getNSPair() {
      return nSPair;
   }

   public String getNSResult() {
      return nSResult;
   }

   public String getNSPercentage() {
      return nSPercentage;
   }

   public String getNSRank() {
      return nSRank;
   }

   public String getEWPair() {
      return eWPair;
   }

   public String getEWResult() {
      return eWResult;
   }

   public String getEWPercentage() {
      return eWPercentage;
   }

   public String getEwRank() {
      return ewRank;
   }

   public String getNPlayer() {
      return nPlayer;
   }

   public String getNResult() {
      return nResult;
   }

   public String getNPercentage() {
      return nPercentage;
   }

   public String getNRank() {
      return nRank;
   }

   public String getEPlayer() {
      return ePlayer;
   }

   public String getEResult() {
      return eResult;
   }

   public String getEPercentage() {
      return ePercentage;
   }

   public String getERank() {
      return eRank;
   }

   public String getSPlayer() {
      return sPlayer;
   }

   public String getSResult() {
      return sResult;
   }

   public String getSPercentage() {
      return sPercentage;
   }

   public String getSRank() {
      return sRank;
   }

   public String getWPlayer() {
      return wPlayer;
   }

   public String getWResult() {
      return wResult;
   }

   public String getWPercentage() {
      return wPercentage;
   }

   public String getWRank() {
      return wRank;
   }
}
