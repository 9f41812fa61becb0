/*
 * Shows the note list and routes taps to the editor and trash screens, building the NoteViewModel
 * by hand from the database DAO and a repository and feeding its allNotes into a NoteAdapter. The
 * adapter holds the selection mode, and updateMenuVisibility reads it to show the bulk delete and
 * share items and to swap the navigation icon. Back press and the navigation button both leave
 * selection mode before doing anything else. Each onResume checks storage access (all-files access
 * from API 30, the read permission before it) and calls syncNotes only once access is held; the
 * permission callbacks start the sync when access is granted later. Sharing sends note files
 * through FileProvider when any exist and falls back to plain text otherwise.
 */
package com.garvifen.blocdenotas

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvifen.blocdenotas.data.DraftManager
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteDatabase
import com.garvifen.blocdenotas.data.NoteRepository
import com.garvifen.blocdenotas.databinding.ActivityMainBinding
import com.garvifen.blocdenotas.ui.EditNoteActivity
import com.garvifen.blocdenotas.ui.NoteAdapter
import com.garvifen.blocdenotas.ui.NoteViewModel
import com.garvifen.blocdenotas.ui.NoteViewModelFactory
import com.garvifen.blocdenotas.ui.TrashActivity

/**
 * Actividad principal de la aplicación.
 * Responsabilidades:
 * 1. Mostrar la lista de notas.
 * 2. Gestionar navegación a otras actividades (Edición, Papelera).
 * 3. Implementar modo multi-selección para acciones en lote (Compartir, Borrar).
 * 4. Verificar permisos de almacenamiento y disparar sincronización.
 * 5. Reabrir el borrador pendiente, si existe.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var viewModel: NoteViewModel
    private lateinit var adapter: NoteAdapter
    /**
     * Null until onCreateOptionsMenu runs; updateMenuVisibility uses null-checked calls, so it can
     * run before the menu exists, for example from onSelectionChanged.
     */
    private var selectionMenu: Menu? = null
    // Set when the read permission is refused, so that the next onResume does not ask at once.
    private var readPermissionRefused = false

    companion object {
        /**
         * These codes match each answer in onRequestPermissionsResult and onActivityResult to the
         * request that caused it, so the two values must differ.
         */
        private const val REQUEST_READ_STORAGE = 101
        private const val REQUEST_MANAGE_STORAGE = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Inicialización de Dependencias Manual (DI simple)
        val dao = NoteDatabase.getDatabase(applicationContext).noteDao()
        val repository = NoteRepository(applicationContext, dao)
        val factory = NoteViewModelFactory(repository)
        // After a configuration change ViewModelProvider returns the existing NoteViewModel, so
        // the factory and repository built above are only used the first time.
        viewModel = ViewModelProvider(this, factory).get(NoteViewModel::class.java)

        setupToolbar()
        setupSystemNavigationBar()
        // adapter is assigned here, and the toolbar listener, the back callback and
        // onCreateOptionsMenu all read it, so they can only run once this call has finished.
        setupRecyclerView()
        setupFab()
        // Must come after setupRecyclerView because the observer calls adapter.submitList.
        observeNotes()
        setupBackPressHandler()

        // Reabrir el borrador pendiente, si lo hay
        resumeDraftIfAny()
    }

    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While in selection mode, back only clears the selection and the activity stays
                // open.
                if (adapter.getSelectionMode()) {
                    exitSelectionMode()
                } else {
                    // Comportamiento por defecto: Cerrar app
                    isEnabled = false
                    // The callback is disabled first so that the dispatcher skips it and runs the
                    // default handling instead of calling this method again.
                    onBackPressedDispatcher.onBackPressed()
                    // Enabled again for when the app, sent to the background, is reopened.
                    isEnabled = true
                }
            }
        })
    }

    /**
     * This also runs when the permission dialog or the settings screen closes, so the check below
     * repeats after each of them.
     */
    override fun onResume() {
        super.onResume()
        // Estrategia: Verificar permisos y sincronizar SIEMPRE al volver a la app.
        checkPermissionsAndSync()
    }

    /**
     * Verifica los permisos de almacenamiento según la versión de Android
     * (acceso total a archivos desde API 30, lectura en versiones anteriores) y sincroniza.
     */
    private fun checkPermissionsAndSync() {
        // isExternalStorageManager exists only from API 30, which is why the branch is split by
        // SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                viewModel.syncNotes()
            } else {
                // Without all-files access this dialog appears again on every resume until access
                // is granted, whatever was chosen the last time.
                showManageStorageDialog()
            }
        } else {
            // Below API 30 only the read permission is checked.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                viewModel.syncNotes()
            } else if (!readPermissionRefused) {
                // The answer arrives in onRequestPermissionsResult. A refusal starts no sync and
                // shows no message, and is not asked again while this activity lives.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)
            }
        }
    }

    /**
     * Only the positive button does anything. The negative button just closes the dialog, and no
     * sync starts.
     */
    private fun showManageStorageDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_manage_storage_title))
            .setMessage(getString(R.string.permission_manage_storage_message))
            .setPositiveButton(getString(R.string.permission_grant)) { _, _ ->
                try {
                    // The settings page for this package is tried first. If starting it throws,
                    // the catch opens the general all-files-access list instead.
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:${applicationContext.packageName}")
                    startActivityForResult(intent, REQUEST_MANAGE_STORAGE)
                } catch (e: Exception) {
                    // Fallback para dispositivos que no soportan deep-link de configuración
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_MANAGE_STORAGE)
                }
            }
            .setNegativeButton(getString(R.string.permission_deny), null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not used; access is read back directly once the settings screen
        // returns.
        if (requestCode == REQUEST_MANAGE_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                viewModel.syncNotes()
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_toast), Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_READ_STORAGE) {
            // An empty grantResults, which comes back when the request is interrupted, counts as a
            // refusal and sets the flag like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.syncNotes()
            } else {
                readPermissionRefused = true
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // Outside selection mode the navigation icon is the trash button. In selection mode
        // updateMenuVisibility turns it into a cancel button.
        binding.toolbar.setNavigationIcon(android.R.drawable.ic_menu_delete)
        binding.toolbar.setNavigationContentDescription(R.string.go_to_trash)

        // One listener serves both roles by reading the adapter's current mode on each click.
        binding.toolbar.setNavigationOnClickListener {
            if (adapter.getSelectionMode()) {
                exitSelectionMode()
            } else {
                startActivity(Intent(this, TrashActivity::class.java))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_selection, menu)
        selectionMenu = menu
        // The bulk items are always inflated and only hidden outside selection mode, so the menu
        // never needs to be inflated again.
        updateMenuVisibility()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete_selected -> {
                confirmBulkDelete()
                true
            }
            R.id.action_share_selected -> {
                shareSelectedNotes()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateMenuVisibility() {
        val isSelection = adapter.getSelectionMode()
        selectionMenu?.findItem(R.id.action_delete_selected)?.isVisible = isSelection
        selectionMenu?.findItem(R.id.action_share_selected)?.isVisible = isSelection

        // In selection mode the title is left alone here because onSelectionChanged sets it to the
        // selected count.
        if (isSelection) {
            binding.toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
            binding.toolbar.setNavigationContentDescription(R.string.cancel)
        } else {
            binding.toolbar.setNavigationIcon(android.R.drawable.ic_menu_delete)
            binding.toolbar.setNavigationContentDescription(R.string.go_to_trash)
            binding.toolbar.title = getString(R.string.app_name)
        }
    }

    private fun exitSelectionMode() {
        // The mode must be switched off before updateMenuVisibility, which reads it to choose the
        // icons and items.
        adapter.setSelectionMode(false)
        updateMenuVisibility()
        supportActionBar?.title = getString(R.string.app_name)
    }

    private fun setupRecyclerView() {
        adapter = NoteAdapter(
            onNoteClick = { note ->
                val intent = Intent(this, EditNoteActivity::class.java)
                intent.putExtra(EditNoteActivity.EXTRA_NOTE_ID, note.id)
                startActivity(intent)
            },
            onNoteLongClick = {
                // Sin acción
            },
            onShareClick = { note ->
                shareNotes(listOf(note))
            },
            onDeleteClick = { note ->
                confirmMoveToTrash(note)
            },
            onSelectionChanged = { count ->
                updateMenuVisibility()
                if (count > 0) {
                    // With 3 notes selected the title reads "3". At 0 it goes back to the app
                    // name.
                    supportActionBar?.title = count.toString()
                } else {
                    supportActionBar?.title = getString(R.string.app_name)
                }
            }
        )

        binding.recyclerViewNotes.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewNotes.adapter = adapter
    }

    private fun shareSelectedNotes() {
        val selected = adapter.getSelectedNotes()
        // Selection mode is left only when something was shared. An empty selection keeps the mode
        // unchanged.
        if (selected.isNotEmpty()) {
            shareNotes(selected)
            exitSelectionMode()
        }
    }

    /**
     * Compartir notas.
     * Estrategia doble:
     * 1. Si hay archivos físicos (.txt), compartir URI vía FileProvider.
     * 2. Si no hay ningún archivo, compartir texto plano como fallback.
     */
    private fun shareNotes(notes: List<Note>) {
        if (notes.isEmpty()) return

        val uris = ArrayList<Uri>()
        notes.forEach { note ->
            val file = viewModel.getNoteFile(note)
            if (file != null && file.exists()) {
                // getUriForFile throws IllegalArgumentException for a file outside the paths
                // configured for the authority packageName.fileprovider.
                val uri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                )
                uris.add(uri)
            }
        }

        // Notes without an existing file are skipped once any file is found. For example, 3 notes
        // of which 2 have files send 2 URIs with ACTION_SEND_MULTIPLE, and the third note is left
        // out.
        if (uris.isNotEmpty()) {
            val intent = Intent()
            if (uris.size == 1) {
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                // FLAG_GRANT_READ_URI_PERMISSION covers the URIs placed in the intent's ClipData,
                // so all of them are put there. newRawUri takes index 0 and the loop adds 1 until
                // size, so 3 URIs give items 0, 1 and 2.
                val clipData = ClipData.newRawUri(null, uris[0])
                for (i in 1 until uris.size) {
                    clipData.addItem(ClipData.Item(uris[i]))
                }
                intent.clipData = clipData
            }

            // Files are offered as plain text whether one or several are sent.
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.share_note)))
        } else {
            // Fallback a texto plano
            val shareText = notes.joinToString(separator = "\n\n---\n\n") { note ->
                "${note.title}\n\n${note.content}"
            }
            // Each note becomes its title, a blank line and its content, and notes are joined by a
            // line holding "---" with blank lines around it. Two notes give
            // "A\n\nx\n\n---\n\nB\n\ny".
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(intent, getString(R.string.share_note)))
        }
    }

    private fun confirmBulkDelete() {
        val selected = adapter.getSelectedNotes()
        // With nothing selected no dialog is shown.
        if (selected.isEmpty()) return

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_note_title))
            .setMessage(getString(R.string.delete_note_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                selected.forEach { viewModel.delete(it) }
                // selected was captured when the dialog was built, so the notes passed to delete
                // are those selected at that moment.
                exitSelectionMode()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun setupFab() {
        binding.fabAddNote.setOnClickListener {
            // No note id is passed here, unlike the list click and resumeDraftIfAny with a stored
            // id.
            val intent = Intent(this, EditNoteActivity::class.java)
            startActivity(intent)
        }
    }

    private fun observeNotes() {
        viewModel.allNotes.observe(this) { notes ->
            adapter.submitList(notes)
            // The empty-state text is visible only while the list is empty.
            binding.textEmptyState.isVisible = notes.isEmpty()
        }
    }

    /**
     * Called from onCreate only, so a pending draft is reopened when this activity is created, not
     * on each resume.
     */
    private fun resumeDraftIfAny() {
        if (DraftManager.hasDraft(applicationContext)) {
            val draftNoteId = DraftManager.getDraftNoteId(applicationContext)
            val intent = Intent(this, EditNoteActivity::class.java)
            // An id of -1 is not passed on, so the editor is then started exactly as from the add
            // button.
            if (draftNoteId != -1L) {
                intent.putExtra(EditNoteActivity.EXTRA_NOTE_ID, draftNoteId)
            }
            startActivity(intent)
        }
    }

    private fun setupSystemNavigationBar() {
        window.navigationBarColor = ContextCompat.getColor(this, R.color.purple_900)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // false requests light navigation-bar icons, which contrast with the dark bar color set
        // above.
        windowInsetsController.isAppearanceLightNavigationBars = false
    }

    /**
     * Single-note deletion uses the same dialog texts as the bulk path but leaves the selection
     * state untouched.
     */
    private fun confirmMoveToTrash(note: Note) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_note_title))
            .setMessage(getString(R.string.delete_note_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                viewModel.delete(note)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
