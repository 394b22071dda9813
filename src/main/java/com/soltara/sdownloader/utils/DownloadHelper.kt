package com.soltara.sdownloader.utils

import android.app.Activity
import android.content.Context
import com.music.video.player.hdxo.service.MyDownloadService
import com.soltara.sdownloader.sql.DownloadDB
import com.soltara.sdownloader.sql.DownloadStatus

/**
 * Connects the download screen to the downloader: attach opens the database and keeps the
 * application context; restartService starts the service again for the downloads the database
 * still holds as DOWNLOADING, which a stopped service left unfinished.
 */
object DownloadHelper {
    @Volatile
    var appContext: Context? = null
        private set

    /**
     * Only the application context is kept, so holding it doesn't keep the activity alive. The
     * database is opened here for calls that pass no Context.
     */
    fun attach(activity: Activity) {
        val context = activity.applicationContext
        appContext = context
        DownloadDB.getInstance(context)
    }

    fun restartService() {
        // Does nothing before attach.
        val context = appContext ?: return
        // The load is asynchronous; the filter and the service starts run on the main thread once
        // rows arrive.
        DownloadStorage.load(context) { items ->
            items.filter { it.state == DownloadStatus.DOWNLOADING }
                .forEach { MyDownloadService.startDownload(context, it.toModel()) }
        }
    }
}
