package com.music.video.player.hdxo.utils

/**
 * App-wide switches.
 */
object AppConfig {
    /** When true, opening the media player skips PlayerOpenHook. */
    var playerOpenHookDisabled: Boolean = false
}
