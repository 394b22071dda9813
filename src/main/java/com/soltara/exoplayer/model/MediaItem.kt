/*
 * A parcelable value object describing one playable media entry, written to and rebuilt from a
 * Parcel field by field in a fixed order.
 */
package com.soltara.exoplayer.model

import android.os.Parcel
import android.os.Parcelable

class MediaItem(
    val title: String? = "",
    val path: String? = "",
    val uri: String? = "",
    val duration: Long = 0,
    val isVideo: Boolean = false,
    val isNotDownloaded: Boolean = false,
    val isHidden: Boolean = false
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(path)
        parcel.writeString(uri)
        parcel.writeLong(duration)
        // Booleans travel as single bytes, 1 for true and 0 for false, and the reading constructor
        // treats any nonzero byte as true.
        parcel.writeByte(if (isVideo) 1 else 0)
        parcel.writeByte(if (isNotDownloaded) 1 else 0)
        parcel.writeByte(if (isHidden) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaItem> {
        override fun createFromParcel(parcel: Parcel): MediaItem {
            return MediaItem(parcel)
        }

        override fun newArray(size: Int): Array<MediaItem?> {
            return arrayOfNulls(size)
        }
    }
}
