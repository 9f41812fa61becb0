/*
 * Tests how the repository syncs notes with text files in the documents folder. Each test seeds
 * notes through the inherited dao, writes files to disk, and runs syncWithExternalFiles in
 * runBlocking. It then reads the notes back by fileName to see which were added, updated from
 * their file, kept or removed.
 */
package com.garvifen.blocdenotas

import com.garvifen.blocdenotas.data.Note
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class NoteRepositoryTest : AppTest() {

    /**
     * This is two minutes before now. Notes stamped with it count as older than files written
     * during the test, unlike a note stamped with the current time.
     */
    private val longAgo = System.currentTimeMillis() - 120_000

    private fun noteWithFile(fileName: String, updatedAt: Long) = runBlocking {
        dao.insert(Note(title = fileName, content = "", updatedAt = updatedAt, fileName = fileName))
    }

    @Test
    fun syncAddsNewFilesUpdatesFromNewerOnesAndRemovesOldNotesWithoutFile() {
        noteWithFile("gone.txt", longAgo)
        noteWithFile("recent.txt", System.currentTimeMillis())
        noteWithFile("changed.txt", longAgo)
        documents.mkdirs()
        File(documents, "changed.txt").writeText("Cambiada\n\nnuevo")
        File(documents, "new.txt").writeText("Nueva\n\ncontenido")
        runBlocking { repository.syncWithExternalFiles() }
        val byFile = notes().associateBy { it.fileName }
        assertEquals(setOf("recent.txt", "changed.txt", "new.txt"), byFile.keys)
        // The test expects the first line of the file to become the title and the text after the
        // blank line to become the content, so "Cambiada\n\nnuevo" gives Cambiada and nuevo.
        assertEquals("Cambiada" to "nuevo", byFile.getValue("changed.txt").let { it.title to it.content })
        assertEquals("Nueva" to "contenido", byFile.getValue("new.txt").let { it.title to it.content })
    }

    @Test
    fun syncRemovesNothingWhenNoFileIsFound() {
        noteWithFile("gone.txt", longAgo)
        runBlocking { repository.syncWithExternalFiles() }
        // No file is written, so the documents folder is never created, and even the old note
        // without a file is kept.
        assertEquals(listOf("gone.txt"), notes().map { it.fileName })
    }
}
