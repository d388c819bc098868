/*
 * Shows one course or examination from a JSON object serialised into the "json" extra by open().
 * onCreate parses it, closing the screen if parsing fails, then fills the header image, title,
 * levels, fee and description. It also wires Register to the admission screen with the course id
 * and Share to a text share. buildLevels turns the free-text levels field into numbered rows and
 * hides the section when it holds nothing.
 */
package com.rallera.schoolofart.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Detail page for one course / examination. */
public class CourseDetailActivity extends BaseActivity {

    /**
     * The whole course object travels as a string extra and is parsed again in onCreate.
     */
    public static void open(Context c, JSONObject course) {
        Intent i = new Intent(c, CourseDetailActivity.class);
        i.putExtra("json", course.toString());
        c.startActivity(i);
    }

    /** A number badge + level name + sub-levels for every line of the levels field. */
    private void buildLevels(String raw) {
        LinearLayout box = findViewById(R.id.levelsList);
        box.removeAllViews();

        List<String> lines = new ArrayList<>();
        // Lines are split on a newline (with optional carriage return), a semicolon or a pipe, and
        // blank pieces are dropped. For example, "Basic; Advanced (Grade 1)" gives two lines.
        for (String s : raw.split("\\r?\\n|;|\\|"))
            if (!s.trim().isEmpty()) lines.add(s.trim());
        // a single line written as "Basic, Intermediate, Experienced"
        if (lines.size() == 1 && lines.get(0).contains(",") && !lines.get(0).contains("("))
            for (String s : lines.remove(0).split(","))
                if (!s.trim().isEmpty()) lines.add(s.trim());

        // With no usable lines the whole levels section is hidden rather than shown empty.
        if (lines.isEmpty()) { findViewById(R.id.levelsBox).setVisibility(View.GONE); return; }

        LayoutInflater inf = LayoutInflater.from(this);
        // Captures the text inside each bracket pair, and every pair on a line is joined into the
        // sub text.
        Pattern paren = Pattern.compile("\\(([^)]*)\\)");
        int n = 1;
        for (String line : lines) {
            int p = line.indexOf('(');
            // The title is the text before the first bracket with trailing dashes, colons and
            // spaces stripped. For example, "Level 1 - (Pencil) (Crayon)" gives title "Level 1"
            // and sub "Pencil  ·  Crayon".
            String title = (p >= 0 ? line.substring(0, p) : line).trim()
                    .replaceAll("[-–:\\s]+$", "");
            StringBuilder sub = new StringBuilder();
            Matcher m = paren.matcher(line);
            while (m.find()) {
                if (sub.length() > 0) sub.append("  ·  ");
                sub.append(m.group(1).trim());
            }
            // nothing before the brackets — their contents become the name, no sub text
            if (title.isEmpty()) { title = sub.toString(); sub.setLength(0); }

            View row = inf.inflate(R.layout.item_level_row, box, false);
            ((TextView) row.findViewById(R.id.num)).setText(String.valueOf(n++));
            ((TextView) row.findViewById(R.id.title)).setText(title);
            UI.text(row.findViewById(R.id.sub), sub.toString());
            box.addView(row);
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_course_detail);
        final JSONObject c;
        // Any failure parsing the extra closes the screen before any view is filled.
        try { c = new JSONObject(getIntent().getStringExtra("json")); }
        catch (Exception e) { finish(); return; }

        setupToolbar(UI.s(c, "title"), UI.s(c, "category"));

        ImageView img = findViewById(R.id.img);
        String image = UI.s(c, "image");
        // Without a course photo the logo is centred with 40dp padding so it doesn't fill the
        // header edge to edge.
        if (UI.empty(image)) {
            // no course photo — show the logo inside the header
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setImageResource(R.drawable.logo_circle);
            int p = UI.dp(this, 40);
            img.setPadding(p, p, p, p);
        } else {
            UI.img(img, image);
        }
        ((TextView) findViewById(R.id.cat)).setText(UI.s(c, "category").toUpperCase(Locale.US));
        ((TextView) findViewById(R.id.title)).setText(UI.s(c, "title"));
        UI.text(findViewById(R.id.shortDesc), UI.s(c, "short_desc"));

        ((TextView) findViewById(R.id.duration)).setText(
                UI.empty(UI.s(c, "duration")) ? "Graded" : UI.s(c, "duration"));
        buildLevels(UI.s(c, "levels"));

        double fee = c.optDouble("fee", 0);
        // A missing or non-positive fee hides the fee block. Otherwise it is rounded to a whole
        // number first, so 1499.5 shows as 1500.
        if (fee > 0) ((TextView) findViewById(R.id.fee)).setText("₹" + UI.indian(Math.round(fee)));
        else findViewById(R.id.feeBox).setVisibility(View.GONE);

        String desc = UI.s(c, "description");
        ((TextView) findViewById(R.id.desc)).setText(UI.empty(desc)
                ? UI.s(c, "short_desc") : desc.replaceAll("<[^>]+>", ""));

        findViewById(R.id.btnRegister).setOnClickListener(v -> {
            Intent i = new Intent(this, AdmissionActivity.class);
            // A missing id is sent as 0, since optInt defaults to 0.
            i.putExtra("course_id", c.optInt("id"));
            startActivity(i);
        });
        findViewById(R.id.btnShare).setOnClickListener(v -> UI.shareText(this,
                UI.s(c, "title") + " — graded examinations & certificate by Lakeview Drawing Academy\n"
                        + UI.s(c, "url")));
    }
}
