package com.soltara.exoplayer.ui

/**
 * What PlayerFragment asks of its activity: its controls call these, and it reports play/pause
 * changes and the end of playback (showAdIfNeeded).
 */
interface PlayerListener {
    fun showMenu()

    fun onPlayingChanged(isPlaying: Boolean)

    fun showDownloadInfo()

    /**
     * Called each time playback reaches its end.
     */
    fun showAdIfNeeded()

    fun shareMedia()

    fun copyToClipboard()
}
