package com.soltara.sdownloader.sql

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the ItemDownload table, in the column order of DownloadDB_Impl's CREATE TABLE.
 * The file's path is the key; status is stored as the enum's name (nullable TEXT).
 */
@Entity(tableName = "ItemDownload")
data class ItemDownloadEntity(
    val originUrl: String,
    val downloadUrl: String,
    @PrimaryKey val path: String,
    val preview: String,
    val fileName: String,
    val social: String,
    val duration: Long,
    val size: Long,
    val quality: String?,
    val percent: Int,
    val countReDownFail: Int,
    val extension: String,
    val date: Long,
    val status: DownloadStatus?
)
