/*
 * Keeps a DAO of notes and a set of external note files in step. Reads expose active and trash
 * notes as LiveData straight from the DAO. Each write changes the database row first and then
 * calls NoteFileManager with the note's stored file name and trash flag. Insert needs the
 * generated id to build a file name, so it writes the row twice. syncWithExternalFiles works the
 * other way, pulling file contents into the database and then dropping rows whose file has gone.
 */
package com.garvifen.blocdenotas.data

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import java.io.File

class NoteRepository(
    private val context: Context,
    private val noteDao: NoteDao
) {
    private val TAG = "NoteRepository"
    val allNotes: LiveData<List<Note>> = noteDao.getAllActiveNotes()
    val trashNotes: LiveData<List<Note>> = noteDao.getTrashNotes()

    suspend fun getNoteById(id: Long): Note? = noteDao.getNoteById(id)

    /**
     * Sincroniza los archivos externos con la base de datos interna.
     * REGLA CRÍTICA: Solo se ejecuta borrado en la DB si existe evidencia real en disco.
     */
    suspend fun syncWithExternalFiles() {
        // 1. Escanear disco
        val filesOnDisk = NoteFileManager.scanForExternalFiles(context)
        // A file is keyed by its name together with its trash flag, so the same name inside and
        // outside the trash counts as two different files.
        val physicalFileKeys = filesOnDisk.map { it.fileName to it.isInTrash }.toSet()

        // 2. Actualizar o insertar desde disco
        filesOnDisk.forEach { ext ->
            val existingNote = noteDao.getNoteByFileNameAndStatus(ext.fileName, ext.isInTrash)
            if (existingNote == null) {
                noteDao.insert(
                    Note(
                        title = ext.title,
                        content = ext.content,
                        updatedAt = ext.lastModified,
                        fileName = ext.fileName,
                        isInTrash = ext.isInTrash
                    )
                )
            } else if (existingNote.updatedAt < ext.lastModified) {
                // An existing row is overwritten only when the file is strictly newer than
                // updatedAt; with equal timestamps the row is left alone.
                noteDao.update(existingNote.copy(
                    title = ext.title,
                    content = ext.content,
                    updatedAt = ext.lastModified
                ))
            }
        }

        // 3. LIMPIEZA CONSERVADORA
        val now = System.currentTimeMillis()
        val dbNotes = noteDao.getAllNotesList()
        
        // GUARDIA: Si el disco está vacío pero la DB tiene notas, abortar limpieza.
        if (filesOnDisk.isEmpty() && dbNotes.isNotEmpty()) {
            // An empty scan is treated as a failed read rather than an emptied folder, so no rows
            // are deleted on this pass.
            Log.w(TAG, "Sync: Storage return zero files. Aborting deletion to prevent data loss.")
            return
        }

        dbNotes.forEach { note ->
            val key = note.fileName to note.isInTrash
            // Solo borrar de DB si no existe en disco Y ha pasado suficiente tiempo desde la última edición
            val isProbablyDeleted = (now - note.updatedAt) >= 60000 // 1 minuto de seguridad
            // Rows with a blank fileName are never removed here. For example, a row last updated
            // 30000 ms ago with no file stays, while at 60000 ms or more it is deleted.
            if (note.fileName.isNotBlank() && key !in physicalFileKeys && isProbablyDeleted) {
                noteDao.delete(note)
                Log.i(TAG, "Sync: Deleted note from DB because file is missing: ${note.fileName}")
            }
        }
    }

    suspend fun insert(note: Note): Long {
        val newId = noteDao.insert(note)
        val others = noteDao.getAllNotesByTitleExcluding(note.title, newId)
        // The other notes with the same title, excluding this new id, are passed so the file name
        // can take them into account.
        val fName = NoteFileManager.buildFileName(context, note.title, newId, others)
        val finalNote = note.copy(id = newId, updatedAt = System.currentTimeMillis(), fileName = fName)
        noteDao.update(finalNote)
        NoteFileManager.saveToDocuments(context, fName, note.title, note.content, finalNote.isInTrash)
        return newId
    }

    suspend fun update(original: Note, newTitle: String, newContent: String) {
        val title = newTitle.trim()
        val content = newContent.trim()
        // Trimmed values are compared, so an edit that only changes surrounding whitespace returns
        // early and writes nothing.
        if (original.title.trim() == title && original.content.trim() == content) return
        
        val others = noteDao.getAllNotesByTitleExcluding(title, original.id)
        val newFName = NoteFileManager.buildFileName(context, title, original.id, others)
        val updated = original.copy(title = title, content = content, updatedAt = System.currentTimeMillis(), fileName = newFName)
        noteDao.update(updated)
        
        // The old file is removed only when the name changed and was set, using the original trash
        // flag where that file sits.
        if (newFName != original.fileName && original.fileName.isNotBlank()) {
            NoteFileManager.deleteFromDocuments(context, original.fileName, original.isInTrash)
        }
        NoteFileManager.saveToDocuments(context, newFName, title, content, updated.isInTrash)
    }

    suspend fun moveToTrash(note: Note) {
        // The fresh updatedAt also keeps sync from deleting this row for a minute if the moved
        // file is not yet found in the scan.
        val inTrash = note.copy(updatedAt = System.currentTimeMillis(), isInTrash = true)
        noteDao.update(inTrash)
        NoteFileManager.moveToTrash(context, note.fileName, true)
    }

    suspend fun restoreFromTrash(note: Note) {
        val out = note.copy(updatedAt = System.currentTimeMillis(), isInTrash = false)
        noteDao.update(out)
        NoteFileManager.moveToTrash(context, note.fileName, false)
    }

    suspend fun deletePermanently(note: Note) {
        // The row is deleted before the file, and the file is located with the note's current
        // trash flag.
        noteDao.delete(note)
        NoteFileManager.deleteFromDocuments(context, note.fileName, note.isInTrash)
    }

    /**
     * The lookup uses the same name and trash-flag pair that sync uses as its key.
     */
    fun getNoteFile(note: Note): File? = NoteFileManager.getFile(context, note.fileName, note.isInTrash)
}
