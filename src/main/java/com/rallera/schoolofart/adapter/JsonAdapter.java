/*
 * Shows a list of JSON objects in a RecyclerView: every row is inflated from the one layout
 * resource, filled by the caller's Binder, and given a tap listener when an OnClick has been set.
 * The adapter keeps its own list of objects. set replaces the whole list and redraws everything,
 * while add appends and reports only the new range. items hands back that same live list rather
 * than a copy.
 */
package com.rallera.schoolofart.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rallera.schoolofart.util.UI;

/** One RecyclerView adapter for every JSON list: a row layout, a binder and an optional tap. */
public class JsonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called on every bind with the inflated row, its object and its adapter position; rows are
     * recycled, so the binder must set every field it uses or a row keeps an earlier object's
     * values.
     */
    public interface Binder { void bind(View view, JSONObject item, int position); }
    public interface OnClick { void click(JSONObject item, int position); }

    private final int layout;
    private final Binder binder;
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Not final because it is set after construction through onClick; while it is null, rows get
     * no click listener.
     */
    private OnClick onClick;

    public JsonAdapter(int layout, Binder binder) {
        this.layout = layout;
        this.binder = binder;
    }

    /**
     * Returns this so the listener can be chained straight after the constructor.
     */
    public JsonAdapter onClick(OnClick c) {
        onClick = c;
        return this;
    }

    /** A null array empties the list. */
    public void set(JSONArray array) { set(UI.list(array)); }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not change the rows.
     */
    public void set(List<JSONObject> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /** Appends the objects of array after the rows already shown. */
    public void add(JSONArray array) {
        List<JSONObject> more = UI.list(array);
        // The old size is taken before appending so the reported range starts at the first new
        // row: with 2 rows shown and 1 added, this reports an insert at 2 of 1 item.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public List<JSONObject> items() { return items; }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass is made; it holds nothing but
        // itemView, and the binder finds its views again on each bind.
        return new RecyclerView.ViewHolder(v) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        JSONObject item = items.get(position);
        binder.bind(h.itemView, item, position);
        // The lambda captures this bind's object and position; binding a recycled row replaces the
        // listener, so a tap reports the row's current item.
        if (onClick != null) h.itemView.setOnClickListener(v -> onClick.click(item, position));
    }

    @Override public int getItemCount() { return items.size(); }
}
