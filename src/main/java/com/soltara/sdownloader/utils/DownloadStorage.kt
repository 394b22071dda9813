package com.soltara.sdownloader.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.soltara.sdownloader.fb.SModel
import com.soltara.sdownloader.sql.DownloadDB
import com.soltara.sdownloader.sql.DownloadItem
import com.soltara.sdownloader.sql.DownloadStatus
import com.soltara.sdownloader.sql.ItemDownloadDao
import com.soltara.sdownloader.sql.ItemDownloadEntity
import java.io.File
import java.util.concurrent.Executors

/**
 * Keeps the downloads in DownloadDB. Room refuses the main thread, so every call runs on one
 * worker thread, in the order the calls were made (a read made after a write sees it); callbacks
 * come back on the main thread. Calls without a Context use the database opened last.
 */
object DownloadStorage {
    /**
     * A single thread keeps the calls in order. As a daemon, it doesn't keep the process's JVM
     * from exiting.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DownloadStorage").apply { isDaemon = true }
    }

    /** Records a download that is about to start, as DOWNLOADING; a row with the same path is replaced. */
    fun add(context: Context, model: SModel) {
        // Without a path there is no key, and without a URL nothing to fetch, so nothing is
        // recorded.
        val path = model.getDstPath() ?: return
        val url = model.getUrl() ?: return
        // Arguments follow the column order: both URLs get url, and size, percent and fail count
        // start at 0. A duration that isn't a whole number, such as "12.5", becomes 0.
        val entity = ItemDownloadEntity(
            url,
            url,
            path,
            model.getPreviewUrl() ?: "",
            model.getTitle() ?: File(path).name,
            model.getType() ?: "",
            model.getDuration()?.toLongOrNull() ?: 0L,
            0L,
            model.getQuality(),
            0,
            0,
            model.extension,
            System.currentTimeMillis(),
            DownloadStatus.DOWNLOADING
        )
        run(context) { it.insert(entity) }
    }

    fun updateStatus(context: Context?, pathSave: String, status: DownloadStatus) {
        run(context) { it.updateStatus(pathSave, status) }
    }

    fun updateTimestamp(pathSave: String, time: Long) {
        // With no Context the database opened last is used. If none is open, the update is
        // dropped.
        run(null) { it.updateDate(pathSave, time) }
    }

    /** Reads the saved file's size into the row. */
    fun refreshItem(pathSave: String) {
        // The length is read on the worker, after every call queued earlier.
        run(null) { it.updateSize(pathSave, File(pathSave).length()) }
    }

    /** Sets the row to 100 percent. */
    fun markComplete(pathSave: String, callback: () -> Unit) {
        run(null) {
            it.updatePercent(pathSave, 100)
            // The callback runs after the write, on the main thread.
            onMain { callback() }
        }
    }

    /** Counts one more failed download in the row. */
    fun markFailed(pathSave: String, callback: () -> Unit) {
        run(null) {
            it.increaseFailCount(pathSave)
            onMain { callback() }
        }
    }

    /** All downloads, newest first. */
    fun load(context: Context, callback: (List<DownloadItem>) -> Unit) {
        run(context) { dao ->
            val items = dao.getAll().map { DownloadItem.from(it) }
            onMain { callback(items) }
        }
    }

    fun find(pathSave: String, callback: (DownloadItem?) -> Unit) {
        run(null) { dao ->
            val item = dao.getByPath(pathSave)?.let { DownloadItem.from(it) }
            onMain { callback(item) }
        }
    }

    /**
     * The database is looked up on the caller's thread before queuing. With none, the block and
     * its callback never run.
     */
    private fun run(context: Context?, block: (ItemDownloadDao) -> Unit) {
        val db = if (context != null) DownloadDB.getInstance(context) else DownloadDB.current()
        db ?: return
        worker.execute {
            // A failing block is printed and its callback never fires; the worker carries on with
            // the next call.
            try {
                block(db.getItemDownloadDao())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onMain(action: () -> Unit) {
        // Posts from the worker reach the main looper in the order they were made.
        Handler(Looper.getMainLooper()).post(action)
    }
}
