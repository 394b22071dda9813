package com.soltara.sdownloader.utils

import android.os.SystemClock

/**
 * Guards the download screen's actions against a second tap that arrives before the first one's
 * screen is shown.
 */
object DownloaderUtils {
    private const val MIN_INTERVAL_MS = 500L
    /**
     * Only accepted calls move this. With taps every 400 ms, the one at 0 is accepted, 400 is
     * skipped and 800 is accepted.
     */
    private var lastAccepted: Long? = null

    /** True when the previous accepted call was less than MIN_INTERVAL_MS ago. */
    fun shouldSkip(): Boolean {
        // elapsedRealtime is not moved by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val last = lastAccepted
        if (last != null && now - last < MIN_INTERVAL_MS) return true
        lastAccepted = now
        return false
    }
}
