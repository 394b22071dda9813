/*
 * Rows are addressed by path in every query except getAll. Each update changes one column in every
 * row with that path, and a path with no row changes nothing.
 */
package com.soltara.sdownloader.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Queries on ItemDownload; implemented by hand in ItemDownloadDao_Impl (no annotation processor
 * runs), so the annotations here document what that class does.
 */
@Dao
interface ItemDownloadDao {
    /**
     * When the new row conflicts with one already stored, the stored row is deleted and the new
     * one written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ItemDownloadEntity)

    /**
     * Newest first by the date column.
     */
    @Query("SELECT * FROM ItemDownload ORDER BY date DESC")
    fun getAll(): List<ItemDownloadEntity>

    @Query("SELECT * FROM ItemDownload WHERE path = :path LIMIT 1")
    fun getByPath(path: String): ItemDownloadEntity?

    @Query("UPDATE ItemDownload SET status = :status WHERE path = :path")
    fun updateStatus(path: String, status: DownloadStatus)

    @Query("UPDATE ItemDownload SET date = :date WHERE path = :path")
    fun updateDate(path: String, date: Long)

    @Query("UPDATE ItemDownload SET size = :size WHERE path = :path")
    fun updateSize(path: String, size: Long)

    @Query("UPDATE ItemDownload SET percent = :percent WHERE path = :path")
    fun updatePercent(path: String, percent: Int)

    /**
     * The increment happens inside SQL, so no read is needed before the write.
     */
    @Query("UPDATE ItemDownload SET countReDownFail = countReDownFail + 1 WHERE path = :path")
    fun increaseFailCount(path: String)
}
