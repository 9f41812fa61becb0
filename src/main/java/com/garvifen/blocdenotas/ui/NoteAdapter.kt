/*
 * Shows notes in a RecyclerView and sends taps to callbacks in normal mode or to selection toggles
 * in selection mode. The adapter owns the mode flag and the set of selected ids, and bind reads
 * both. So every change redraws all rows with notifyDataSetChanged and then reports the selected
 * count through onSelectionChanged. DiffUtil matches rows by note id when a new list is submitted.
 */
package com.garvifen.blocdenotas.ui

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garvifen.blocdenotas.R
import com.garvifen.blocdenotas.data.Note
import com.garvifen.blocdenotas.databinding.ItemNoteBinding
import java.util.Date

class NoteAdapter(
    private val onNoteClick: (Note) -> Unit,
    private val onNoteLongClick: (Note) -> Unit,
    private val onShareClick: (Note) -> Unit,
    private val onDeleteClick: (Note) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : ListAdapter<Note, NoteAdapter.NoteViewHolder>(NoteDiffCallback()) {

    /**
     * Stores ids rather than Note objects, so the selection still matches after submitList
     * replaces the instances. getSelectedNotes maps the ids back through currentList and leaves
     * out ids that are no longer listed.
     */
    private val selectedNoteIds = mutableSetOf<Long>()
    private var selectionMode = false

    /**
     * Does nothing when the mode is unchanged. Leaving the mode clears the selection, so the
     * callback reports 0. Entering the mode keeps any ids already stored.
     */
    fun setSelectionMode(enabled: Boolean) {
        if (selectionMode != enabled) {
            selectionMode = enabled
            if (!selectionMode) {
                selectedNoteIds.clear()
            }
            // Every row must rebind because checkbox and button visibility depend on the mode
            // flag.
            notifyDataSetChanged()
            onSelectionChanged(selectedNoteIds.size)
        }
    }

    fun getSelectionMode(): Boolean = selectionMode
    
    fun getSelectedNotes(): List<Note> {
        return currentList.filter { it.id in selectedNoteIds }
    }

    /**
     * Flips one id. For example, toggling 7 in {3, 7} leaves {3} and reports 1.
     */
    fun toggleSelection(noteId: Long) {
        if (noteId in selectedNoteIds) {
            selectedNoteIds.remove(noteId)
        } else {
            selectedNoteIds.add(noteId)
        }
        notifyDataSetChanged()
        onSelectionChanged(selectedNoteIds.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val binding = ItemNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NoteViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = getItem(position)
        holder.bind(note)
    }

    inner class NoteViewHolder(private val binding: ItemNoteBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(note: Note) {
            val context = binding.root.context
            val dateFormat = DateFormat.getDateFormat(context)
            val timeFormat = DateFormat.getTimeFormat(context)
            
            // Both parts come from the same updatedAt millis, formatted with the device's date and
            // time formats and joined by a middle dot.
            val dateStr = dateFormat.format(Date(note.updatedAt))
            val timeStr = timeFormat.format(Date(note.updatedAt))
            binding.textDate.text = "$dateStr · $timeStr"

            // A blank or whitespace-only title shows the no_title string instead.
            binding.textTitle.text = note.title.ifBlank { context.getString(R.string.no_title) }
            binding.textContent.text = note.content

            // UI for selection mode vs normal mode
            binding.checkBoxSelection.visibility = if (selectionMode) View.VISIBLE else View.GONE
            // Set on every bind so a recycled holder never keeps the previous row's checked state.
            binding.checkBoxSelection.isChecked = note.id in selectedNoteIds
            
            // Hide action buttons in selection mode
            binding.buttonShare.visibility = if (selectionMode) View.GONE else View.VISIBLE
            binding.buttonDelete.visibility = if (selectionMode) View.GONE else View.VISIBLE

            binding.root.setOnClickListener {
                if (selectionMode) {
                    toggleSelection(note.id)
                } else {
                    onNoteClick(note)
                }
            }
            
            // In normal mode this enters selection mode and then selects the note, so
            // onSelectionChanged fires twice: first with the prior count, then with one more. In
            // selection mode the press goes to onNoteLongClick. Returning true consumes the event.
            binding.root.setOnLongClickListener {
                if (!selectionMode) {
                    setSelectionMode(true)
                    toggleSelection(note.id)
                } else {
                    onNoteLongClick(note)
                }
                true
            }

            binding.buttonShare.setOnClickListener { onShareClick(note) }
            binding.buttonDelete.setOnClickListener { onDeleteClick(note) }

            // Style for selected item
            binding.cardView.isChecked = note.id in selectedNoteIds
        }
    }

    class NoteDiffCallback : DiffUtil.ItemCallback<Note>() {
        override fun areItemsTheSame(oldItem: Note, newItem: Note): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Note, newItem: Note): Boolean {
            // Relies on Note's equals, so a row rebinds only when that reports a difference.
            return oldItem == newItem
        }
    }
}
