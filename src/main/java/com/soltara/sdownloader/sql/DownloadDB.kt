package com.soltara.sdownloader.sql

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The downloads database. Room.databaseBuilder finds the hand-written DownloadDB_Impl of this
 * package by name, so the two classes must stay in the same package.
 */
@Database(entities = [ItemDownloadEntity::class], version = 1, exportSchema = false)
abstract class DownloadDB : RoomDatabase() {

    abstract fun getItemDownloadDao(): ItemDownloadDao

    companion object {
        private const val DB_NAME = "download_db"

        @Volatile
        private var instance: DownloadDB? = null
        /**
         * Read and written only inside synchronized(this).
         */
        private var instanceContext: Context? = null

        /**
         * One database per application context; a new application context (a new process, or a
         * new test application) opens its own.
         */
        fun getInstance(context: Context): DownloadDB {
            // Falls back to the given context when it has no application context.
            val appContext = context.applicationContext ?: context
            synchronized(this) {
                val current = instance
                // Compared by identity: only the same application context object reuses the open
                // database.
                if (current != null && instanceContext === appContext) return current
                // Otherwise a new database is built, and it becomes the one current() returns.
                return Room.databaseBuilder(appContext, DownloadDB::class.java, DB_NAME).build().also {
                    instance = it
                    instanceContext = appContext
                }
            }
        }

        /**
         * The database opened last, for callers that have no Context; null before the first
         * getInstance.
         */
        fun current(): DownloadDB? = instance
    }
}
