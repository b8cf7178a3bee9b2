/*
 * One entry from the server's table list. It records whether the table is linked to this device or
 * claimed by another tablet.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import com.google.gson.annotations.SerializedName;

class Table {

    @SerializedName("ID")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("TabletID")
    private String tabletId;

    @SerializedName("Linked")
    private boolean linked;
    public String id() {
        return id;
    }

    private boolean isLinkedToThisDevice() {
        return linked;
    }

    /**
     * True only when the table is not linked here and has a non-empty TabletID.
     */
    boolean isLinkedToAnotherDevice() {
        if (isLinkedToThisDevice()) {
            return false;
        }
        return tabletId != null && !tabletId.isEmpty();
    }

}
