/*
 * Adapts the DownloadManagerService base class to this app by supplying its foreground
 * notification and handling each download's outcome through DownloadStorage and DownloadNotifier.
 * Callers use startDownload and cancelDownload, which send start or stop intents to this service.
 * Outcomes arrive in notifyStatus keyed by the save path, which is also the key for every storage
 * update.
 */
package com.music.video.player.hdxo.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.soltara.sdownloader.DownloadManagerService
import com.soltara.sdownloader.fb.FbModel
import com.soltara.sdownloader.fb.SModel
import com.soltara.sdownloader.sql.DownloadStatus
import com.soltara.sdownloader.utils.DownloadStorage
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.activity.DownloadActivity
import notifier.DownloadNotifier

class MyDownloadService: DownloadManagerService() {
    override fun createForegroundNotification(): Notification {
        val stopIntent = Intent(this, MyDownloadService::class.java)

        // Tapping the notification's Stop action sends this intent back to this same service.
        stopIntent.action = ACTION_STOP_ALL_DOWNLOAD
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuilt notification reuses one
        // PendingIntent for the stop action.
        val stopPendingIntent = PendingIntent.getService(
            this,
            0,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(getString(R.string.download))
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setOngoing(true)
        builder.setContentText(getString(R.string.download_in_progress))
        // Because indeterminate is true, the bar animates without a fixed position, so the 100 and
        // 50 values are not shown.
        builder.setProgress(100, 50, true)
        builder.addAction(R.drawable.ic_stop, getString(R.string.stop), stopPendingIntent)
        return builder.build()
    }

    override fun notifyStatus(pathSave: String, type: Int, message: String?) {
        // There is no else branch, so event types other than these three are ignored.
        when (type) {
            DownloadEvent.TYPE_COMPLETE -> {
                // Only the complete branch passes a Context here; the error and cancel branches
                // pass null.
                DownloadStorage.updateStatus(this,pathSave, DownloadStatus.DOWNLOADED)
                DownloadStorage.updateTimestamp(pathSave, System.currentTimeMillis())
                DownloadStorage.refreshItem(pathSave)
                DownloadStorage.markComplete(pathSave) { }
                // compareAndSet only flips the flag from false to true, so repeated completions
                // leave it set without writing again.
                DownloadActivity.exitPending.compareAndSet(false, true)
                DownloadNotifier.onComplete(message)
            }
            DownloadEvent.TYPE_ERROR -> {
                DownloadStorage.updateStatus(null,pathSave, DownloadStatus.FAILED)
                DownloadStorage.markFailed(pathSave) { }
                DownloadNotifier.onError(message)
            }
            // Unlike the complete and error branches, a cancel only updates the status and tells
            // the notifier, with no mark call.
            DownloadEvent.TYPE_CANCEL -> {
                DownloadStorage.updateStatus(null,pathSave, DownloadStatus.CANCEL)
                DownloadNotifier.onCancel(message)
            }
        }
    }

    companion object {
        fun startDownload(context: Context, item: SModel) {
            val intent = Intent(context, MyDownloadService::class.java)
            intent.action = DownloadManagerService.ACTION_START_DOWNLOAD
            // Only Facebook items are passed along as an extra
            if (item is FbModel) {
                intent.putExtra(DownloadManagerService.EXTRA_ITEM_MODEL, item)
            }
            // startService can throw, for example when the app is in the background on Android 8
            // or later; the failure is logged and told to the user, and the row stays DOWNLOADING
            // for DownloadHelper.restartService.
            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                DownloadNotifier.onError(e.message)
            }
        }

        fun cancelDownload(context: Context, item: SModel) {
            val intent = Intent(context, MyDownloadService::class.java)
            intent.action = DownloadManagerService.ACTION_STOP_DOWNLOAD
            if (item is FbModel) {
                intent.putExtra(DownloadManagerService.EXTRA_ITEM_MODEL, item)
            }
            // Unlike startDownload, a failed stop is only printed and is not reported to the user.
            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
