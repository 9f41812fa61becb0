/*
 * Starts MainActivity on an empty database and checks the empty-state text and the app name in the
 * toolbar.
 */
package com.garvifen.blocdenotas

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun startsWithEmptyStateAndAppTitle() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = main.findViewById<TextView>(R.id.textEmptyState)
        // The empty state shows only after the list loads, so the looper is run until then.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.empty_state), empty.text.toString())
        assertEquals(main.getString(R.string.app_name), main.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
