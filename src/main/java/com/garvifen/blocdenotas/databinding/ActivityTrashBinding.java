/*
 * Inflates the trash screen layout and holds its toolbar, trash list and empty-trash text, with a
 * LinearLayout as root.
 */
package com.garvifen.blocdenotas.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.garvifen.blocdenotas.R;

/** The view binding of layout/activity_trash.xml, as Android's view binding generates it. */
public final class ActivityTrashBinding {
    private final LinearLayout rootView;
    public final RecyclerView recyclerViewTrash;
    public final TextView textEmptyTrash;
    public final Toolbar toolbar;

    private ActivityTrashBinding(LinearLayout rootView) {
        this.rootView = rootView;
        recyclerViewTrash = rootView.findViewById(R.id.recyclerViewTrash);
        textEmptyTrash = rootView.findViewById(R.id.textEmptyTrash);
        toolbar = rootView.findViewById(R.id.toolbar);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityTrashBinding inflate(LayoutInflater inflater) {
        // The constructor's lookups run once, right after inflation without a parent; getRoot is
        // the view the activity shows.
        return new ActivityTrashBinding((LinearLayout) inflater.inflate(R.layout.activity_trash, null, false));
    }
}
