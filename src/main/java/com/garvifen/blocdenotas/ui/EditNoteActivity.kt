package com.garvifen.blocdenotas.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.garvifen.blocdenotas.R
import com.garvifen.blocdenotas.data.DraftManager
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.data.NoteDatabase
import com.garvifen.blocdenotas.data.NoteRepository
import com.garvifen.blocdenotas.databinding.ActivityEditNoteBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditNoteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditNoteBinding
    private lateinit var viewModel: NoteViewModel
    private var currentNote: Note? = null
    // Loads an existing note; while it runs, the fields do not hold the note yet.
    private var loadJob: Job? = null
    
    // Variable para controlar si se guardó con el botón (para que onPause no sobrescriba el borrador)
    private var finishedProperly = false

    companion object {
        const val EXTRA_NOTE_ID = "extra_note_id"
        private const val REQUEST_STORAGE_PERMISSION = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditNoteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 1. Configurar Toolbar (Topbar)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // Barra de navegación con el color de la cabecera
        window.navigationBarColor = ContextCompat.getColor(this, R.color.purple_900)
        
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightNavigationBars = false // Barra oscura, iconos blancos


        // 2. Lógica de ViewModel
        val repository = NoteRepository(applicationContext, NoteDatabase.getDatabase(applicationContext).noteDao())
        val factory = NoteViewModelFactory(repository)
        viewModel = ViewModelProvider(this, factory)[NoteViewModel::class.java]

        val noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1L)
        
        // --- LOGICA DE BORRADOR ---
        // Cargamos el borrador SOLO si existe algún borrador guardado y coincide con esta nota (o es nuevo)
        
        // Leemos el borrador globalmente y pasamos la información a la corrutina
        val hasDraft = DraftManager.hasDraft(applicationContext)
        val draftId = if (hasDraft) DraftManager.getDraftNoteId(applicationContext) else -1L
        // A draft applies only when its stored note id equals this one. A new note and a draft
        // saved from a new note both use -1, so they match.
        val matchesThisNote = hasDraft && (draftId == noteId)

        if (noteId != -1L) {
            loadJob = lifecycleScope.launch {
                // The note loads asynchronously. Until it returns, currentNote is null, so a pause
                // before then stores no draft and Save waits for it.
                currentNote = viewModel.getNoteById(noteId)
                
                if (matchesThisNote) {
                    binding.editTitle.setText(DraftManager.getDraftTitle(applicationContext))
                    binding.editContent.setText(DraftManager.getDraftContent(applicationContext))
                } else {
                    currentNote?.let { note ->
                        binding.editTitle.setText(note.title)
                        binding.editContent.setText(note.content)
                    }
                }
            }
        } else if (matchesThisNote) {
            // Note nueva que tenía borrador
            binding.editTitle.setText(DraftManager.getDraftTitle(applicationContext))
            binding.editContent.setText(DraftManager.getDraftContent(applicationContext))
        }
        // --------------------------

        // 3. Botón "Guardar"
        binding.buttonSave.setOnClickListener {
            onSaveClicked()
        }
    }

    override fun onPause() {
        super.onPause()
        // Si no salimos con el botón Guardar, guardamos el borrador
        if (!finishedProperly && loadJob?.isActive != true) {
            val title = binding.editTitle.text.toString()
            val content = binding.editContent.text.toString()
            // New notes store the draft under -1 so the next new-note editor restores it.
            DraftManager.saveDraft(applicationContext, currentNote?.id ?: -1L, title, content)
        }
    }

    private fun onSaveClicked() {
        // Lógica de permisos para versiones < 29
        val needRuntimePermission = Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P

        if (needRuntimePermission &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
        } else {
            saveNote()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            saveNote()
        }
    }

    private fun saveNote() {
        // A second tap while the first save runs stores nothing more.
        if (finishedProperly) return
        // Set before finishing so onPause does not write the draft back after a save.
        finishedProperly = true
        // Cleared before the empty check, so leaving both fields blank also discards the draft.
        DraftManager.clearDraft(applicationContext)
        
        val title = binding.editTitle.text.toString().trim()
        val content = binding.editContent.text.toString().trim()

        // After trimming, blank title and content close the editor without storing anything.
        if (title.isEmpty() && content.isEmpty()) {
            finish()
            return
        }

        lifecycleScope.launch {
            loadJob?.join()
            // A null note means insert. This also covers an id whose note was not found.
            if (currentNote == null) {
                viewModel.insert(title, content)
            } else {
                viewModel.update(currentNote!!, title, content)
            }
            // Finishing waits until the insert or update has returned.
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like the back button.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
