/*
 * Inflates the main screen layout and keeps its toolbar, note list, empty-state text and add
 * button as fields. getRoot returns the CoordinatorLayout that the activity shows.
 */
package com.garvifen.blocdenotas.databinding;

import android.view.LayoutInflater;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.garvifen.blocdenotas.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The view binding of layout/activity_main.xml, as Android's view binding generates it. */
public final class ActivityMainBinding {
    private final CoordinatorLayout rootView;
    public final FloatingActionButton fabAddNote;
    public final RecyclerView recyclerViewNotes;
    public final TextView textEmptyState;
    public final Toolbar toolbar;

    private ActivityMainBinding(CoordinatorLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id missing from the layout, so a field would stay null
        // here rather than fail.
        fabAddNote = rootView.findViewById(R.id.fabAddNote);
        recyclerViewNotes = rootView.findViewById(R.id.recyclerViewNotes);
        textEmptyState = rootView.findViewById(R.id.textEmptyState);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No parent is given, and the cast fails if the layout's root stops being a
        // CoordinatorLayout.
        return new ActivityMainBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
