package com.music.video.player.hdxo.utils

import android.content.Context
import com.soltara.sdownloader.sql.DownloadItem
import com.soltara.sdownloader.utils.DownloadStorage

/**
 * The list of downloads the player's playlist and menu use, newest first, as last loaded from
 * the database; the download list and the player's menu load it.
 */
object DownloadRepository {
    /**
     * Volatile so threads reading the list see the one the latest load stored.
     */
    @Volatile
    private var items: List<DownloadItem> = emptyList()

    fun count(): Int = items.size

    fun all(): List<DownloadItem> = items

    /**
     * An index outside 0 until count() throws.
     */
    operator fun get(index: Int): DownloadItem = items[index]

    /** Reads the downloads from the database; the callback runs on the main thread. */
    fun load(context: Context, callback: (List<DownloadItem>) -> Unit) {
        DownloadStorage.load(context) { loaded ->
            items = loaded
            callback(loaded)
        }
    }
}
