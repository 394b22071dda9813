/*
 * Runs downloads inside an Android service and keeps at most one live Downloader per URL.
 * onStartCommand turns start and stop intents into messages for a handler on a background
 * HandlerThread, which calls startDownload or stopDownload; stop-all is handled at once on the
 * calling thread. The downloaders map, keyed by URL, is shared across threads and is updated as
 * Downloader callbacks report completion or failure. Each outcome is passed both to the subclass
 * through notifyStatus and to EventBus as a DownloadEvent, and foreground mode is dropped once the
 * map becomes empty.
 */
package com.soltara.sdownloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import com.soltara.sdownloader.fb.FbModel
import com.soltara.sdownloader.fb.SModel
import com.soltara.sdownloader.parser.CookieParser
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

abstract class DownloadManagerService : Service(), Downloader.DownloadListener {


    private lateinit var notificationManager: NotificationManager
    private val syncLock = SyncLock()
    /**
     * Background thread whose looper backs the handler; it is started in onCreate and quit in
     * onDestroy.
     */
    protected val handlerThread = HandlerThread("DownloadManagerService")
    /**
     * Guards the handler thread so it is only started once, since starting an already started
     * Thread throws.
     */
    protected val started = AtomicBoolean(false)

    /**
     * Keyed by download URL; concurrent because it is written from the handler thread and from
     * downloader callbacks.
     */
    protected val downloaders = java.util.concurrent.ConcurrentHashMap<String, Downloader>()


    protected abstract fun createForegroundNotification(): Notification

    protected abstract fun notifyStatus(pathSave: String, type: Int, message: String?)

    protected var handler: ServiceHandler? = null
    protected val syncLockAccess: SyncLock
        get() = this.syncLock

