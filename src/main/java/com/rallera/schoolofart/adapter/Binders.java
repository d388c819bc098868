/*
 * Fills one inflated list row from one JSON record, with one static method per row kind. Each
 * method takes the row view, the record and its position, the same shape AboutActivity passes to
 * JsonAdapter as a binder. Text and images go through the UI helpers. Optional parts (urgent pill,
 * attachment icon, fee, photo) are shown or hidden from the record's fields.
 */
package com.rallera.schoolofart.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.UI;

import java.util.Locale;

import org.json.JSONObject;

/** Row binders for list items. */
public final class Binders {
    private Binders() {}

    /**
     * The single "date" string feeds both the day and the month views. The attachment icon shows
     * only when "attachment" is non-empty.
     */
    public static void notice(View v, JSONObject n, int pos) {
        String date = UI.s(n, "date");
        ((TextView) v.findViewById(R.id.day)).setText(UI.day(date));
        ((TextView) v.findViewById(R.id.month)).setText(UI.month(date));
        UI.typePill(v.findViewById(R.id.type), UI.s(n, "type"));
        TextView urgent = v.findViewById(R.id.urgent);
        // A missing or false "urgent" key reads as false, so the pill is hidden.
        if (n.optBoolean("urgent")) UI.pill(urgent, "URGENT", R.color.red_tint, R.color.red);
        else urgent.setVisibility(View.GONE);
        UI.show(v.findViewById(R.id.attach), !UI.empty(UI.s(n, "attachment")));
        ((TextView) v.findViewById(R.id.title)).setText(UI.s(n, "title"));
        UI.text(v.findViewById(R.id.excerpt), UI.s(n, "excerpt"));
    }

    public static void course(View v, JSONObject c, int pos) {
        // With no "image" the row shows the padded, centred logo; otherwise it shows the cropped
        // remote image.
        ImageView img = v.findViewById(R.id.img);
        String image = UI.s(c, "image");
        if (UI.empty(image)) {
            img.setImageResource(R.drawable.logo_circle);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setPadding(UI.dp(v.getContext(), 28), UI.dp(v.getContext(), 22),
                    UI.dp(v.getContext(), 28), UI.dp(v.getContext(), 22));
        } else {
            // Padding is reset to zero because a recycled row may still carry the logo padding set
            // in the branch above.
            img.setPadding(0, 0, 0, 0);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            UI.img(img, image);
        }
        ((TextView) v.findViewById(R.id.cat)).setText(UI.s(c, "category").toUpperCase(Locale.US));

        TextView fee = v.findViewById(R.id.fee);
        // A missing fee defaults to 0, which hides the fee view. A fee of 1499.6 rounds to 1500
        // before UI.indian formats it.
        double f = c.optDouble("fee", 0);
        if (f > 0) {
            fee.setVisibility(View.VISIBLE);
            fee.setText("₹" + UI.indian(Math.round(f)));
        } else fee.setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.title)).setText(UI.s(c, "title"));
        ((TextView) v.findViewById(R.id.desc)).setText(UI.s(c, "short_desc"));
        String dur = UI.s(c, "duration");
        // A duration of "6 months" gives "6 months  ·  Graded levels"; an empty duration gives
        // "Graded  ·  Graded levels".
        String meta = (UI.empty(dur) ? "Graded" : dur) + "  ·  Graded levels";
        ((TextView) v.findViewById(R.id.meta)).setText(meta);
    }

    public static void gallery(View v, JSONObject g, int pos) {
        UI.img(v.findViewById(R.id.img), UI.s(g, "image"));
        ((TextView) v.findViewById(R.id.cat)).setText(UI.s(g, "category"));
        ((TextView) v.findViewById(R.id.title)).setText(UI.s(g, "title"));
    }

    public static void faculty(View v, JSONObject f, int pos) {
        String name = UI.s(f, "name");
        // Strips one leading honorific and the spaces after it, so "Dr. Lee" gives "L". An empty
        // result falls back to "C".
        String initial = name.replaceFirst("^(Dr\\.|Mr\\.|Mrs\\.|Ms\\.)\\s*", "");
        ((TextView) v.findViewById(R.id.initial)).setText(initial.isEmpty() ? "C" : initial.substring(0, 1));
        ImageView photo = v.findViewById(R.id.photo);
        String p = UI.s(f, "photo");
        // The else branch sets the photo back to visible, since a reused row may have hidden it
        // for an earlier record.
        if (UI.empty(p)) photo.setVisibility(View.GONE);
        else { photo.setVisibility(View.VISIBLE); UI.img(photo, p); }
        ((TextView) v.findViewById(R.id.name)).setText(name);
        ((TextView) v.findViewById(R.id.role)).setText(UI.s(f, "role"));
        UI.text(v.findViewById(R.id.bio), UI.s(f, "bio"));
    }

    public static void testimonial(View v, JSONObject t, int pos) {
        ((TextView) v.findViewById(R.id.quote)).setText(UI.s(t, "quote"));
        // The rating is clamped to 0..5, and a missing rating counts as 5. A rating of 7 draws
        // five stars; -2 draws none.
        int r = Math.max(0, Math.min(5, t.optInt("rating", 5)));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r; i++) sb.append("★");
        ((TextView) v.findViewById(R.id.stars)).setText(sb.toString());
        ((TextView) v.findViewById(R.id.name)).setText(UI.s(t, "name"));
        UI.text(v.findViewById(R.id.role), UI.s(t, "role"));
    }
}
