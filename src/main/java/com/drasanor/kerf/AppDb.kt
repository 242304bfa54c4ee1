/*
 * Opens one shared Room database file, kerf.db, holding the notes table, and hands out its
 * NoteDao. getDatabase checks the volatile instance both outside and inside the lock, so
 * concurrent first calls build only one database, from the application context.
 */
package com.drasanor.kerf

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Note::class], version = 1, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): NoteDao

    companion object {
        @Volatile
        internal var instance: AppDb? = null

        fun getDatabase(context: Context): AppDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDb::class.java, "kerf.db")
                .build().also { instance = it }
        }
    }
}
