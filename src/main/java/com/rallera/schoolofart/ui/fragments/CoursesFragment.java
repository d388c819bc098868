/*
 * Loads the course catalogue from the "courses" endpoint, keeps the full list in memory, and shows
 * a filtered grid, category chips and a horizontal ladder of levels. Every success rebuilds the
 * chips and ladder and then calls filter(), which derives the grid from the full list, the
 * selected category and the search text. Checking a chip and each change to the search text also
 * call filter(). Pull-to-refresh runs the same load, and errors appear inline before the first
 * success and as a toast after it.
 */
package com.rallera.schoolofart.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.Binders;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.ui.CourseDetailActivity;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Courses with a category filter, a text search and a ladder of levels.
 */
public class CoursesFragment extends BaseFragment {

    /**
     * The unfiltered course list; each success replaces it, and filter() only reads it.
     */
    private final List<JSONObject> all = new ArrayList<>();
    private JsonAdapter grid, ladder;
    private SwipeRefreshLayout refresh;
    private ChipGroup chips;
    private EditText search;
    /**
     * "All" matches every course, and the choice survives reloads as long as the category still
     * exists.
     */
    private String category = "All";
    private boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_courses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        refresh = v.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.green_d, R.color.lime_d);
        // A swipe reruns load(); the spinner stops on a live success or on an error.
        refresh.setOnRefreshListener(this::load);
        chips = v.findViewById(R.id.chips);
        search = v.findViewById(R.id.search);

        RecyclerView rv = v.findViewById(R.id.grid);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Tapping a card opens that course's detail screen.
        grid = new JsonAdapter(R.layout.item_course_grid, Binders::course)
                .onClick((o, p) -> CourseDetailActivity.open(requireContext(), o));
        rv.setAdapter(grid);

        RecyclerView lr = v.findViewById(R.id.ladder);
        lr.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        ladder = new JsonAdapter(R.layout.item_level, (iv, o, p) -> {
            ((TextView) iv.findViewById(R.id.num)).setText(String.valueOf(p + 1));
            ((TextView) iv.findViewById(R.id.title)).setText(UI.s(o, "title"));
            UI.text(iv.findViewById(R.id.subtitle), UI.s(o, "subtitle"));
            UI.text(iv.findViewById(R.id.desc), UI.s(o, "description"));
        });
        lr.setAdapter(ladder);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // The list is refiltered on every keystroke.
                filter();
            }
            public void afterTextChanged(Editable s) {
            }
        });

        load();
    }

    private void load() {
        if (!loaded) state(true, null, null);
        Api.get("courses", null, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean fromCache) {
                if (!ok()) return;
                // only stop the spinner once the real (live) response lands
                if (!fromCache) refresh.setRefreshing(false);
                loaded = true;
                state(false, null, null);
                all.clear();
                // The old courses are cleared first so a reload replaces rather than appends.
                all.addAll(UI.list(d.optJSONArray("courses")));
                buildChips(d.optJSONArray("categories"));
                JSONArray lv = d.optJSONArray("levels");
                ladder.set(lv);
                // The ladder section is hidden when levels are missing or empty.
                UI.show(requireView().findViewById(R.id.ladderBox), lv != null && lv.length() > 0);
                filter();
            }

            @Override
            public void onError(String message) {
                if (!ok()) return;
                refresh.setRefreshing(false);
                // Before any data is shown the error replaces the content with a retry; afterwards
                // a toast keeps the current list visible.
                if (!loaded) state(false, message, () -> load());
                else UI.toast(getContext(), message);
            }
        });
    }

    private void buildChips(JSONArray cats) {
        chips.removeAllViews();
        List<String> list = new ArrayList<>();
        list.add("All");
        list.addAll(UI.strings(cats));
        // A selected category that disappears from the new data falls back to "All", so the grid
        // is not left empty.
        if (!list.contains(category)) category = "All";
        for (String c : list) {
            Chip chip = new Chip(requireContext());
            chip.setText(c);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setChipBackgroundColorResource(R.color.chip_bg);
            chip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.chip_text));
            chip.setChipStrokeColorResource(R.color.line_strong);
            chip.setChipStrokeWidth(UI.dp(requireContext(), 1f));
            // The initial checked state is set before the listener is attached, so building the
            // chips does not trigger filter().
            chip.setChecked(c.equals(category));
            // Only a chip becoming checked changes the category; unchecking is ignored.
            chip.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) {
                    category = c;
                    filter();
                }
            });
            chips.addView(chip);
        }
    }

    private void filter() {
        if (!ok()) return; // a network callback can land just after the view is gone
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : all) {
            // Category matching is exact and case-sensitive against the course's "category" value.
            if (!"All".equals(category) && !category.equals(UI.s(c, "category"))) continue;
            // The search text is matched against the title, category and short description joined
            // together in lowercase; for example, "oil" matches a course titled "Oil Painting".
            if (!q.isEmpty() && !((UI.s(c, "title") + " " + UI.s(c, "category") + " "
                    + UI.s(c, "short_desc")).toLowerCase(Locale.US).contains(q))) continue;
            out.add(c);
        }
        grid.set(out);
        View v = requireView();
        ((TextView) v.findViewById(R.id.count)).setText(out.size() + " discipline" + (out.size() == 1 ? "" : "s"));
        // The empty message shows whenever the filters leave no course.
        UI.show(v.findViewById(R.id.empty), out.isEmpty());
    }
}
