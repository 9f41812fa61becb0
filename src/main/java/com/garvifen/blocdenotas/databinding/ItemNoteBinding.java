/*
 * Inflates one note card for a list row. It keeps the title, content and date texts, the selection
 * checkbox and the share and delete buttons as fields.
 */
package com.garvifen.blocdenotas.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import com.garvifen.blocdenotas.R;
import com.google.android.material.card.MaterialCardView;

/** The view binding of layout/item_note.xml, as Android's view binding generates it. */
public final class ItemNoteBinding {
    private final MaterialCardView rootView;
    public final ImageButton buttonDelete;
    public final ImageButton buttonShare;
    public final MaterialCardView cardView;
    public final CheckBox checkBoxSelection;
    public final TextView textContent;
    public final TextView textDate;
    public final TextView textTitle;

    private ItemNoteBinding(MaterialCardView rootView) {
        this.rootView = rootView;
        buttonDelete = rootView.findViewById(R.id.buttonDelete);
        buttonShare = rootView.findViewById(R.id.buttonShare);
        // The card is the root itself, so cardView and getRoot return the same object.
        cardView = rootView;
        checkBoxSelection = rootView.findViewById(R.id.checkBoxSelection);
        textContent = rootView.findViewById(R.id.textContent);
        textDate = rootView.findViewById(R.id.textDate);
        textTitle = rootView.findViewById(R.id.textTitle);
    }

    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemNoteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent with attach false lets the parent's layout params apply while
        // leaving the attaching to the next lines; a RecyclerView row must be inflated this way,
        // since the list adds rows itself.
        MaterialCardView root = (MaterialCardView) inflater.inflate(R.layout.item_note, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must not be null.
            parent.addView(root);
        }
        return new ItemNoteBinding(root);
    }
}
