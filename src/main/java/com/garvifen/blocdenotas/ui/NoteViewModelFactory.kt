/*
 * Lets the ViewModel provider build a NoteViewModel around the given repository; any other
 * requested class throws IllegalArgumentException.
 */
package com.garvifen.blocdenotas.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvifen.blocdenotas.data.NoteRepository

class NoteViewModelFactory(private val repository: NoteRepository) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of NoteViewModel, which the returned instance
        // satisfies.
        if (modelClass.isAssignableFrom(NoteViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return NoteViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
