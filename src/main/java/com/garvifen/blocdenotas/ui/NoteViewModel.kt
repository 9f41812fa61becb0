/*
 * Exposes the repository's note and trash lists as LiveData and forwards note operations to it.
 * Sync and trash actions launch in viewModelScope and return their Job, so callers can wait for
 * them or cancel them. Insert, update and the id lookup are suspend functions that the caller runs
 * in its own coroutine.
 */
package com.garvifen.blocdenotas.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteRepository
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NoteViewModel(private val repository: NoteRepository) : ViewModel() {

    val allNotes: LiveData<List<Note>> = repository.allNotes
    val trashNotes: LiveData<List<Note>> = repository.trashNotes

    fun syncNotes(): Job = viewModelScope.launch {
        repository.syncWithExternalFiles()
    }

    /**
     * Builds a Note from only the title and content, leaving its other fields at Note's defaults,
     * and returns the repository's Long result.
     */
    suspend fun insert(title: String, content: String): Long {
        val note = Note(title = title, content = content)
        return repository.insert(note)
    }

    suspend fun update(note: Note, title: String, content: String) {
        repository.update(note, title, content)
    }

    fun delete(note: Note): Job = viewModelScope.launch {
        repository.moveToTrash(note)
    }

    fun restore(note: Note): Job = viewModelScope.launch {
        repository.restoreFromTrash(note)
    }

    fun deletePermanently(note: Note): Job = viewModelScope.launch {
        repository.deletePermanently(note)
    }

    suspend fun getNoteById(id: Long): Note? {
        return repository.getNoteById(id)
    }

    /**
     * Not a suspend function, so the repository call runs on the caller's thread.
     */
    fun getNoteFile(note: Note): File? {
        return repository.getNoteFile(note)
    }
}
