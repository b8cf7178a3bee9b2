/*
 * Parses the server's Tables list with Gson. It answers whether a given table is linked to another
 * device and picks a free table.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TableManager {
    @SerializedName("Tables")
    private List<Table> tables;

    /**
     * Returns true if any table with this ID is linked elsewhere. An unknown ID or a missing list
     * gives false.
     */
    public boolean isLinkedToAnother(String tableId) {
        if (tables != null) {
            for (Table table : tables) {
                if (table.id().equals(tableId)) {
                    if (table.isLinkedToAnotherDevice()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first table that is not linked to another device and not in the given list; a
     * null list excludes nothing. Returns "" when no table qualifies. For example, with tables A
     * (linked elsewhere), B and C, excluding B returns C.
     */
    public String getFreeTable(List<String> tables) {
        if (tables == null) {
            tables = new ArrayList<>();
        }
        if (this.tables != null) {
            for (Table table : this.tables) {
                if (!table.isLinkedToAnotherDevice() &&
                        tables.indexOf(table.id()) == -1) {
                    return table.id();
                }
            }
        }
        return "";
    }


    /**
     * Null input, malformed JSON or a null Gson result all give an empty manager. Its queries then
     * return false or "".
     */
    public static TableManager fromJson(String json) {
        if (json == null) {
            return new TableManager();
        }
        try {
            TableManager manager = new Gson().fromJson(json, TableManager.class);
            return manager != null ? manager : new TableManager();
        } catch (JsonSyntaxException jse) {
            return new TableManager();
        } catch (IllegalStateException ise) {
            return new TableManager();
        }
    }

}
