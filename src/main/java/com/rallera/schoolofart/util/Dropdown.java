/*
 * Fills a MaterialAutoCompleteTextView with a fixed list of strings and reports each pick as an
 * index and its text. set copies the items, installs an adapter whose filter never narrows the
 * list, and maps a clicked position back to that copy. clear and select change only the shown
 * text, with filtering turned off so no menu pops up. The OnPick callback may be null.
 */
package com.rallera.schoolofart.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.rallera.schoolofart.R;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/** Compact dropdown-menu picker backed by a MaterialAutoCompleteTextView. */
public final class Dropdown {
    private Dropdown() {}
    public interface OnPick { void pick(int index, String value); }

    public static void set(MaterialAutoCompleteTextView dd, List<String> items, OnPick onPick) {
        // The copy keeps click positions matching their values even if the caller later changes
        // its list.
        List<String> data = new ArrayList<>(items);
        NoFilterAdapter adapter = new NoFilterAdapter(dd.getContext(), data);
        dd.setAdapter(adapter);
        dd.setOnItemClickListener((parent, view, position, id) -> {
            // A null callback or an out-of-range position does nothing.
            if (onPick != null && position >= 0 && position < data.size())
                onPick.pick(position, data.get(position));
        });
    }

    public static void clear(MaterialAutoCompleteTextView dd) {
        // The false argument stops the view from running its filter on this text change.
        dd.setText("", false);
    }

    public static void select(MaterialAutoCompleteTextView dd, String value) {
        dd.setText(value, false);
    }

    /** Filterless: always shows the full list so the menu stays fully expandable. */
    static final class NoFilterAdapter extends ArrayAdapter<String> {
        private final List<String> all;
        NoFilterAdapter(Context c, List<String> items) {
            // The adapter displays its own copy, while all keeps the list passed in, which the
            // filter reports as its result.
            super(c, R.layout.item_dropdown, new ArrayList<>(items));
            all = items;
        }
        @Override public Filter getFilter() {
            return new Filter() {
                // Every constraint, including whatever the user types, returns the whole list, so
                // no entry is ever hidden.
                @Override protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults r = new FilterResults();
                    r.values = all; r.count = all.size();
                    return r;
                }
                @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Results are not applied; only a redraw is requested, since the adapter's
                    // contents stay the same.
                    notifyDataSetChanged();
                }
            };
        }
    }
}
