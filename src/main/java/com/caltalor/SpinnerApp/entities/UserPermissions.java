/*
 * Holds a user's permission flags and converts them to and from JSON through Gson, which matches
 * each JSON key to the field with the same name. The getters expose the contract entry mode and
 * the next-cards and seat-swap flags.
 */
package com.caltalor.SpinnerApp.entities;

import com.google.gson.Gson;
import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPermissions {
    /**
     * These are the allowed values of ContractEntry, which GetContractEntryType returns.
     */
    public static final int ContractEntryType_EnforceFullBiddingStr = 0;
    public static final int ContractEntryType_EnforceContractOnly = 1;
    public static final int ContractEntryType_Optional = 2;

    private int ContractEntry = ContractEntryType_EnforceFullBiddingStr;

    private boolean AllowNextCards = true;
    private boolean SwapNS = true;
    private boolean SwapEW = true;
    private boolean ShowFreqTable = true;

    public static UserPermissions fromJSON(JSONObject serverFlash)
    {
        if (serverFlash!=null) {
            // Gson builds the object through its no-argument constructor, so keys missing from the
            // JSON keep the field defaults above. A null input gives null rather than an
            // all-default object.
            return new Gson().fromJson(serverFlash.toString(), UserPermissions.class);
        } else {
            return null;
        }
    }

    /**
     * Writes only AllowNextCards into the caller's object and returns that same object. If the put
     * fails, the error is logged and the object comes back unchanged.
     */
    public JSONObject ToJSON(JSONObject perm) {
         try {
             perm.put("AllowNextCards", AllowNextCards);
         } catch (JSONException e) {
             Logger.crit("JSONException: " + e.toString());
         }
         return perm;
    }

    public boolean GetAllowNextCards()
    {
        return AllowNextCards;
    }

    public int GetContractEntryType()
    {
        return ContractEntry;
    }

    public boolean GetPlayerSwapNS() {
        return SwapNS;
    }

    public boolean GetPlayerSwapEW() {
        return SwapEW;
    }

    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        // Unlike ToJSON, this serializes every field, keyed by field name, for example
        // ContractEntry and ShowFreqTable as well.
        String json = gson.toJson(this, UserPermissions.class);
        return new JSONObject(json);
    }
}
