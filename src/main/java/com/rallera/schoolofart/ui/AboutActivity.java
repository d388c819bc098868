/*
 * Shows the about screen built from the "about" route. Api.get can deliver twice, first cached and
 * then from the network, so bind rebuilds or overwrites every section on each delivery. The loaded
 * flag decides whether state is first passed true and whether errors are shown. Feature and value
 * grids share one adapter setup in grid. The faculty strip reuses Binders.faculty.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.Binders;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    /**
     * Set on the first success from cache or network, and never reset.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);
        setupToolbar("About the Board", "Maple Creative Institute");
        load();
    }

    private void load() {
        // state is passed true only while no content has arrived, so a retry after cached content
        // skips that call.
        if (!loaded) state(true, null, null);
        Api.get("about", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject d, boolean fromCache) {
                // Replies arriving once alive() is false are dropped before any view is touched.
                if (!alive()) return;
                loaded = true;
                state(false, null, null);
                bind(d);
            }
            @Override public void onError(String m) {
                // Errors after content was shown are ignored, so cached content stays on screen.
                // Otherwise the retry action reruns load.
                if (!alive() || loaded) return;
                state(false, m, () -> load());
            }
        });
    }

    private void bind(JSONObject d) {
        JSONArray imgs = d.optJSONArray("images");
        // Only the first entry of "images" is used for the hero image.
        if (imgs != null && imgs.length() > 0) UI.img(findViewById(R.id.heroImg), imgs.optString(0));

        ((TextView) findViewById(R.id.intro)).setText(UI.s(d, "intro"));
        ((TextView) findViewById(R.id.body)).setText(UI.s(d, "body"));
        ((TextView) findViewById(R.id.mission)).setText(UI.s(d, "mission"));
        ((TextView) findViewById(R.id.vision)).setText(UI.s(d, "vision"));

        JSONObject st = d.optJSONObject("stats");
        if (st != null) {
            ((TextView) findViewById(R.id.statYears)).setText(st.optInt("years") + "+");
            ((TextView) findViewById(R.id.statStudents)).setText(UI.indian(st.optInt("students")) + "+");
            ((TextView) findViewById(R.id.statCentres)).setText(UI.indian(st.optInt("centres")) + "+");
            ((TextView) findViewById(R.id.statStates)).setText(String.valueOf(st.optInt("states")));
        }

        // Timeline
        LayoutInflater inf = LayoutInflater.from(this);
        LinearLayout tl = findViewById(R.id.timeline);
        // Cleared first because bind runs again for the network reply; without this, the timeline
        // rows would appear twice.
        tl.removeAllViews();
        List<JSONObject> items = UI.list(d.optJSONArray("timeline"));
        for (int i = 0; i < items.size(); i++) {
            View r = inf.inflate(R.layout.item_timeline, tl, false);
            ((TextView) r.findViewById(R.id.tag)).setText(UI.s(items.get(i), "tag"));
            ((TextView) r.findViewById(R.id.title)).setText(UI.s(items.get(i), "title"));
            ((TextView) r.findViewById(R.id.text)).setText(UI.s(items.get(i), "text"));
            // INVISIBLE rather than GONE, so the last row keeps its layout space but draws no
            // connector.
            if (i == items.size() - 1) r.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            tl.addView(r);
        }

        // Feature grid
        int[] fIcons = {R.drawable.ic_verified, R.drawable.ic_trending, R.drawable.ic_teacher,
                R.drawable.ic_web, R.drawable.ic_trophy, R.drawable.ic_groups};
        // Icons follow item position, not item content.
        grid(R.id.features, d.optJSONArray("features"), fIcons);

        // Values
        int[] vIcons = {R.drawable.ic_spa, R.drawable.ic_check_circle, R.drawable.ic_palette,
                R.drawable.ic_groups, R.drawable.ic_lock, R.drawable.ic_trending};
        grid(R.id.values, d.optJSONArray("values"), vIcons);

        // Faculty
        RecyclerView fac = findViewById(R.id.faculty);
        // The faculty list scrolls horizontally.
        fac.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        JsonAdapter fa = new JsonAdapter(R.layout.item_faculty_h, Binders::faculty);
        fa.set(d.optJSONArray("faculty"));
        fac.setAdapter(fa);
        // The faculty section shows only when the adapter holds at least one row.
        UI.show(findViewById(R.id.facultyBox), fa.getItemCount() > 0);
    }

    private void grid(int id, JSONArray arr, int[] icons) {
        RecyclerView rv = findViewById(id);
        // Two columns per row.
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        JsonAdapter a = new JsonAdapter(R.layout.item_feature, (v, o, p) -> {
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(icons[p % icons.length]);
            ((TextView) v.findViewById(R.id.title)).setText(UI.s(o, "title"));
            ((TextView) v.findViewById(R.id.text)).setText(UI.s(o, "text"));
        });
        a.set(arr);
        // Each bind installs a new adapter, replacing the one from the previous delivery.
        rv.setAdapter(a);
    }
}
