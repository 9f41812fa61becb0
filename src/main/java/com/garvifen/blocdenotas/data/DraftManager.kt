/*
 * Holds at most one editor draft in a private SharedPreferences file. saveDraft writes the note
 * id, title and content in one edit, clearDraft wipes the file, and the getters read the values
 * back, falling back to -1 and empty strings.
 */
package com.garvifen.blocdenotas.data

import android.content.Context

/**
 * Borrador del editor en SharedPreferences: la id de la nota (-1 para una nota nueva),
 * el título y el contenido escritos.
 */
object DraftManager {

    private const val PREFS = "draft"
    private const val KEY_NOTE_ID = "note_id"
    private const val KEY_TITLE = "title"
    private const val KEY_CONTENT = "content"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only the id key is checked, and saveDraft writes it together with the other two, so its
     * presence marks a saved draft.
     */
    fun hasDraft(context: Context): Boolean = prefs(context).contains(KEY_NOTE_ID)

    fun getDraftNoteId(context: Context): Long = prefs(context).getLong(KEY_NOTE_ID, -1L)

    fun getDraftTitle(context: Context): String = prefs(context).getString(KEY_TITLE, "") ?: ""

    fun getDraftContent(context: Context): String = prefs(context).getString(KEY_CONTENT, "") ?: ""

    fun saveDraft(context: Context, noteId: Long, title: String, content: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new draft.
        prefs(context).edit()
            .putLong(KEY_NOTE_ID, noteId)
            .putString(KEY_TITLE, title)
            .putString(KEY_CONTENT, content)
            .apply()
    }

    fun clearDraft(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
