/*
 * Concrete BaseModel with a Parcelable CREATOR; createFromParcel delegates to BaseModel's parcel
 * constructor, which owns the field order.
 */
package com.soltara.sdownloader.fb

import android.os.Parcel
import android.os.Parcelable

class FbModel : BaseModel {

    constructor() : super()

    protected constructor (parcel: Parcel) : super(parcel)


    companion object CREATOR : Parcelable.Creator<FbModel> {
        override fun createFromParcel(parcel: Parcel): FbModel {
            return FbModel(parcel)
        }

        override fun newArray(size: Int): Array<FbModel?> {
            return arrayOfNulls(size)
        }
    }
}