    companion object {

        const val CHANNEL_ID = "video_downloader_id"

        const val NOTIFICATION_ID = 12321
        val ACTION_START_DOWNLOAD = "action_start_download"
        val ACTION_STOP_DOWNLOAD = "action_stop_download"
        val ACTION_STOP_ALL_DOWNLOAD = "action_stop_all_download"
        val START_WHAT = 1
        val STOP_WHAT = 16
        val EXTRA_ITEM_MODEL = "extra-item-model"

    }

    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {

            // Messages whose obj is not an SModel are ignored.
            val smodel: SModel? = msg.obj as? SModel
            if (smodel != null) {
                when (msg.what) {
                    START_WHAT -> this@DownloadManagerService.startDownload(smodel)
                    STOP_WHAT -> this@DownloadManagerService.stopDownload(smodel)
                }
            }

        }
    }

    protected fun sendMessage(what: Int, sModel: SModel?) {
        // Does nothing while handler is still null, that is, before onCreate has set it up.
        handler?.obtainMessage(what, sModel)?.sendToTarget()
    }

    private fun stopAllDownloads() {
        downloaders.forEach { entry: Map.Entry<String, Downloader> ->
            entry.value.cancel()
            val pathSave = entry.value.getPathSave()
            if (pathSave != null) {
                notifyStatus(pathSave, DownloadEvent.TYPE_CANCEL, null)
            }
        }
    }

    inner class SyncLock: Serializable

    private fun now(): Long {
        synchronized(syncLock) {
            return System.currentTimeMillis()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Video Downloader",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun lastPathSegment(path: String): String? {
        val segments = path.split(File.separator)
        return if (segments.isNotEmpty()) {
            try {
                segments.last()
            } catch (ex: Exception) {
                path
            }
        } else null
    }

    private fun startDownload(model: SModel) {
        // The timestamp is both passed to the Downloader and used to build its name, e.g. a time
        // of 42 yields "FDownloader_42".
        val time = now()
        val cookie = if (SModel.TYPE_WITH_COOKIE.equals(model.getType())) {
            CookieParser.cookie
        } else null
        val url = model.getUrl()
        val dstPath = model.getDstPath()

        // Skip if a live download already exists for this url
        if (url != null && dstPath != null && (this.downloaders.containsKey(url) && this.downloaders[url]?.isAlive == false || !this.downloaders.containsKey(
                url
            ))
        ) {

            // File extension
            val extension = model.extension

            // Download
            Downloader(
                model.getType(),
                this@DownloadManagerService,
                url,
                time,
                "FDownloader_$time",
                extension,
                this@DownloadManagerService,
                model.getCookie(),
                cookie
            ).withPathSave(dstPath)
                .apply {
                    // The downloader is put into the map before start(), so callbacks that remove
                    // it by URL find the entry even if they fire immediately.
                    this@DownloadManagerService.downloaders[url] = this
                }.start()

            // Keep the service in the foreground
            startForeground(NOTIFICATION_ID, createForegroundNotification())
        }
    }

    private fun stopDownload(model: SModel) {
        val url = model.getUrl()
        val downloader = this.downloaders.remove(url)
        if (downloader == null) {
            // With nothing to cancel, a cancel event with code and bytes of -1 is posted directly
            // so observers still get an answer.
            EventBus.getDefault().post(
                DownloadEvent(
                    DownloadEvent.TYPE_CANCEL,
                    -1,
                    -1,
                    model.getUrl() ?: "",
                    model.getDstPath() ?: ""
                )
            )
        } else {
            downloader.cancel()
        }
    }

    override fun onCreate() {
        super.onCreate()

        this.notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()

        // Create HandlerThread
        if (this.started.compareAndSet(false, true)) {
            handlerThread.start()
            this.handler = ServiceHandler(handlerThread.looper)
        }
    }

    override fun onDestroy() {
        // Subclass notification happens before cancel, so every tracked download is reported as
        // cancelled even though the service is going away.
        this.downloaders.forEach { entry: Map.Entry<String, Downloader> ->
            val pathSave = entry.value.getPathSave()
            if (pathSave != null) {
                notifyStatus(pathSave, DownloadEvent.TYPE_CANCEL, null)
            }
            entry.value.cancel()
        }
        // quit() drops start and stop messages still queued on the handler thread.
        handlerThread.quit()
        stopForeground(true)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDownloadComplete(
        code: Int,
        bytes: Long,
        url: String,
        pathSave: String,
        message: String?
    ) {
        when (code) {
            // Only CODE_COMPLETE removes the entry and notifies the subclass; any other code is
            // still posted to EventBus as TYPE_COMPLETE with that code.
            Downloader.CODE_COMPLETE -> {
                notifyStatus(pathSave, DownloadEvent.TYPE_COMPLETE, message)
                this.downloaders.remove(url)
                if (this.downloaders.size == 0) stopForeground(true)
            }
        }
        EventBus.getDefault()
            .post(DownloadEvent(DownloadEvent.TYPE_COMPLETE, code, bytes, url, pathSave))
    }

    override fun onDownloadFailed(
        exception: Exception,
        bytes: Long,
        url: String,
        pathSave: String,
        message: String?
    ) {
        // The entry is removed whatever the cause, so a later start for the same URL can begin a
        // new download.
        this.downloaders.remove(url)
        if (this.downloaders.isEmpty()) stopForeground(true)
        // A DownloadException carrying CODE_CANCEL counts as a user cancel; every other exception
        // is reported as an error.
        if (exception is Downloader.DownloadException && exception.code == Downloader.DownloadException.CODE_CANCEL) {
            notifyStatus(pathSave, DownloadEvent.TYPE_CANCEL, message)
            EventBus.getDefault().post(DownloadEvent(DownloadEvent.TYPE_CANCEL, -1, bytes, url, pathSave))
        } else {
            notifyStatus(pathSave, DownloadEvent.TYPE_ERROR, message)
            EventBus.getDefault().post(DownloadEvent(DownloadEvent.TYPE_ERROR, -1, bytes, url, pathSave))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronized(syncLock) {
            // The extra is read as FbModel and handed on as the SModel that sendMessage expects.
            val model = intent?.getParcelableExtra<FbModel>(EXTRA_ITEM_MODEL)
            val action = intent?.action
            when {
                /* STOP ALL DOWNLOAD */
                action == ACTION_STOP_ALL_DOWNLOAD -> {
                    stopAllDownloads()
                }
                model != null -> {
                    when (action) {
                        ACTION_START_DOWNLOAD -> {
                            sendMessage(START_WHAT, model)
                        }
                        ACTION_STOP_DOWNLOAD -> {
                            sendMessage(STOP_WHAT, model)
                        }
                    }
                }
            }
        }
        // If the system kills the service, it is not recreated to replay this intent.
        return START_NOT_STICKY
    }


    /**
     * Event posted on EventBus for each outcome; code is -1 for cancel and error events, and bytes
     * is -1 when no downloader existed.
     */
    class DownloadEvent(val type: Int, val code: Int, val bytes: Long, val url: String, val pathSave: String) {
        companion object {
            val TYPE_ERROR = 0x2001
            val TYPE_COMPLETE = 0x1001
            val TYPE_CANCEL = 0x3001
        }
    }
}
