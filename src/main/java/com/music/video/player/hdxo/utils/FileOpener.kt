package com.music.video.player.hdxo.utils

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import com.music.video.player.hdxo.media.FileUris
import java.io.File

/**
 * Hands a downloaded file to another app (a viewer, player or share target, as the user picks)
 * through the FileProvider declared under "<package>.provider".
 */
object FileOpener {
    fun open(file: File, context: Context) {
        val uri = FileUris.getFileUri(context, file)
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Without this grant the receiving app cannot read the content uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, file.name))
    }
}
