/*
 * Binds a list of journal entries to grid cells. Each cell is inflated once from grid_view_item
 * and then reused, and its tag records the hash of the journal it last showed. A new loader fills
 * the cell's holder only when that tag differs, so a cell that already shows the right journal is
 * not loaded again.
 */
package com.meldaro.kids.journal.catalog.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.catalog.ui.InfoToHolderLoader;
import com.meldaro.kids.journal.catalog.ui.InfoViewHolder;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.library.common.utils.ObjUtils;

import java.util.List;

/**
 * Adapter that creates GridView items for every journal.
 */
public class JournalGridAdapter extends ArrayAdapter<JournalInfo> {
    private Activity activity;

    public JournalGridAdapter(Activity activity, List<JournalInfo> journals) {
        super(activity, android.R.layout.simple_list_item_activated_1, journals);
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JournalInfo info = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.grid_view_item, parent, false);
        }
        // Example: a recycled cell tagged with journal A's hash, reused at a position that holds
        // journal B, fails this check and is reloaded; a cell asked again for the same journal is
        // returned untouched.
        if (!ObjUtils.equals(view.getTag(), info.hashCode())) {
            view.setTag(info.hashCode());
            final InfoToHolderLoader loader = new InfoToHolderLoader(activity, info, new InfoViewHolder(view), false);
            loader.load();
        }
        return view;
    }

}
