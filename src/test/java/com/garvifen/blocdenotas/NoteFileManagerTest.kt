/*
 * Checks how NoteFileManager names note files and reads them back. Titles lose characters that are
 * invalid in file names, blank titles default to the untitled string, and repeated titles get a
 * numbered suffix. Scanned .txt and .md files under Documents and its .Trash split into title and
 * content.
 */
package com.garvifen.blocdenotas

import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteFileManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class NoteFileManagerTest : AppTest() {

    @Test
    fun fileNamesDropInvalidCharactersCountSiblingsAndDefaultBlankTitles() {
        // The characters : / * ? " < > | and \ are dropped and the outer spaces trimmed, leaving
        // "Plan AB".
        assertEquals("Plan AB.txt", NoteFileManager.buildFileName(app, " Plan: A/B*?\"<>|\\ ", 1, emptyList()))
        val untitled = app.getString(R.string.untitled) + ".txt"
        assertEquals(untitled, NoteFileManager.buildFileName(app, "  ", 1, emptyList()))
        val siblings = listOf(3L, 7L, 12L).map { Note(id = it, title = "Compra", content = "") }
        // With siblings 3, 7 and 12, id 9 gets (2) and id 2 gets no suffix, which matches counting
        // the siblings with a smaller id.
        assertEquals("Compra (2).txt", NoteFileManager.buildFileName(app, "Compra", 9, siblings))
        assertEquals("Compra.txt", NoteFileManager.buildFileName(app, "Compra", 2, siblings))

        addNote("Compra", "uno")
        addNote("Compra", "dos")
        // Two notes with one title get Compra.txt and Compra (1).txt in creation order, and each
        // file holds its own note's text.
        assertEquals(listOf("Compra.txt", "Compra (1).txt"), notes().map { it.fileName })
        assertEquals("Compra\n\ndos", File(documents, "Compra (1).txt").readText())
        // An older note renamed to a newer note's title leaves that note's file alone.
        addNote("Otra", "tres")
        runBlocking { repository.update(notes().first(), "Otra", "uno") }
        assertEquals("Otra\n\ntres", File(documents, "Otra.txt").readText())
    }

    @Test
    fun scannedFilesSplitIntoTitleAndContent() {
        File(documents, ".Trash").mkdirs()
        File(documents, "a.txt").writeText("Título\n\nCuerpo\nmás\n")
        File(documents, "b.md").writeText("\ncuerpo")
        File(documents, "c.txt").writeText("Una línea")
        File(documents, "d.pdf").writeText("no")
        File(documents, ".Trash/e.txt").writeText("Tirada\n\nx")
        val found = NoteFileManager.scanForExternalFiles(app).associateBy { it.fileName }
        // The pdf is skipped, and the file in .Trash is still found, flagged as in the trash.
        assertEquals(setOf("a.txt", "b.md", "c.txt", "e.txt"), found.keys)
        assertEquals("Título" to "Cuerpo\nmás", found.getValue("a.txt").let { it.title to it.content })
        // A file that starts with a newline has no title line, so the title falls back to the file
        // name without its extension, here "b".
        assertEquals("b" to "cuerpo", found.getValue("b.md").let { it.title to it.content })
        // A single line serves as both title and content.
        assertEquals("Una línea" to "Una línea", found.getValue("c.txt").let { it.title to it.content })
        assertTrue(found.getValue("e.txt").isInTrash)
        // The expected time is the file's modified time rounded down to whole seconds, so 1234567
        // ms becomes 1234000.
        assertEquals(File(documents, "a.txt").lastModified() / 1000 * 1000, found.getValue("a.txt").lastModified)
    }
}
