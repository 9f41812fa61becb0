/*
 * Declares the Room queries over the notes table. Two observable lists are split by the trash
 * flag, newest updatedAt first, and one-shot suspend lookups go by id, by file name within a trash
 * state, by title, or over all rows, beside plain insert, update and delete.
 */
package com.garvifen.blocdenotas.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteDao {

    @Query("SELECT * FROM notes WHERE isInTrash = 0 ORDER BY updatedAt DESC")
    fun getAllActiveNotes(): LiveData<List<Note>>

    @Query("SELECT * FROM notes WHERE isInTrash = 1 ORDER BY updatedAt DESC")
    fun getTrashNotes(): LiveData<List<Note>>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getNoteById(id: Long): Note?

    @Query("SELECT * FROM notes WHERE fileName = :fileName AND isInTrash = :isInTrash LIMIT 1")
    suspend fun getNoteByFileNameAndStatus(fileName: String, isInTrash: Boolean): Note?

    @Query("SELECT * FROM notes")
    suspend fun getAllNotesList(): List<Note>

    /**
     * Returns every other row with exactly this title; the row with the given id is left out.
     */
    @Query("SELECT * FROM notes WHERE title = :title AND id != :id")
    suspend fun getAllNotesByTitleExcluding(title: String, id: Long): List<Note>

    @Insert
    suspend fun insert(note: Note): Long

    @Update
    suspend fun update(note: Note)

    @Delete
    suspend fun delete(note: Note)
}
