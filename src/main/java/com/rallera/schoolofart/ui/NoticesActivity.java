/*
 * Paged list of notices that can be filtered by type. A chip sets the type filter (empty for All)
 * and reloads from page 1, and swipe-to-refresh does the same. Scrolling near the end fetches the
 * next page. A generation counter, bumped on every reset, lets callbacks from superseded requests
 * drop out. The loading flag keeps the scroll listener from starting a second page while one is
 * pending. Tapping a row opens the detail screen with that row's JSON.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.Binders;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Locale;

import org.json.JSONObject;

public class NoticesActivity extends BaseActivity {

    private JsonAdapter adapter;
    private SwipeRefreshLayout refresh;
    /**
     * Lowercased chip label sent as the type parameter; an empty string means no filter.
     */
    private String type = "";
    /**
     * Last page applied to the list; it changes only when a reply is accepted.
     */
    private int    page = 1;
    private boolean hasMore = false, loading = false;
    /**
     * A callback whose captured generation differs from this value was issued before the latest
     * reset, and its reply is ignored.
     */
    private int gen = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_list);
        setupToolbar("Notice Board", "Announcements & circulars");

        refresh = findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.green_d, R.color.lime_d);
        refresh.setOnRefreshListener(() -> load(true));

        ChipGroup chips = findViewById(R.id.chips);
        findViewById(R.id.chipScroll).setVisibility(View.VISIBLE);
        String[] tabs = {"All", "Notice", "Exam", "Result", "Event"};
        for (String t : tabs) {
            Chip c = UI.chip(this, t);
            c.setChecked("All".equals(t));
            c.setOnCheckedChangeListener((v, on) -> {
                // Only a chip turning on triggers a reload; a chip turning off does nothing. For
                // example, Exam sets type to exam.
                if (on) { type = "All".equals(t) ? "" : t.toLowerCase(Locale.US); load(true); }
            });
            chips.addView(c);
        }

        RecyclerView rv = findViewById(R.id.list);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        adapter = new JsonAdapter(R.layout.item_notice, Binders::notice)
                .onClick((o, pos) -> NoticeDetailActivity.open(this, o));
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Loads more once the last visible row is within four of the end (with 20 rows, at
                // position 16 or later). This happens only while scrolling down, only when the
                // server said more exists, and only when no load is pending.
                if (dy > 0 && hasMore && !loading
                        && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                    load(false);
                }
            }
        });

        load(true);
    }

    private void load(boolean reset) {
        // A reset shows the full-screen loading state only when the list is empty, so a refresh
        // keeps the existing rows visible.
        if (reset) { page = 1; gen++; if (adapter.getItemCount() == 0) state(true, null, null); }
        // A reset asks for page 1; otherwise the request is for the page after the last applied
        // one.
        final int want = reset ? 1 : page + 1;
        final int g    = gen;
        loading = true;

        Api.Callback cb = new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean fromCache) {
                if (!alive() || g != gen) return;
                // A reply flagged as cached leaves loading set and the spinner running; only a
                // reply not flagged as cached clears them.
                if (!fromCache) { loading = false; refresh.setRefreshing(false); }
                state(false, null, null);
                page = want;
                hasMore = data.optBoolean("has_more");
                // Page 1 replaces the list whether the reply is cached or not; later pages are
                // appended only from a reply not flagged as cached.
                if (want == 1) adapter.set(data.optJSONArray("notices"));
                else if (!fromCache) adapter.add(data.optJSONArray("notices"));
                TextView empty = findViewById(R.id.empty);
                empty.setText("No notices in this category yet.");
                UI.show(empty, adapter.getItemCount() == 0);
            }
            @Override public void onError(String msg) {
                if (!alive() || g != gen) return;
                loading = false; refresh.setRefreshing(false);
                // With nothing on screen, the error takes the full-screen state with a retry that
                // reloads page 1; otherwise the rows stay and a toast reports the message.
                if (adapter.getItemCount() == 0) state(false, msg, () -> load(true));
                else UI.toast(NoticesActivity.this, msg);
            }
        };

        // Page 1 goes through Api.get and later pages through Api.getFresh; both use the same
        // callback, which applies replies by the cache flag.
        if (want == 1) Api.get("notices", Api.params("page", "1", "per", "20", "type", type), cb);
        else           Api.getFresh("notices", Api.params("page", String.valueOf(want), "per", "20", "type", type), cb);
    }
}
