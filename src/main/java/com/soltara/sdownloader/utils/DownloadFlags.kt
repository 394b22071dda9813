package com.soltara.sdownloader.utils

import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether a download is running: each Downloader thread counts itself in while it works.
 */
object DownloadFlags {
    /**
     * This is a counter, not a flag, so one download ending doesn't clear another's.
     */
    internal val running = AtomicInteger(0)

    fun isBusy(): Boolean = running.get() > 0
}
