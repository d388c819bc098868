package com.rallera.schoolofart.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.util.UI;
import com.rallera.schoolofart.view.ZoomImageView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen, pinch-zoom photo viewer with swipe between photos.
 *
 * Opened with {@link #open(Context, List, int)} so the viewer swipes through the whole
 * collection you opened it from, not just one frame.
 */
public class PhotoViewerActivity extends AppCompatActivity {

    /**
     * Photos in the order the pager shows them.
     */
    private List<JSONObject> items;

    /** Open the viewer on {@code current}, allowing swipe across all of {@code all}. */
    public static void open(Context c, List<JSONObject> all, int current) {
        // JSONObject is neither Parcelable nor Serializable, so the list travels as one JSON
        // string.
        JSONArray arr = new JSONArray();
        for (JSONObject o : all) arr.put(o);
        Intent i = new Intent(c, PhotoViewerActivity.class)
                .putExtra("items", arr.toString())
                .putExtra("pos", current);
        c.startActivity(i);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_photo);

        // A missing or unparseable "items" extra closes the viewer.
        try { items = UI.list(new JSONArray(getIntent().getStringExtra("items"))); }
        catch (Exception e) { finish(); return; }

        ViewPager2 pager   = findViewById(R.id.pager);
        TextView caption   = findViewById(R.id.caption);
        TextView cat       = findViewById(R.id.cat);
        TextView count     = findViewById(R.id.count);

        JsonAdapter ad = new JsonAdapter(R.layout.item_zoom_page, (view, n, pos) -> {
            ZoomImageView iv = (ZoomImageView) view;
            // A recycled page first clears the load it was given before (kept in its tag), so a
            // late image from it never replaces this item's photo.
            if (iv.getTag() != null) Glide.with(PhotoViewerActivity.this).clear((CustomTarget<?>) iv.getTag());
            // Glide's CustomTarget contract: the drawable must be dropped in onLoadCleared,
            // because Glide may reuse it after the page is recycled.
            iv.setTag(Glide.with(PhotoViewerActivity.this).load(UI.s(n, "image")).into(new CustomTarget<Drawable>() {
                @Override public void onResourceReady(Drawable d, Transition<? super Drawable> t) {
                    iv.setImageDrawable(d);
                }
                @Override public void onLoadCleared(Drawable placeholder) { iv.setImageDrawable(placeholder); }
            }));
        });
        ad.set(items);
        pager.setAdapter(ad);

        // Keep the overlay in step with wherever the swiper has landed.
        ViewPager2.OnPageChangeCallback sync = new ViewPager2.OnPageChangeCallback() {
            // The caption goes on a second line only when present. The counter is 1-based, e.g.
            // pos 0 of 5 → "1 / 5".
            @Override public void onPageSelected(int pos) {
                JSONObject n = items.get(pos);
                String c = UI.s(n, "caption");
                caption.setText(UI.s(n, "title") + (UI.empty(c) ? "" : "\n" + c));
                cat.setText(UI.s(n, "category").toUpperCase(Locale.US));
                count.setText((pos + 1) + " / " + items.size());
            }
        };
        pager.registerOnPageChangeCallback(sync);

        // Clamps the requested position into range, e.g. pos 9 with 5 photos → 4.
        int start = Math.max(0, Math.min(items.size() - 1, getIntent().getIntExtra("pos", 0)));
        pager.setCurrentItem(start, false);
        // For start 0 the current item does not change, so no callback fires. The overlay is
        // filled by hand.
        sync.onPageSelected(start);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        findViewById(R.id.btnShare).setOnClickListener(v -> {
            // Shares whichever page is showing now, not the one opened on.
            JSONObject cur = items.get(pager.getCurrentItem());
            UI.shareText(this, UI.s(cur, "title") + " — Lakeview Fine Arts Academy\n"
                    + UI.s(cur, "image"));
        });

        // Fade the bottom bar in.
        View bar = findViewById(R.id.bottomBar);
        bar.setAlpha(0f);
        bar.animate().alpha(1f).setDuration(400).start();
    }
}
