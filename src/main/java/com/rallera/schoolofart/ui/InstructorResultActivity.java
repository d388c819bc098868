/*
 * Displays one result sheet read from Hold under "instructor": a board object, a sheet object, a
 * generated value and the student rows. The header is inflated once, filled by bindHeader, and
 * placed at the top of the list through a one-item HeaderAdapter joined ahead of the row adapter
 * in a ConcatAdapter. The search box sits inside that header, and each text change runs filter,
 * which rebuilds the visible rows and the count label from the full `all` list. Share, save and
 * print each build a fresh PDF through SheetPdf from all rows, whatever the current search.
 */
package com.rallera.schoolofart.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.util.Export;
import com.rallera.schoolofart.util.Hold;
import com.rallera.schoolofart.util.SheetPdf;
import com.rallera.schoolofart.util.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Renders an instructor result sheet. Payload comes from {@link Hold}.
 */
public class InstructorResultActivity extends BaseActivity {
    /**
     * Both stay non-null after onCreate, since a missing or non-object value is replaced by an
     * empty JSONObject.
     */
    private JSONObject board, sheet;
    private String generated = "";
    /**
     * Every student row from the payload; filter never changes it and only passes subsets to the
     * adapter.
     */
    private final List<JSONObject> all = new ArrayList<>();
    private JsonAdapter rows;
    private View header;
    /**
     * Base name for exported files, rebuilt from institute and academic year in onCreate.
     */
    private String fileBase = "Result-Sheet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_result);

        JSONObject d = Hold.get("instructor");
        // Without a payload there is nothing to render, so the screen closes before any view is
        // set up.
        if (d == null) { finish(); return; }
        board = d.optJSONObject("board") != null ? d.optJSONObject("board") : new JSONObject();
        sheet = d.optJSONObject("sheet") != null ? d.optJSONObject("sheet") : new JSONObject();
        generated = UI.s(d, "generated");
        all.addAll(UI.list(d.optJSONArray("rows")));

        setupToolbar(UI.s(sheet, "institute"),
                "Instructor Zone \u00b7 " + UI.s(sheet, "academic_year"));
        // Each run of characters other than ASCII letters and digits becomes one hyphen: institute
        // "Art & Craft" with year "Year 1" gives "Result-Sheet-Art-Craft-Year-1".
        fileBase = ("Result-Sheet-" + UI.s(sheet, "institute") + "-"
                + UI.s(sheet, "academic_year")).replaceAll("[^A-Za-z0-9]+", "-");

        // Build the sheet header once as a RecyclerView header row.
        header = LayoutInflater.from(this).inflate(R.layout.view_sheet_header, null, false);
        // Inflated without a parent, the view has no layout params, so list params are set here to
        // make it span the full width as a list item.
        header.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        // The header must be bound, and the row adapter created, before filter runs, because
        // filter writes the count label inside the header.
        bindHeader();

