package com.soltara.sdownloader

import android.content.Context
import com.soltara.sdownloader.utils.DownloadFlags
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one url over HTTP(S) into pathSave on its own thread. Progress goes to the listener as
 * onDownloadComplete with codes below CODE_COMPLETE (the percent done, when the server gives the
 * length), the end as onDownloadComplete(CODE_COMPLETE); a failure, or a cancel as a
 * DownloadException(CODE_CANCEL), as onDownloadFailed. The partial file of a failed or cancelled
 * download is deleted. The type (the cookie was already chosen by it), the time (already in
 * the thread's name), the context and the extension (the service always gives pathSave) are not
 * needed here.
 */
class Downloader(
    type: String?,
    context: Context,
    private val url: String,
    time: Long,
    name: String,
    extension: String,
    private val listener: DownloadListener,
    private val modelCookie: String?,
    private val parsedCookie: String?
) : Thread(name) {

    /**
     * Must be set by withPathSave before start(). Without it, run returns at once with no callback
     * and no change to the running count.
     */
    private var pathSave: String? = null

    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    fun withPathSave(pathSave: String): Downloader {
        this.pathSave = pathSave
        return this
    }

    fun getPathSave(): String? = pathSave

    /**
     * Stops the download; the thread then reports DownloadException(CODE_CANCEL). Closing the
     * connection wakes a read that is waiting on the network; it is closed on a thread of its own,
     * since the JVM's HttpURLConnection waits for that read to return before it closes.
     */
    fun cancel() {
        // Set before the disconnect, so the read error the disconnect causes is reported as a
        // cancel.
        cancelled = true
        Thread { connection?.disconnect() }.start()
    }

    override fun run() {
        val path = pathSave ?: return
        val file = File(path)
        var bytes = 0L
        // Decremented in finally, so the count goes back down on success, failure and cancel
        // alike.
        DownloadFlags.running.incrementAndGet()
        try {
            // A cancel before the start never opens a connection.
            if (cancelled) throw DownloadException(DownloadException.CODE_CANCEL)
            val conn = URL(url).openConnection() as HttpURLConnection
            connection = conn
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            (modelCookie ?: parsedCookie)?.let { conn.setRequestProperty("Cookie", it) }
            val responseCode = conn.responseCode
            if (responseCode !in 200..299) {
                // For example "HTTP 404 Not Found"; with no message the trailing space is trimmed
                // away.
                throw IOException("HTTP $responseCode ${conn.responseMessage ?: ""}".trim())
            }
            // Read from the header: getContentLengthLong needs API 24.
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            // Creates missing parent folders; an existing file at the path is overwritten.
            file.parentFile?.mkdirs()
            var lastCode = -1
            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        if (cancelled) throw DownloadException(DownloadException.CODE_CANCEL)
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        bytes += read
                        // With no Content-Length (-1) or a length of 0, no progress is reported;
                        // only the end is.
                        if (total > 0) {
                            // 512 of 2048 bytes gives 25. The value is capped at 99, so 100 is
                            // sent only after the stream ends, even if the server sends more than
                            // it announced. Each percent is reported once.
                            val code = (bytes * 100 / total).toInt().coerceAtMost(CODE_COMPLETE - 1)
                            if (code != lastCode) {
                                lastCode = code
                                listener.onDownloadComplete(code, bytes, url, path, null)
                            }
                        }
                    }
                }
            }
            // A cancel during the last read still ends as a cancel, not as complete.
            if (cancelled) throw DownloadException(DownloadException.CODE_CANCEL)
            listener.onDownloadComplete(CODE_COMPLETE, bytes, url, path, file.name)
        } catch (e: Exception) {
            // The partial file is removed; bytes still reports how much had been written.
            file.delete()
            // After a cancel, every error (including the one the disconnect causes) is reported as
            // CODE_CANCEL with a null message.
            val error = if (cancelled) DownloadException(DownloadException.CODE_CANCEL) else e
            listener.onDownloadFailed(error, bytes, url, path, if (cancelled) null else e.message)
        } finally {
            // connection is null when the failure came before the connection was opened.
            connection?.disconnect()
            DownloadFlags.running.decrementAndGet()
        }
    }

    interface DownloadListener {
        fun onDownloadComplete(code: Int, bytes: Long, url: String, pathSave: String, message: String?)

        fun onDownloadFailed(exception: Exception, bytes: Long, url: String, pathSave: String, message: String?)
    }

    class DownloadException(val code: Int) : Exception() {
        companion object {
            const val CODE_CANCEL = 1
        }
    }

    companion object {
        /** The last code; the ones below it are the percent downloaded. */
        const val CODE_COMPLETE = 100
        private const val BUFFER_SIZE = 8192
        private const val TIMEOUT_MS = 30_000
    }
}
