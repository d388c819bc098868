/*
 * Loads gallery items and category names from the "gallery" endpoint, keeps every item in `all`,
 * and shows a two-column grid narrowed to the selected category `cat`. load refills `all` and
 * rebuilds the chips, then filter copies the matching items into the adapter. Checking a chip only
 * sets `cat` and filters again, with no network call. Tapping a tile opens the photo viewer with
 * the currently filtered items and the tapped position.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.Binders;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Photo gallery: category chips + pull-to-refresh, grid of tiles. */
public class GalleryActivity extends BaseActivity {
    private JsonAdapter adapter;
    private SwipeRefreshLayout refresh;
    private final List<JSONObject> all = new ArrayList<>();
    /**
     * "All" means no filtering and is also the label of the first chip, so it must match the
     * string tested in chips and filter.
     */
    private String cat = "All";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar("Photo Gallery", "Moments from our centres across India");

        refresh = findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.green_d, R.color.lime_d);
        refresh.setOnRefreshListener(this::load);
        findViewById(R.id.chipScroll).setVisibility(View.VISIBLE);

        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new JsonAdapter(R.layout.item_gallery_grid, Binders::gallery)
                .onClick((item, position) ->
                        PhotoViewerActivity.open(this, adapter.items(), position));
        rv.setAdapter(adapter);
        load();
    }

    private void load() {
        // The full-screen busy state appears only on the first load; later refreshes rely on the
        // swipe spinner instead.
        if (all.isEmpty()) state(true, null, null);
        Api.get("gallery", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean fromCache) {
                if (!alive()) return;
                // A cached result leaves the swipe spinner running; only a non-cached success
                // stops it.
                if (!fromCache) refresh.setRefreshing(false);
                state(false, null, null);
                // The whole list is replaced rather than merged, so items gone from the server
                // disappear on refresh.
                all.clear();
                all.addAll(UI.list(data.optJSONArray("items")));
                chips(UI.strings(data.optJSONArray("categories")));
                filter();
            }
            @Override public void onError(String message) {
                if (!alive()) return;
                refresh.setRefreshing(false);
                if (all.isEmpty()) state(false, message, GalleryActivity.this::load);
                else UI.toast(GalleryActivity.this, message);
            }
        });
    }

    private void chips(List<String> cats) {
        ChipGroup g = findViewById(R.id.chips);
        g.removeAllViews();
        List<String> lst = new ArrayList<>();
        lst.add("All"); lst.addAll(cats);
        // If the selected category is missing from the new list, selection falls back to All;
        // otherwise the grid would stay empty with no chip checked.
        if (!lst.contains(cat)) cat = "All";
        for (String c : lst) {
            Chip chip = UI.chip(this, c);
            // Checked state is set before the listener is attached, so building the chips does not
            // trigger filter.
            chip.setChecked(c.equals(cat));
            // Only a chip turning checked acts; the unchecked event of a previously checked chip
            // does nothing.
            chip.setOnCheckedChangeListener((b, k) -> { if (k) { cat = c; filter(); } });
            g.addView(chip);
        }
    }

    private void filter() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) {
            // Matching is an exact, case-sensitive comparison: with cat "Painting", an item whose
            // category is "painting" is left out.
            if ("All".equals(cat) || cat.equals(UI.s(o, "category"))) out.add(o);
        }
        adapter.set(out);
        TextView empty = findViewById(R.id.empty);
        empty.setText("No photographs yet.");
        // The empty message shows whenever the filtered result has no items, including a category
        // with no photos.
        UI.show(empty, out.isEmpty());
    }
}
