/*
 * Lists the notes in the trash and offers only permanent deletion, either of one note from its row
 * or, in selection mode, of every selected note, plus sharing the selected notes as files.
 * onCreate builds the view model over a repository backed by the note database, then wires the
 * toolbar, the list, the trash observer and the back handler. The adapter's selection mode is the
 * shared state: updateMenuVisibility reads it to show or hide the bulk actions, swap the
 * navigation icon and reset the title, and exitSelectionMode clears it. The list itself comes only
 * from the view model's trashNotes LiveData, so deletions appear once that data changes.
 */
package com.garvifen.blocdenotas.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvifen.blocdenotas.R
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteDatabase
import com.garvifen.blocdenotas.data.NoteRepository
import com.garvifen.blocdenotas.databinding.ActivityTrashBinding

class TrashActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrashBinding
    private lateinit var viewModel: NoteViewModel
    private lateinit var adapter: NoteAdapter
    /**
     * Kept so selection changes can show or hide the bulk actions; it stays null until
     * onCreateOptionsMenu runs, and the safe calls then skip the menu.
     */
    private var selectionMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val database = NoteDatabase.getDatabase(applicationContext)
        val repository = NoteRepository(applicationContext, database.noteDao())
        viewModel = ViewModelProvider(this, NoteViewModelFactory(repository))[NoteViewModel::class.java]

        setupToolbar()
        setupRecyclerView()
        observeTrashNotes()
        setupBackPressHandler()
    }

    private fun setupBackPressHandler() {
        // Enabled from the start, so a back press first leaves selection mode. Otherwise the
        // callback disables itself before re-dispatching, so the dispatcher falls through to the
        // default handling instead of calling this callback again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (adapter.getSelectionMode()) {
                    exitSelectionMode()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow acts like back: it closes selection mode if active and only otherwise
        // finishes the activity.
        binding.toolbar.setNavigationOnClickListener {
            if (adapter.getSelectionMode()) exitSelectionMode()
            else finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses the selection menu, and updateMenuVisibility runs straight after inflating, so
        // delete and share stay hidden until selection mode starts.
        menuInflater.inflate(R.menu.menu_main_selection, menu)
        selectionMenu = menu
        updateMenuVisibility()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete_selected -> { confirmBulkPermanentDelete(); true }
            R.id.action_share_selected -> { shareSelectedNotes(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapter is created here and read by the menu, toolbar and back handlers. Its selection
     * callback writes the count as the title, so 3 selected notes show "3", and a count of 0
     * restores the trash title.
     */
    private fun setupRecyclerView() {
        // En la papelera solo se usan el borrado definitivo individual y el modo selección.
        // Los demás clicks son no-op.
        adapter = NoteAdapter(
            onNoteClick = { },
            onNoteLongClick = { },
            onShareClick = { },
            onDeleteClick = { confirmPermanentDelete(it) },
            onSelectionChanged = { count ->
                updateMenuVisibility()
                supportActionBar?.title = if (count > 0) count.toString() else getString(R.string.trash_title)
            }
        )
        binding.recyclerViewTrash.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewTrash.adapter = adapter
    }

    private fun updateMenuVisibility() {
        val inSelection = adapter.getSelectionMode()
        selectionMenu?.findItem(R.id.action_delete_selected)?.isVisible = inSelection
        selectionMenu?.findItem(R.id.action_share_selected)?.isVisible = inSelection
        if (inSelection) {
            // While selecting, a close icon replaces the up arrow to signal that navigation
            // cancels the selection.
            binding.toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
        } else {
            // Dropping the up indicator makes the action bar show its standard up arrow again in
            // place of the close icon.
            supportActionBar?.setHomeAsUpIndicator(null)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            binding.toolbar.title = getString(R.string.trash_title)
        }
    }

    private fun exitSelectionMode() {
        adapter.setSelectionMode(false)
        updateMenuVisibility()
        // The title is reset here directly rather than relying on onSelectionChanged firing.
        supportActionBar?.title = getString(R.string.trash_title)
    }

    private fun observeTrashNotes() {
        viewModel.trashNotes.observe(this) { notes ->
            adapter.submitList(notes)
            // The empty-trash message shows only when the submitted list has no notes.
            binding.textEmptyTrash.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun shareSelectedNotes() {
        val notes = adapter.getSelectedNotes()
        if (notes.isEmpty()) return

        // Notes with no file or a file that no longer exists are skipped, so 3 selected notes with
        // one missing file share 2 URIs. If none remain, no chooser opens, but selection mode is
        // still exited.
        val uris = ArrayList<Uri>()
        for (note in notes) {
            val file = viewModel.getNoteFile(note)
            if (file != null && file.exists()) {
                uris.add(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            }
        }
        if (uris.isNotEmpty()) {
            val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "text/plain"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                // Lets the receiving app read the content URIs that FileProvider produced, which
                // it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_note)))
        }
        exitSelectionMode()
    }

    private fun confirmBulkPermanentDelete() {
        // The selection is captured before the dialog opens. Confirming deletes exactly those
        // notes, one view model call each, and then leaves selection mode.
        val selected = adapter.getSelectedNotes()
        if (selected.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_permanently_title))
            .setMessage(getString(R.string.delete_permanently_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                for (note in selected) {
                    viewModel.deletePermanently(note)
                }
                exitSelectionMode()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Deleting a single note from its row asks for confirmation but leaves selection mode and the
     * title untouched.
     */
    private fun confirmPermanentDelete(note: Note) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_permanently_title))
            .setMessage(getString(R.string.delete_permanently_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                viewModel.deletePermanently(note)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
