/*
 * Inflates the note editor layout and looks up its toolbar, title and content fields and save
 * button once, so callers reach them as fields instead of calling findViewById each time.
 */
package com.garvifen.blocdenotas.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.garvifen.blocdenotas.R;

/** The view binding of layout/activity_edit_note.xml, as Android's view binding generates it. */
public final class ActivityEditNoteBinding {
    private final LinearLayout rootView;
    public final Button buttonSave;
    public final EditText editContent;
    public final EditText editTitle;
    public final Toolbar toolbar;

    private ActivityEditNoteBinding(LinearLayout rootView) {
        this.rootView = rootView;
        buttonSave = rootView.findViewById(R.id.buttonSave);
        editContent = rootView.findViewById(R.id.editContent);
        editTitle = rootView.findViewById(R.id.editTitle);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditNoteBinding inflate(LayoutInflater inflater) {
        // The view is inflated with no parent, so nothing is attached until the caller sets
        // getRoot() as content; the cast requires the layout's root to be a LinearLayout.
        return new ActivityEditNoteBinding((LinearLayout) inflater.inflate(R.layout.activity_edit_note, null, false));
    }
}
