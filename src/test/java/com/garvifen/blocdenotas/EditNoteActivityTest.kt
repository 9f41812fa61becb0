/*
 * Drives EditNoteActivity directly. One test checks that a blank note stores no row, and that a
 * whitespace-only change to an existing note touches neither its row nor its file. The other
 * checks that a draft comes back only for the note it was typed for.
 */
package com.garvifen.blocdenotas

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.garvifen.blocdenotas.data.DraftManager
import com.garvifen.blocdenotas.ui.EditNoteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class EditNoteActivityTest : AppTest() {

    /**
     * EXTRA_NOTE_ID is put only when an id is given, so editor() opens the editor for a new note.
     */
    private fun editor(noteId: Long? = null) = Robolectric.buildActivity(
        EditNoteActivity::class.java,
        Intent(app, EditNoteActivity::class.java).apply { noteId?.let { putExtra(EditNoteActivity.EXTRA_NOTE_ID, it) } }
    ).setup()

    private fun field(activity: EditNoteActivity, id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun blankNoteStoresNothingAndUnchangedTextWritesNothing() {
        val blank = editor().get()
        field(blank, R.id.editTitle).setText("  ")
        field(blank, R.id.editContent).setText("\n")
        blank.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(blank.isFinishing)
        assertTrue(notes().isEmpty())

        val note = addNote("Fija", "igual")
        // The modified time is pinned to a known value so the last check can prove the file was
        // not rewritten.
        val file = File(documents, "Fija.txt").apply { setLastModified(1_000_000_000_000) }
        val same = editor(note.id).get()
        waitUntil { field(same, R.id.editTitle).text.toString() == "Fija" }
        // Only a trailing space is added; the assertions below expect this to count as no change.
        field(same, R.id.editContent).setText("igual ")
        same.findViewById<View>(R.id.buttonSave).performClick()
        waitUntil { same.isFinishing }
        assertEquals(listOf(note), notes())
        assertEquals(1_000_000_000_000, file.lastModified())
    }

    @Test
    fun draftReopensOnlyForTheNoteItWasTypedFor() {
        val a = addNote("A", "a")
        val b = addNote("B", "b")
        val first = editor(a.id)
        waitUntil { field(first.get(), R.id.editTitle).text.toString() == "A" }
        field(first.get(), R.id.editContent).setText("borrador de A")
        // Destroying the editor without saving leaves the draft tagged with note A's id.
        first.pause().stop().destroy()
        assertEquals(a.id, DraftManager.getDraftNoteId(app))

        val other = editor(b.id).get()
        waitUntil { field(other, R.id.editTitle).text.toString() == "B" }
        assertEquals("b", field(other, R.id.editContent).text.toString())
        // An editor for a new note also ignores A's draft.
        assertEquals("", field(editor().get(), R.id.editContent).text.toString())

        val again = editor(a.id).get()
        waitUntil { field(again, R.id.editContent).text.toString() == "borrador de A" }
    }
}
