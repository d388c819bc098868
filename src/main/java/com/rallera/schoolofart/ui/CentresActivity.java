/*
 * Shows the affiliated examination centres as a searchable, pull-to-refresh list. load() fetches
 * "centres" into the full list all. filter() rebuilds the adapter contents from all and the
 * current search text, and it runs after each successful load and on every text change. The shared
 * state box is used only while all is empty, so a failed refresh of a list already on screen shows
 * a toast instead.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Searchable list of affiliated examination centres. */
public class CentresActivity extends BaseActivity {

    private SwipeRefreshLayout refresh;
    private JsonAdapter adapter;
    private EditText search;
    /**
     * Unfiltered result of the last successful load; the adapter only receives filtered copies
     * built by filter().
     */
    private final List<JSONObject> all = new ArrayList<>();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_list);
        setupToolbar("Examination Centres", "Affiliated centres across India");

        refresh = findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.green_d, R.color.lime_d);
        refresh.setOnRefreshListener(this::load);

        findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
        search = findViewById(R.id.search);
        search.setHint("Search city, state or centre…");
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {
            }

            public void onTextChanged(CharSequence c, int a, int b, int d) {
                filter();
            }

            public void afterTextChanged(Editable e) {
            }
        });

        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Binds one centre row; the call button is hidden when the centre has no phone number.
        adapter = new JsonAdapter(R.layout.item_centre, (v, o, i) -> {
            UI.pill(v.findViewById(R.id.code), UI.s(o, "code"), R.color.lime_tint, R.color.ink);
            ((TextView) v.findViewById(R.id.name)).setText(UI.s(o, "name"));
            UI.text(v.findViewById(R.id.incharge), UI.s(o, "incharge"));
            ((TextView) v.findViewById(R.id.place)).setText(UI.s(o, "city") + ", " + UI.s(o, "state"));
            String phone = UI.s(o, "phone");
            View call = v.findViewById(R.id.btnCall);
            UI.show(call, !UI.empty(phone));
            call.setOnClickListener(x -> UI.call(this, phone));
        });
        rv.setAdapter(adapter);

        load();
    }

    private void load() {
        // The full-screen spinner shows only while nothing is loaded yet; later loads rely on the
        // swipe indicator.
        if (all.isEmpty()) state(true, null, null);
        Api.get("centres", null, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean c) {
                if (!alive()) return;
                if (!c) refresh.setRefreshing(false);
                state(false, null, null);
                // Replacing all before calling filter() keeps the current search applied to the
                // fresh data.
                all.clear();
                all.addAll(UI.list(d.optJSONArray("centres")));
                filter();
            }

            @Override
            public void onError(String message) {
                if (!alive()) return;
                refresh.setRefreshing(false);
                // With nothing shown yet, the error panel offers load as its retry action;
                // otherwise the existing list stays and the message is toasted.
                if (all.isEmpty()) state(false, message, CentresActivity.this::load);
                else UI.toast(CentresActivity.this, message);
            }
        });
    }

    private void filter() {
        // The query is matched case-insensitively as a substring of name, city, state, code and
        // in-charge joined by spaces. So "pune" matches a city "Pune", and "pune maharashtra"
        // matches across the city and state fields. An empty query keeps every centre.
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) {
            String hay = (UI.s(o, "name") + " " + UI.s(o, "city") + " " + UI.s(o, "state")
                    + " " + UI.s(o, "code") + " " + UI.s(o, "incharge")).toLowerCase(Locale.US);
            if (q.isEmpty() || hay.contains(q)) out.add(o);
        }
        adapter.set(out);
        TextView empty = findViewById(R.id.empty);
        // The message tells an empty data set apart from a search with no match.
        empty.setText(all.isEmpty() ? "Centres will be listed here soon." : "No centre matches your search.");
        UI.show(empty, out.isEmpty());
    }
}
