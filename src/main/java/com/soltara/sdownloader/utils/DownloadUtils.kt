/*
 * Sorts file names into video or audio by the text after their last dot, compared in lower case.
 * Path lookups go to DownloadStorage.
 */
package com.soltara.sdownloader.utils

import com.soltara.sdownloader.sql.DownloadItem

object DownloadUtils {
    private val videoExtensions = setOf("mp4", "webm", "mkv", "3gp", "mov")
    private val audioExtensions = setOf("mp3", "m4a", "aac", "wav", "ogg")

    fun isVideoFile(fileName: String?): Boolean = extensionOf(fileName) in videoExtensions

    fun isAudioFile(fileName: String?): Boolean = extensionOf(fileName) in audioExtensions

    /** The download saved at path, or null; the callback runs on the main thread. */
    fun findByPath(path: String, callback: (DownloadItem?) -> Unit) {
        DownloadStorage.find(path, callback)
    }

    /**
     * A null name or a name without a dot gives an empty extension, which neither set holds.
     * "clip.MP4" counts as video; "notes" is neither.
     */
    private fun extensionOf(fileName: String?): String =
        fileName?.substringAfterLast('.', "")?.lowercase() ?: ""
}
