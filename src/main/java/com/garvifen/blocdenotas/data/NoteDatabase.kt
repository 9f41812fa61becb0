/*
 * Builds the app's one Room database, notes_database at version 1 over the Note entity, and hands
 * out its DAO.
 */
package com.garvifen.blocdenotas.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Note::class], version = 1, exportSchema = false)
abstract class NoteDatabase : RoomDatabase() {

    abstract fun noteDao(): NoteDao

    companion object {
        @Volatile
        private var INSTANCE: NoteDatabase? = null

        /** Una sola instancia para toda la aplicación. */
        fun getDatabase(context: Context): NoteDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so that two threads passing the first null check
                // build only one database; the application context keeps no activity alive.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, NoteDatabase::class.java, "notes_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
