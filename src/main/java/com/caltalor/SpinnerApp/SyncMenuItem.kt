/*
 * A menu entry with a title, its row index and an optional click handler, made Parcelable so it
 * can be written to and rebuilt from a Parcel.
 */
package com.caltalor.SpinnerApp

import android.os.Parcel
import android.os.Parcelable

class SyncMenuItem : Parcelable {
    var title: String = ""
    var position: Int = 0
    var callback: OnClick? = null


    constructor(title: String) {
        this.title = title
        callback = null
    }

    constructor(title: String, callback: OnClick?) {
        this.title = title
        this.callback = callback
    }

    /**
     * Only the title is read back, matching writeToParcel, so position and callback keep their
     * defaults of 0 and null. A null parcel leaves the title at its default.
     */
    constructor(parcel: Parcel?) {
        parcel?.let {
            title = it.readString() as String
        }
    }

    interface OnClick {
        fun onClick(item: SyncMenuItem)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SyncMenuItem> {
        override fun createFromParcel(parcel: Parcel): SyncMenuItem {
            return SyncMenuItem(parcel)
        }

        override fun newArray(size: Int): Array<SyncMenuItem?> {
            return arrayOfNulls(size)
        }
    }
}
