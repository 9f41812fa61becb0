/*
 * Exercises each user job from MainActivity through the editor and the trash screen: listing,
 * creating, editing, drafting, trashing, selecting, sharing and granting storage access. Screens
 * are chained by follow, which takes the intent the previous activity started and builds the next
 * activity from it, while back resumes the earlier screen. List rows are read through rows, which
 * waits until Room has delivered the expected count. Files are checked directly under Documents
 * and Documents/.Trash, and stored notes through notes().
 */
package com.garvifen.blocdenotas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvifen.blocdenotas.data.DraftManager
import com.garvifen.blocdenotas.ui.EditNoteActivity
import com.garvifen.blocdenotas.ui.TrashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Each job of the app, used as a person would, from MainActivity. */
class JobsTest : AppTest() {

    /**
     * setup() carries the activity through create, start, resume and visible, so it is on screen
     * and its list has begun loading.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Starts the activity that [from] started last, as Android would, and checks its class. */
    private fun <T : Activity> follow(from: ActivityController<*>, type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent it returns from the queue, so each follow
        // consumes one started activity.
        val intent = shadowOf(from.get()).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // The caller is paused and stopped but not destroyed, as when a new screen covers it; back
        // later brings it forward again.
        from.pause().stop()
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun back(to: ActivityController<*>) {
        // Brings the stopped screen back through restart, start and resume, as on returning to it
        // from the next screen.
        to.restart().start().resume()
    }

    private fun type(editor: ActivityController<EditNoteActivity>, title: String, content: String) {
        editor.get().findViewById<EditText>(R.id.editTitle).setText(title)
        editor.get().findViewById<EditText>(R.id.editContent).setText(content)
    }

    private fun save(editor: ActivityController<EditNoteActivity>) {
        editor.get().findViewById<View>(R.id.buttonSave).performClick()
        // The activity may finish only after work on Room's threads, so the main looper is run
        // until it does; destroy then ends the editor's lifecycle.
        waitUntil { editor.get().isFinishing }
        editor.pause().stop().destroy()
    }

    private fun sharedIntent(activity: Activity): Intent {
        // Sharing goes through a chooser titled with the share_note string; the intent offered to
        // other apps is its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_note), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The getParcelableExtra overload taking a class needs API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun notesList(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerViewNotes)
    private fun toolbar(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar)

    @Test
    fun listShowsActiveNotesNewestFirst() {
        addNote("Antigua", "primera")
        addNote("", "sin título")
        // The trashed note must not be listed, so only two rows are expected.
        moveToTrash(addNote("Tirada", "x"))
        val main = startMain().get()
        val rows = rows(notesList(main), 2)
        // The untitled note is newer, so it comes first and shows the no_title text in place of
        // its empty title.
        assertEquals(main.getString(R.string.no_title), text(rows[0], R.id.textTitle))
        assertEquals("sin título", text(rows[0], R.id.textContent))
        assertEquals("Antigua", text(rows[1], R.id.textTitle))
        assertTrue(text(rows[1], R.id.textDate).contains(" · "))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.buttonShare).visibility)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.buttonDelete).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.textEmptyState).visibility)
        assertEquals(main.getString(R.string.app_name), toolbar(main).title)
        // The toolbar's navigation button leads to the trash, as its content description says.
        assertEquals(main.getString(R.string.go_to_trash), navigationButton(toolbar(main)).contentDescription)
    }

    @Test
    fun newNoteIsStoredAndWrittenToDocuments() {
        val main = startMain()
        main.get().findViewById<View>(R.id.fabAddNote).performClick()
        val editor = follow(main, EditNoteActivity::class.java)
        // The add button opens the editor without a note id, that is, for a new note.
        assertFalse(editor.intent.hasExtra(EditNoteActivity.EXTRA_NOTE_ID))
        type(editor, "Compra", "Pan y leche")
        save(editor)
        back(main)
        val row = rows(notesList(main.get()), 1)[0]
        assertEquals("Compra", text(row, R.id.textTitle))
        assertEquals("Pan y leche", text(row, R.id.textContent))
        // The file is named after the title plus .txt and holds the title, a blank line, then the
        // content: "Compra" gives Compra.txt holding "Compra\n\nPan y leche".
        assertEquals("Compra\n\nPan y leche", File(documents, "Compra.txt").readText())
    }

    @Test
    fun editingRenamesTheFileAndUpdatesTheRow() {
        addNote("Idea", "uno")
        val main = startMain()
        rows(notesList(main.get()), 1)[0].performClick()
        val editor = follow(main, EditNoteActivity::class.java)
        val title = editor.get().findViewById<EditText>(R.id.editTitle)
        waitUntil { title.text.toString() == "Idea" }
        assertEquals("uno", editor.get().findViewById<EditText>(R.id.editContent).text.toString())
        // Spaces around the title and content are typed on purpose; the row and the file below
        // expect them trimmed.
        type(editor, "Idea nueva ", " dos ")
        save(editor)
        back(main)
        // Rows are fetched again each time because the list rebinds when Room delivers the updated
        // note.
        waitUntil { text(rows(notesList(main.get()), 1)[0], R.id.textTitle) == "Idea nueva" }
        assertEquals("dos", text(rows(notesList(main.get()), 1)[0], R.id.textContent))
        assertEquals("Idea nueva\n\ndos", File(documents, "Idea nueva.txt").readText())
        // The old file is gone, so a title change renames the file instead of copying it.
        assertFalse(File(documents, "Idea.txt").exists())
    }

    @Test
    fun leftEditorKeepsADraftThatReopens() {
        val main = startMain()
        main.get().findViewById<View>(R.id.fabAddNote).performClick()
        val editor = follow(main, EditNoteActivity::class.java)
        type(editor, "Borrador", "a medias")
        // Back leaves without saving; the editor and the main screen are then destroyed, as when
        // the app is closed.
        editor.get().onBackPressedDispatcher.onBackPressed()
        editor.pause().stop().destroy()
        main.destroy()

        val again = startMain()
        // No button is clicked: with a draft stored, the new main screen opens the editor by
        // itself.
        val reopened = follow(again, EditNoteActivity::class.java)
        assertEquals("Borrador", reopened.get().findViewById<EditText>(R.id.editTitle).text.toString())
        assertEquals("a medias", reopened.get().findViewById<EditText>(R.id.editContent).text.toString())
        save(reopened)
        // Saving clears the draft and stores exactly one note.
        assertFalse(DraftManager.hasDraft(app))
        assertEquals(listOf("Borrador"), notes().map { it.title })
    }

    @Test
    fun deleteButtonMovesTheNoteToTheTrashAfterAsking() {
        addNote("Vieja", "texto")
        val main = startMain().get()
        val delete = rows(notesList(main), 1)[0].findViewById<View>(R.id.buttonDelete)
        delete.performClick()
        var dialog = latestDialog()
        assertEquals(main.getString(R.string.delete_note_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling leaves the note and its file in Documents.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(File(documents, "Vieja.txt").exists())

        delete.performClick()
        dialog = latestDialog()
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The empty state shows once Room delivers an empty active list.
        waitUntil { main.findViewById<View>(R.id.textEmptyState).visibility == View.VISIBLE }
        assertFalse(File(documents, "Vieja.txt").exists())
        // The file moves to Documents/.Trash under the same name and with the same text.
        assertEquals("Vieja\n\ntexto", File(documents, ".Trash/Vieja.txt").readText())
    }

    @Test
    fun selectionModeTrashesTheSelectedNotes() {
        addNote("Uno", "1")
        addNote("Dos", "2")
        val main = startMain().get()
        val menu = toolbar(main).menu
        var rows = rows(notesList(main), 2)
        // A long click enters selection mode with that row selected; rows are read again because
        // they rebind.
        rows[0].performLongClick()
        rows = rows(notesList(main), 2)
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.checkBoxSelection).visibility)
        // In selection mode rows show checkboxes instead of delete buttons, and the toolbar title
        // is the count of selected notes.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.buttonDelete).visibility)
        assertTrue(menu.findItem(R.id.action_delete_selected).isVisible)
        assertEquals("1", toolbar(main).title)
        // A plain click in selection mode adds that row, raising the count to 2.
        rows[1].performClick()
        assertEquals("2", toolbar(main).title)

        // The first back leaves selection mode without finishing, hides the selection actions and
        // restores the app name.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        assertFalse(menu.findItem(R.id.action_share_selected).isVisible)
        assertEquals(main.getString(R.string.app_name), toolbar(main).title)

        rows(notesList(main), 2)[0].performLongClick()
        rows(notesList(main), 2)[1].performClick()
        // Deleting the selection asks once with the delete_note_title dialog, then both files end
        // up in .Trash.
        menu.performIdentifierAction(R.id.action_delete_selected, 0)
        assertEquals(main.getString(R.string.delete_note_title), dialogTitle(latestDialog()))
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.findViewById<View>(R.id.textEmptyState).visibility == View.VISIBLE }
        assertEquals(setOf("Uno.txt", "Dos.txt"), File(documents, ".Trash").list()!!.toSet())

        // A note added while the screen is open still reaches the list through the observed query.
        addNote("Tres", "3")
        rows(notesList(main), 1)[0].performLongClick()
        // In selection mode the navigation button cancels the selection and does not open the
        // trash, so no activity is started.
        navigationButton(toolbar(main)).performClick()
        assertEquals(View.GONE, rows(notesList(main), 1)[0].findViewById<View>(R.id.checkBoxSelection).visibility)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun shareSendsFileUrisOrPlainText() {
        addNote("A", "a")
        addNote("B", "b")
        val main = startMain().get()
        // Row 0 is B, the newer note; sharing one note sends its file as a content URI from the
        // app's FileProvider with read permission granted.
        rows(notesList(main), 2)[0].findViewById<View>(R.id.buttonShare).performClick()
        val one = sharedIntent(main)
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals(Uri.parse("content://com.garvifen.blocdenotas.fileprovider/documents/B.txt"),
            one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(one.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Two selected notes go out together with SEND_MULTIPLE, as a URI list that is also
        // carried in ClipData.
        rows(notesList(main), 2)[0].performLongClick()
        rows(notesList(main), 2)[1].performClick()
        toolbar(main).menu.performIdentifierAction(R.id.action_share_selected, 0)
        val both = sharedIntent(main)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.action)
        assertEquals(2, both.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals(2, both.clipData!!.itemCount)

        // With both files deleted, sharing falls back to plain text: each note as title, blank
        // line and content, newest first, joined by a "---" line.
        File(documents, "A.txt").delete()
        File(documents, "B.txt").delete()
        rows(notesList(main), 2)[0].performLongClick()
        rows(notesList(main), 2)[1].performClick()
        toolbar(main).menu.performIdentifierAction(R.id.action_share_selected, 0)
        val plain = sharedIntent(main)
        assertEquals(Intent.ACTION_SEND, plain.action)
        assertEquals("B\n\nb\n\n---\n\nA\n\na", plain.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storageAccessIsAskedAndTheSyncTakesInFiles() {
        documents.mkdirs()
        // A file placed before start while all-files access is off must not be taken in until
        // access is granted.
        File(documents, "lista.txt").writeText("Lista\n\nhuevos")
        setAllFilesAccess(false)
        val main = startMain()
        // Without access, the start shows a dialog asking for it.
        val dialog = latestDialog()
        assertEquals(main.get().getString(R.string.permission_manage_storage_title), dialogTitle(dialog))
        // Accepting starts the system settings page for this package's all-files access and waits
        // for its result.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(main.get()).peekNextStartedActivityForResult() != null }
        val settings = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals(Uri.parse("package:com.garvifen.blocdenotas"), settings.intent.data)
        // Returning with RESULT_CANCELED while access is still off shows the denial toast and
        // imports nothing.
        shadowOf(main.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(main.get().getString(R.string.permission_denied_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(notes().isEmpty())

        setAllFilesAccess(true)
        // Once access is on, the resume runs the sync, which turns lista.txt into a note split at
        // its blank line.
        main.pause().resume()
        val row = rows(notesList(main.get()), 1)[0]
        assertEquals("Lista", text(row, R.id.textTitle))
        assertEquals("huevos", text(row, R.id.textContent))

        // Below SDK 30 the read permission is asked; once refused, a resume does not ask again.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Android 10 and set back in finally so the rest of the run sees the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val older = startMain()
            val asked = shadowOf(older.get()).lastRequestedPermission
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions.single())
            older.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            older.pause().resume()
            // The same request object is still the last one, so the resume after a refusal asked
            // nothing new.
            assertSame(asked, shadowOf(older.get()).lastRequestedPermission)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun trashListsDeletesAndSharesTrashedNotes() {
        // Three trashed notes; Última is the newest and so the first row in the trash list.
        moveToTrash(addNote("Fuera", "1"))
        moveToTrash(addNote("Otra", "2"))
        moveToTrash(addNote("Última", "3"))
        val main = startMain()
        navigationButton(toolbar(main.get())).performClick()
        val trash = follow(main, TrashActivity::class.java).get()
        val list = trash.findViewById<RecyclerView>(R.id.recyclerViewTrash)
        waitUntil { toolbar(trash).title == trash.getString(R.string.trash_title) }
        // Deleting from the trash asks with delete_permanently_message, then removes the file for
        // good.
        rows(list, 3)[0].findViewById<View>(R.id.buttonDelete).performClick()
        assertEquals(trash.getString(R.string.delete_permanently_message),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting for two rows lets the deletion finish before the file is checked.
        rows(list, 2)
        assertFalse(File(documents, ".Trash/Última.txt").exists())

        rows(list, 2)[0].performLongClick()
        rows(list, 2)[1].performClick()
        toolbar(trash).menu.performIdentifierAction(R.id.action_share_selected, 0)
        val shared = sharedIntent(trash)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        // One more selected note is deleted, which leaves one row.
        rows(list, 2)[0].performLongClick()
        toolbar(trash).menu.performIdentifierAction(R.id.action_delete_selected, 0)
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        rows(list, 1)[0].performLongClick()
        // The first back only leaves selection mode; the second finishes the trash screen.
        trash.onBackPressedDispatcher.onBackPressed()
        assertFalse(trash.isFinishing)
        assertEquals(View.GONE, rows(list, 1)[0].findViewById<View>(R.id.checkBoxSelection).visibility)
        trash.onBackPressedDispatcher.onBackPressed()
        assertTrue(trash.isFinishing)
        // Of three trashed files one remains: one was deleted alone and one through the selection.
        assertEquals(1, File(documents, ".Trash").list()!!.size)
    }
}
