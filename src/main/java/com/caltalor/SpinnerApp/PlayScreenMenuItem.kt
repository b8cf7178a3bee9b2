/*
 * Describes one menu entry: a title, an optional click handler and a possibly empty list of nested
 * entries, which the adapter uses to choose between a plain and an expandable row. Parcelling
 * writes only the title and the sub-items, recursing through CREATOR, so callback and position
 * come back as null and 0 after unparcelling.
 */
package com.caltalor.SpinnerApp

import android.os.Parcel
import android.os.Parcelable

 class PlayScreenMenuItem : Parcelable {
     var title: String = ""
     var subItems: MutableList<PlayScreenMenuItem> = ArrayList()
     var callback: OnClick? = null
     var position: Int=0

     constructor(title: String) {
         this.title = title
         callback = null
     }
     constructor(title: String, callback: OnClick?) {
         this.title = title
         this.callback = callback
         subItems = ArrayList()
     }
    constructor(title: String, subItems: MutableList<PlayScreenMenuItem>) {
         this.title = title
         this.subItems = subItems
     }
     /**
      * A null parcel leaves every field at its default.
      */
     constructor(parcel: Parcel?) {
         parcel?.let {
             title = it.readString()!!
             subItems = it.createTypedArrayList(CREATOR)!!
         }
     }

     interface OnClick {
         fun onClick(item: PlayScreenMenuItem)
     }
     /**
      * The write order must match the read order in the Parcel constructor: title first, then the
      * typed list.
      */
     override fun writeToParcel(dest: Parcel, flags: Int) {
         dest.writeString(title)
         dest.writeTypedList(subItems)
     }
     override fun describeContents(): Int = 0

     companion object {
         val CREATOR: Parcelable.Creator<PlayScreenMenuItem> = object : Parcelable.Creator<PlayScreenMenuItem> {
             override fun createFromParcel(parcel: Parcel): PlayScreenMenuItem? {
                 return PlayScreenMenuItem(parcel)
             }

             override fun newArray(size: Int): Array<PlayScreenMenuItem?> {
                 return arrayOfNulls(size)
             }
         }
     }
 }