        rows = new JsonAdapter(R.layout.item_sheet_row, this::bindRow);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ConcatAdapter(new HeaderAdapter(header), rows));

        // An empty query keeps every row, so the list first shows all students and "N of N
        // students".
        filter("");   // set initial rows + list-count label

        // The watcher is attached after the first filter call, so only user edits trigger it.
        EditText search = header.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.btnShare).setOnClickListener(v -> sharePdf());
        findViewById(R.id.btnPdf).setOnClickListener(v -> savePdf());
        findViewById(R.id.btnPrint).setOnClickListener(v -> {
            // A null file means creation failed and pdf() has already shown a toast.
            File f = pdf();
            if (f != null) Export.print(this, f, fileBase);
        });
    }

    // ------------------------------------------------------------------ header

    private void bindHeader() {
        ((TextView) header.findViewById(R.id.board)).setText(UI.s(board, "name"));
        UI.text(header.findViewById(R.id.address), UI.s(board, "address"));

        ((TextView) header.findViewById(R.id.examTitle))
                .setText("Result Sheet of " + UI.s(sheet, "exam_title"));
        // The registered number is appended only when present, so the year line never ends in an
        // empty label.
        String rn = UI.s(sheet, "registered_no");
        ((TextView) header.findViewById(R.id.yearLine)).setText(
                "Academic Year \u2013 " + UI.s(sheet, "academic_year")
                        + (UI.empty(rn) ? "" : ", Registered No.: " + rn));

        // Info rows
        LinearLayout info = header.findViewById(R.id.info);
        LayoutInflater inf = LayoutInflater.from(this);
        String[][] items = {
                {"Name of the Institute", UI.s(sheet, "institute")},
                {"Centre Place & Address", UI.s(sheet, "centre_place")},
                {"Centre Superintendent / Secretary", UI.s(sheet, "superintendent")},
                {"District / State", UI.s(sheet, "district") + ", " + UI.s(sheet, "state")},
        };
        // One label and value row per pair; an empty value shows an em dash, though District /
        // State always holds at least ", ".
        for (String[] it : items) {
            View r = inf.inflate(R.layout.item_info_row, info, false);
            ((TextView) r.findViewById(R.id.label)).setText(it[0]);
            ((TextView) r.findViewById(R.id.value)).setText(UI.empty(it[1]) ? "\u2014" : it[1]);
            info.addView(r);
        }

        // Level note bullets
        StringBuilder lv = new StringBuilder();
        // Splits on LF or CRLF, drops blank lines, trims each kept line and prefixes a bullet;
        // "A\r\n\r\n B" becomes "•  A\n•  B" after the final trim removes the trailing newline.
        for (String line : UI.s(sheet, "level_note").split("\\r?\\n")) {
            if (!line.trim().isEmpty()) lv.append("\u2022  ").append(line.trim()).append('\n');
        }
        UI.text(header.findViewById(R.id.levels), lv.toString().trim());

        // Note
        String note = UI.s(board, "note");
        UI.text(header.findViewById(R.id.note), UI.empty(note) ? "" : "Note :- " + note);

        // Count chips
        LinearLayout counts = header.findViewById(R.id.counts);
        JSONObject c = sheet.optJSONObject("counts");
        // The count chips are built only when the sheet has a counts object; a missing key inside
        // it shows 0 because optInt defaults to zero.
        if (c != null) {
            String[][] cs = {
                    {String.valueOf(c.optInt("certificates")), "Certificates"},
                    {String.valueOf(c.optInt("toppers")), "Topper Certs"},
                    {String.valueOf(c.optInt("gold")), "Gold Medals"},
                    {String.valueOf(c.optInt("absent")), "Absent"},
                    {String.valueOf(c.optInt("total")), "Total"},
            };
            for (String[] it : cs) {
                View cv = inf.inflate(R.layout.item_count, counts, false);
                ((TextView) cv.findViewById(R.id.num)).setText(it[0]);
                ((TextView) cv.findViewById(R.id.lbl)).setText(it[1]);
                counts.addView(cv);
            }
        }

        // Stamp & signature
        ImageView stamp = header.findViewById(R.id.stamp), sign = header.findViewById(R.id.signature);
        // Stamp and signature images are requested only when a non-empty value is present.
        if (!UI.empty(UI.s(board, "stamp")))
            Glide.with(this).load(UI.s(board, "stamp")).fitCenter().into(stamp);
        if (!UI.empty(UI.s(board, "signature")))
            Glide.with(this).load(UI.s(board, "signature")).fitCenter().into(sign);

        // Chairman block
        ((TextView) header.findViewById(R.id.chairman)).setText(
                UI.s(board, "chairman") + "\n(" + UI.s(board, "chairman_title") + ")");
    }

    // ------------------------------------------------------------------ rows

    private void bindRow(View view, JSONObject r, int position) {
        // The serial column prefers the certificate number and falls back to the 1-based position
        // in the filtered list, so the third visible row without a number shows "3".
        String sno = UI.s(r, "cert_no");
        ((TextView) view.findViewById(R.id.sno)).setText(UI.empty(sno) ? String.valueOf(position + 1) : sno);
        ((TextView) view.findViewById(R.id.name)).setText(UI.s(r, "name"));
        String father = UI.s(r, "father");
        ((TextView) view.findViewById(R.id.sub)).setText(
                "Roll " + UI.s(r, "roll_no") + (UI.empty(father) ? "" : "  \u00b7  S/D of " + father));

        String exam = UI.s(r, "exam"), subject = UI.s(r, "subject");
        UI.text(view.findViewById(R.id.exam),
                exam + (UI.empty(subject) ? "" : "  \u00b7  " + subject));

        // Absent rows hide the marks block and get no topper or distinction text; the division
        // pill also receives the flag.
        boolean ab = r.optBoolean("absent");
        UI.divisionPill(view.findViewById(R.id.division), UI.s(r, "division"), ab);

        UI.show(view.findViewById(R.id.marks), !ab);
        if (!ab) {
            ((TextView) view.findViewById(R.id.theory)).setText(dash(UI.s(r, "theory")));
            ((TextView) view.findViewById(R.id.oral)).setText(dash(UI.s(r, "oral")));
            ((TextView) view.findViewById(R.id.practical)).setText(dash(UI.s(r, "practical")));
            ((TextView) view.findViewById(R.id.total)).setText(dash(UI.s(r, "total")));
        }

        // Both extras require the row not to be absent, so the separator is added only when the
        // topper text was written; topper "Gold" and distinction "A" give "CSA Topper: Gold   ·
        // Distinction: A".
        String topper = UI.s(r, "topper"), dist = UI.s(r, "distinction");
        StringBuilder e = new StringBuilder();
        if (!UI.empty(topper) && !ab) e.append("CSA Topper: ").append(topper);
        if (!UI.empty(dist) && !ab)
            e.append(UI.empty(topper) ? "" : "   \u00b7   ").append("Distinction: ").append(dist);
        UI.text(view.findViewById(R.id.extra), e.toString());
    }

    /**
     * Shows an em dash for an empty mark instead of a blank cell.
     */
    private static String dash(String s) { return UI.empty(s) ? "\u2014" : s; }

    private void filter(String q) {
        // Lowercasing with Locale.US keeps matching the same whatever the device language,
        // avoiding locale-specific letter mappings.
        q = q.trim().toLowerCase(Locale.US);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : all) {
            // Searches one string joining name, roll number, certificate number and father's name
            // with spaces, so a query can span fields: "ram 12" matches name "Ram" with roll "12".
            if (q.isEmpty() || (UI.s(r, "name") + " " + UI.s(r, "roll_no") + " " + UI.s(r, "cert_no")
                    + " " + UI.s(r, "father")).toLowerCase(Locale.US).contains(q)) out.add(r);
        }
        rows.set(out);
        ((TextView) header.findViewById(R.id.listCount)).setText(
                out.size() + " of " + all.size() + " students");
    }

    // --------------------------------------------------------------- actions

    private File pdf() {
        try {
            // Always built from `all`, not the filtered rows; any exception becomes a toast and a
            // null return that every caller checks.
            return SheetPdf.make(this, board, sheet, all, generated, fileBase + ".pdf");
        } catch (Exception e) {
            UI.toast(this, "Could not create the PDF");
            return null;
        }
    }

    private void sharePdf() {
        File f = pdf();
        if (f != null) UI.shareFile(this, f, "application/pdf", "Result sheet \u2014 " + UI.s(sheet, "institute"));
    }

    private void savePdf() {
        File f = pdf();
        if (f == null) return;
        // When saving returns no Uri, the file is offered through the share sheet instead.
        Uri uri = Export.saveToDownloads(this, f, "application/pdf");
        if (uri != null) {
            UI.toast(this, "Saved to Downloads");
            Export.openUri(this, uri, "application/pdf");
        } else {
            UI.shareFile(this, f, "application/pdf", null);
        }
    }

    /** Single-item adapter that hosts the sheet header inside the list. */
    static final class HeaderAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The single header view, created once by the activity and reused by every holder this
         * adapter makes.
         */
        private final View view;
        HeaderAdapter(View v) { view = v; }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
            // The header view may already be attached elsewhere; detach it.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            return new RecyclerView.ViewHolder(view) {};
        }
        /**
         * Nothing to bind: the header content is set once by bindHeader and updated directly by
         * filter.
         */
        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {}
        @Override public int getItemCount() { return 1; }
        /**
         * A fixed view type for the header row.
         */
        @Override public int getItemViewType(int position) { return 9001; }
    }
}
