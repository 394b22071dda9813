package com.soltara.sdownloader.sql

import com.soltara.sdownloader.fb.FbModel
import java.io.File
import java.io.Serializable

/**
 * A download as the screens show it, read from one ItemDownload row: title is the file name
 * without its extension, uri the address the file is downloaded from, url the link it was added
 * with, state the row's status.
 */
data class DownloadItem(
    val title: String?,
    val path: String?,
    val uri: String?,
    val url: String?,
    val duration: Long,
    val state: DownloadStatus?,
    val fileName: String?,
    val size: Long,
    val date: Long,
    val social: String?
) : Serializable {

    /**
     * The model the download service takes to start or stop this download: the service keys its
     * downloads by the model's url.
     */
    fun toModel(): FbModel {
        val model = FbModel()
        // Null fields are left unset on the model.
        social?.let { model.setType(it) }
        uri?.let { model.setPlayableUrl(it, false) }
        path?.let { model.setDstPath(it) }
        return model
    }

    companion object {
        /**
         * title is fileName without its extension: "clip.mp4" gives "clip".
         */
        fun from(entity: ItemDownloadEntity) = DownloadItem(
            File(entity.fileName).nameWithoutExtension,
            entity.path,
            entity.downloadUrl,
            entity.originUrl,
            entity.duration,
            entity.status,
            entity.fileName,
            entity.size,
            entity.date,
            entity.social
        )
    }
}
