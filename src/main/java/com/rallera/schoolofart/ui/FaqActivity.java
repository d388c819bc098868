/*
 * Shows question and answer items from the "faq" endpoint as a list where tapping an item shows or
 * hides its answer. The `open` set of positions is the state shared by the row binder, which reads
 * it, and the click handler, which flips one position and rebinds that row. Loading shows a busy
 * state and fills the adapter on success; an error shows a retry only while the list is still
 * empty.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Accordion FAQ list. */
public class FaqActivity extends BaseActivity {
    private JsonAdapter adapter;
    /**
     * Holds list positions, not item identities, so after a reload the same indexes stay open
     * whatever content now sits there.
     */
    private final Set<Integer> open = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar("FAQ", "Frequently asked questions");

        // The shared list layout carries a refresh control; it is disabled here because this
        // screen has no pull-to-refresh.
        findViewById(R.id.refresh).setEnabled(false);
        open.add(0); // first item open by default

        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new JsonAdapter(R.layout.item_faq, (view, item, position) -> {
            ((TextView) view.findViewById(R.id.q)).setText(UI.s(item, "q"));
            ((TextView) view.findViewById(R.id.a)).setText(UI.s(item, "a"));
            boolean isOpen = open.contains(position);
            UI.show(view.findViewById(R.id.a), isOpen);
            // The arrow is turned 180 degrees while the answer is shown and reset otherwise, since
            // recycled rows keep their old rotation.
            view.findViewById(R.id.arrow).setRotation(isOpen ? 180f : 0f);
        }).onClick((item, position) -> {
            // Set.remove returns false when the position was absent, so this one line toggles:
            // position 0 starts open, the first tap removes it and hides the answer, and a second
            // tap adds it back.
            if (!open.remove(position)) open.add(position);
            adapter.notifyItemChanged(position);
        });
        rv.setAdapter(adapter);
        load();
    }

    private void load() {
        state(true, null, null);
        Api.get("faq", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean fromCache) {
                // Skips the response when the screen is no longer alive by the time the callback
                // arrives.
                if (!alive()) return;
                state(false, null, null);
                adapter.set(data.optJSONArray("faqs"));
            }
            @Override public void onError(String message) {
                if (!alive()) return;
                // Once rows are on screen, a later error is ignored and the existing list stays;
                // the retry action calls load again.
                if (adapter.getItemCount() == 0) state(false, message, FaqActivity.this::load);
            }
        });
    }
}
