/*
 * Holds one downloadable media item's metadata and progress, and makes it Parcelable. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them. setPlayableUrl stores
 * the URL and can derive a file-name title from it, adjusted by MIME type and platform type,
 * stamping the timestamp. The MIME type alone decides isImage, isVideo, isAudio and extension.
 */
package com.soltara.sdownloader.fb

import android.os.Build
import android.os.Parcel

abstract class BaseModel : SModel {

    /**
     * Assigned only by setPlayableUrl; there is no plain setter.
     */
    private var url: String? = null
    private var quality: String? = null
    private var label: String? = null
    private var mimeType: String? = null
    private var previewUrl: String? = null
    private var duration: String? = null
    private var type: String? = null
    override var isSelected: Boolean = false

    private var title: String? = null
    private var cookie: String? = null
    private var dstPath: String? = null
    private var streamUrl: String? = null
    /**
     * Nullable, so it goes through writeValue/readValue, which keep a null intact across the
     * parcel.
     */
    private var position: Int? = null
    private var done: Boolean = false
    override val isDone: Boolean get() = done
    override var timestamp: Long = 0L

    constructor() : super()
    /**
     * Must read the same fields in the same order as writeToParcel; adding a field to only one
     * side shifts every later value.
     */
    protected constructor(parcel: Parcel) : this() {
        url = parcel.readString()
        quality = parcel.readString()
        label = parcel.readString()
        mimeType = parcel.readString()
        previewUrl = parcel.readString()
        duration = parcel.readString()
        type = parcel.readString()
        isSelected = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        cookie = parcel.readString()
        dstPath = parcel.readString()
        streamUrl = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        // The writer uses the same SDK check, so both sides pick the same encoding; a non-Boolean
        // value in the fallback branch becomes false.
        done = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parcel.readBoolean()
        } else {
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean ?: false
        }
        timestamp = parcel.readLong()
    }

    /**
     * A null MIME type gives false here, and likewise for isVideo and isAudio.
     */
    override val isImage get() = mimeType?.startsWith("image/") ?: false

    /**
     * Always stores the URL; only when setName is true does it also overwrite the title and
     * timestamp. For example, an audio item of type TikTok with the guessed name "clip.mp4" gets
     * "clip.mp3", and any other type gets "clip.m4a".
     */
    override fun setPlayableUrl(url: String, setName: Boolean) {
        this.url = url
        if (setName) {
            var fileName = SModel.getFileName(url)

            // Dropping the last 4 characters removes exactly ".mp4" or ".bin", which the checks
            // guarantee.
            if (isAudio && (fileName.endsWith(".mp4") || fileName.endsWith(".bin"))) {
                fileName = fileName.substring(0, fileName.length - 4)
                fileName += if (getType() == SModel.tiktokName) ".mp3" else ".m4a"
            }
            // Runs after the audio rewrite and swaps whatever extension the name has, so
            // "anim.jpeg" becomes "anim.gif".
            if (isGif()) {
                if (!fileName.endsWith(".gif")) {
                    // With no dot, substringBeforeLast returns the whole name, so "anim" becomes
                    // "anim.gif".
                    fileName = fileName.substringBeforeLast('.')
                    fileName += ".gif"
                }
            }
            if (isVideo && (fileName.endsWith(".bin"))) {
                fileName = fileName.substring(0, fileName.length - 4)
                fileName += ".mp4"
            }
            if (fileName.contains("downloadfile") && getType() == SModel.tiktokName) {
                val slashedSegmentPattern =
                    Regex("/[a-zA-Z\\d]+(?=/)") //regex for matching alphanumeric string inside slashes

                val slashedSegments = slashedSegmentPattern.findAll(url).toList()
                if (slashedSegments.isNotEmpty()) {
                    fileName = fileName.replace(
                        "downloadfile",
                        slashedSegments.last().value.replace("/", "")
                    )
                }
            }
            setTitle(fileName)
            // The timestamp changes only when a name is derived.
            this.timestamp = System.currentTimeMillis()
        }
    }

    /**
     * Matches only these exact strings, so a concrete type such as "image/jpeg", or a null MIME
     * type, falls through to "mp4".
     */
    override val extension: String
        get() {
            if (mimeType != null) {
                return when (mimeType) {
                    SModel.imageWildcardMime -> "jpg"
                    SModel.gifMime -> "gif"
                    SModel.videoWebmMime -> "webm"
                    SModel.audioMp4Mime -> "m4a"
                    SModel.audioMpegMime -> "mp3"
                    else -> "mp4"
                }
            }
            return "mp4"
        }

    override val isVideo get() = mimeType?.startsWith("video/") ?: false

    override val isAudio get() = mimeType?.startsWith("audio/") ?: false


    /**
     * Field order must match the parcel constructor exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(quality)
        parcel.writeString(label)
        parcel.writeString(mimeType)
        parcel.writeString(previewUrl)
        parcel.writeString(duration)
        parcel.writeString(type)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(cookie)
        parcel.writeString(dstPath)
        parcel.writeString(streamUrl)
        parcel.writeValue(position)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            parcel.writeBoolean(done)
        else
            parcel.writeValue(done)
        parcel.writeLong(timestamp)
    }

    /**
     * Uses exact equality, not a prefix test, so only "image/gif" counts.
     */
    private fun isGif() = mimeType == SModel.gifMime
    override fun describeContents(): Int {
        return 0
    }

    /**
     * One-way: nothing in this class sets done back to false, though a parcel can restore either
     * value.
     */
    override fun markDone() {
        done = true
    }

    /**
     * Every getter returns null until its setter, or the parcel constructor, has supplied a value.
     */
    override fun getUrl(): String? = url

    override fun getQuality(): String? = quality

    override fun setQuality(quality: String) {
        this.quality = quality
    }

    override fun getLabel(): String? = label

    override fun setLabel(label: String) {
        this.label = label
    }

    override fun getMimeType(): String? = mimeType

    override fun setMimeType(mimeType: String) {
        this.mimeType = mimeType
    }

    override fun getPreviewUrl(): String? = previewUrl

    override fun setPreviewUrl(url: String) {
        this.previewUrl = url
    }

    override fun getDuration(): String? = duration

    override fun setDuration(durationTxt: String) {
        this.duration = durationTxt
    }

    override fun getType(): String? = type

    override fun setType(type: String) {
        this.type = type
    }

    override fun getTitle(): String? = title

    override fun setTitle(title: String) {
        this.title = title
    }

    override fun getCookie(): String? = cookie

    override fun setCookie(cookie: String) {
        this.cookie = cookie
    }

    override fun getDstPath(): String? = dstPath

    override fun setDstPath(dstPath: String) {
        this.dstPath = dstPath
    }

    override fun getStreamUrl(): String? = streamUrl

    override fun setStreamUrl(url: String) {
        this.streamUrl = url
    }

    override fun getPosition(): Int? = position

    override fun setPosition(position: Int) {
        this.position = position
    }
}
