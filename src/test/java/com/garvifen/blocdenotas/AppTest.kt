package com.garvifen.blocdenotas

import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteDatabase
import com.garvifen.blocdenotas.data.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.MediaProviderStandIn
import java.io.File
import java.nio.file.Files

/**
 * The phone's part for every test: one external storage root (with Documents/ in it), all-files
 * access, and the media provider stand-in; and a fresh database for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** The same root for the whole run: FileProvider caches its roots per authority. */
        val storageRoot: File = Files.createTempDirectory("external-storage").toFile()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val documents get() = File(storageRoot, "Documents")

    @Before
    fun setUpPhone() {
        storageRoot.listFiles()?.forEach { it.deleteRecursively() }
        ShadowEnvironment.setExternalStorageDirectory(storageRoot.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storageRoot.toPath())
        ShadowEnvironment.addExternalDir(storageRoot.absolutePath)
        setAllFilesAccess(true)
        Robolectric.setupContentProvider(MediaProviderStandIn::class.java, "media")
    }

    @After
    fun closeDatabase() {
        val instance = NoteDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as NoteDatabase?)?.close()
        instance.set(null, null)
    }

    fun setAllFilesAccess(allowed: Boolean) {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        shadowOf(appOps).setMode(
            "android:manage_external_storage", app.applicationInfo.uid, app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
    }

    /** Runs the main looper until [condition] holds; Room works on its own threads meanwhile. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition not met within 10 s" }
            Thread.sleep(5)
        }
    }

    val dao get() = NoteDatabase.getDatabase(app).noteDao()

    /** The repository as MainActivity builds it. */
    val repository get() = NoteRepository(app, dao)

    /** Adds a note as Save in the editor does; the clock moves on so the next one is newer. */
    fun addNote(title: String, content: String): Note = runBlocking {
        repository.run { getNoteById(insert(Note(title = title, content = content)))!! }
    }.also { Thread.sleep(2) }

    fun moveToTrash(note: Note) = runBlocking { repository.moveToTrash(note) }

    fun notes(): List<Note> = runBlocking { dao.getAllNotesList() }

    /** The rows of a list once it shows [count] of them. */
    fun rows(list: RecyclerView, count: Int): List<View> {
        waitUntil { list.childCount == count && list.adapter?.itemCount == count }
        return (0 until count).map { list.getChildAt(it) }
    }

    fun navigationButton(toolbar: Toolbar): ImageButton =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().first()

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogTitle(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
}
