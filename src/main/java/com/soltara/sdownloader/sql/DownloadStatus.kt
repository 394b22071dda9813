package com.soltara.sdownloader.sql

/**
 * State of one download, kept by name in the `status` column of ItemDownload.
 * DOWNLOADING is written when a download is added and read back to resume the ones a stopped
 * service left unfinished.
 */
enum class DownloadStatus {
    /**
     * Rows store these names; renaming a constant makes valueOf throw on rows saved under the old
     * name.
     */
    DOWNLOADING,
    DOWNLOADED,
    FAILED,
    CANCEL
}
