/*
 * A Parcelable tree node for dealer actions. A leaf carries an action id and an empty child list.
 * A group carries children and the id -1. Parcelling writes the node and then its children, nested
 * through the same CREATOR.
 */
package com.caltalor.SpinnerApp.setup_table;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DealerActionItem implements Parcelable
{
    String title;
    int actionId;
    List<DealerActionItem> subItems;

    public DealerActionItem(String title, int actionId)
    {
        this.title = title;
        this.actionId = actionId;
        // Leaves get an empty list rather than null, because the adapter tests isEmpty() to tell
        // leaves apart and writeTypedList writes this list.
        subItems = new ArrayList<>();
    }

    public DealerActionItem(String title, List<DealerActionItem> subItems)
    {
        this.title = title;
        this.subItems = subItems;
        // -1 marks a group; its children are the ones acted on, not the group itself.
        actionId = -1;
    }

    protected DealerActionItem(Parcel in)
    {
        title = in.readString();
        actionId = in.readInt();
        // Fields are read back in the exact order writeToParcel writes them (title, id, children);
        // changing one order without the other would corrupt reading.
        subItems = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeInt(actionId);
        dest.writeTypedList(subItems);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<DealerActionItem> CREATOR = new Creator<DealerActionItem>()
    {
        @Override
        public DealerActionItem createFromParcel(Parcel in)
        {
            return new DealerActionItem(in);
        }

        @Override
        public DealerActionItem[] newArray(int size)
        {
            return new DealerActionItem[size];
        }
    };
}
