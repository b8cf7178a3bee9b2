package com.caltalor.SpinnerApp.setup_table;

import com.google.gson.annotations.SerializedName;

/**
 * Class that stores information about a table
 */
public class Table
{
    /**
     * Table ID
     */
    @SerializedName("ID")
    private String id;

    /**
     * Table name
     */
    @SerializedName("Name")
    private String name;

    /**
     * ID of the tablet linked to this table
     */
    @SerializedName("TabletID")
    private String tabletId;

    /**
     * Table is linked to this tablet
     */
    @SerializedName("Linked")
    private boolean linked;

    /**
     * Getter for table ID
     *
     * @return table ID
     */
    public String getId()
    {
        return id;
    }

    /**
     * Getter for name
     *
     * @return Name
     */
    public String getName()
    {
        // Only this getter substitutes "[No name]"; toString uses the raw field and prints "null"
        // for a missing name.
        if (name == null)
            return "[No name]";
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    /**
     * Get tablet id
     *
     * @return tablet id
     */
    public String getTabletId()
    {
        return tabletId;
    }

    /**
     * Is the table linked to this tablet
     *
     * @return true if yes, otherwise false
     */
    public boolean isLinked()
    {
        return linked;
    }

    /**
     * Table is linked to other device
     *
     * @return true if table is linked to another tablet, otherwise false
     */
    public boolean isLinkedToAnotherDevice()
    {
        // Linked elsewhere means not linked here but carrying a non-empty tablet id; an empty id
        // counts as unlinked.
        if (!isLinked() && tabletId != null && !tabletId.isEmpty())
            return true;

        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by table ID only; a table with a null ID throws NullPointerException here.
        if ((obj instanceof Table))
            return ((Table)obj).getId().equals(getId());
        return false;
    }

    @Override
    public String toString()
    {
        if (isLinked())
            return name + " [Linked to this tablet]";
        if (getTabletId() == null || getTabletId().isEmpty())
            return name + " [Not linked]";

        return name + "[Linked to another table.\nDisconnect link (on that table) to be able to select here]";
    }
}
