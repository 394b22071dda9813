/*
 * Defines the contract for a downloadable media item and makes it Parcelable. Its companion holds
 * MIME and platform-name constants that implementations compare against getMimeType and getType.
 * getFileName supplies the base name that BaseModel.setPlayableUrl then adjusts.
 */
package com.soltara.sdownloader.fb

import android.os.Parcelable
import android.webkit.URLUtil

interface SModel : Parcelable {
    fun getUrl(): String?
    fun getQuality(): String?
    fun setQuality(quality: String)
    fun getLabel(): String?
    fun setLabel(label: String)
    fun getMimeType(): String?
    fun setMimeType(mimeType: String)
    fun getPreviewUrl(): String?
    fun setPreviewUrl(url: String)
    fun getDuration(): String?
    fun setDuration(durationTxt: String)
    fun getType(): String? // fb, twit, insta
    fun setType(type: String)
    var isSelected: Boolean
    val isImage: Boolean
    val isVideo: Boolean
    val isAudio: Boolean

    fun getTitle(): String?
    fun setTitle(title: String)
    fun getCookie(): String?
    fun setCookie(cookie: String)
    fun getDstPath(): String?
    fun setDstPath(dstPath: String)
    fun getStreamUrl(): String?
    fun setStreamUrl(url: String)
    fun getPosition(): Int?
    fun setPosition(position: Int)
    val isDone: Boolean
    var timestamp: Long
    val extension: String
    fun markDone()
    /**
     * setName defaults to true, so a one-argument call also rewrites the title and timestamp.
     */
    fun setPlayableUrl(url: String, setName: Boolean = true)

    companion object SModelConstants {
        val videoMp4Mime = "video/mp4"
        val videoWebmMime = "video/webm"
        val audioMp4Mime = "audio/mp4"
        val audioMpegMime = "audio/mpeg"
        val imageWildcardMime = "image/*"
        val gifMime = "image/gif"

        val facebookName = "Facebook"
        val instagramName = "Instagram"
        val tiktokName = "TikTok"
        val twitterName = "TWITTER"
        // Equals facebookName, so a Facebook type is the one this name identifies as carrying a
        // cookie.
        val TYPE_WITH_COOKIE = facebookName

        val dummyTag = "DUMMY"
        val liveVideoTag = "LiveVideo"

        // Passes no content disposition or MIME type, so URLUtil.guessFileName works from the URL
        // alone and can produce a ".bin" extension, which BaseModel.setPlayableUrl rewrites for
        // audio and video. Any exception is printed and replaced by a fixed fallback name.
        fun getFileName(url: String): String {
            return try {
                URLUtil.guessFileName(url, null, null)
            } catch (ex: Exception) {
                ex.printStackTrace()
                "file_name_frm_url"
            }
        }
    }
}
