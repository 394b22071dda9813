package notifier

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.music.video.player.hdxo.R
import com.soltara.sdownloader.utils.DownloadHelper

/**
 * Tells the user how a download ended, with a toast on the main thread; message is the downloader's
 * (the file name when complete, the error when failed). Uses the application context the download
 * screen attached (DownloadHelper.attach); before that there is no one to tell.
 */
object DownloadNotifier {
    fun onComplete(message: String?) {
        tell(R.string.download_complete, message)
    }

    fun onError(message: String?) {
        tell(R.string.download_failed, message)
    }

    fun onCancel(message: String?) {
        tell(R.string.download_cancelled, message)
    }

    private fun tell(textId: Int, message: String?) {
        // Before attach there is no context, and the message is dropped.
        val context: Context = DownloadHelper.appContext ?: return
        // Callers may be on any thread, so the toast is shown from the main looper.
        Handler(Looper.getMainLooper()).post {
            val text = context.getString(textId)
            // A null or empty message shows the label alone; otherwise it reads "label: message".
            Toast.makeText(context, if (message.isNullOrEmpty()) text else "$text: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
