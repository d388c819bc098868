/*
 * Shows one mark sheet per record found under the student key in Hold, and offers share, PDF save
 * and print of those same views. onCreate closes the screen when there is no data or no sheet. It
 * then derives a file name from the first sheet, inflates and binds each sheet with the shared
 * board object and generated time, and keeps the views in sheetViews. Share snapshots only the
 * first sheet as a PNG; save and print build one PDF from all sheets.
 */
package com.rallera.schoolofart.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.Export;
import com.rallera.schoolofart.util.Hold;
import com.rallera.schoolofart.util.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The examination result, rendered as the board's own mark sheet.
 *
 * The sheet is drawn once ({@code item_marksheet.xml}) and that same view is what gets shared,
 * printed and saved — there is no second, PDF-only layout to keep in step with the screen.
 */
public class StudentResultActivity extends BaseActivity {

    /**
     * Inflated sheets in display order; the export methods read them, and onCreate fills the list
     * before it attaches any button listener.
     */
    private final List<View> sheetViews = new ArrayList<>();
    /**
     * Base name for exported files; it stays Result only until onCreate derives it from the first
     * sheet.
     */
    private String fileBase = "Result";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_student_result);

        // The data is read from Hold under the student key rather than from the intent; without it
        // the screen closes at once.
        JSONObject data = Hold.get("student");
        if (data == null) { finish(); return; }

        setupToolbar("Your Result", "Student Zone");

        // A missing board becomes an empty object, so the masthead, note and stamp lookups still
        // run on every sheet.
        JSONObject board = data.optJSONObject("board"); if (board == null) board = new JSONObject();
        List<JSONObject> sheets = UI.list(data.optJSONArray("sheets"));
        if (sheets.isEmpty()) { finish(); return; }

        JSONObject first = sheets.get(0);
        ((TextView) findViewById(R.id.found)).setText("Result found — Academic Year "
                + UI.s(first, "academic_year")
                + " · " + sheets.size() + " record" + (sheets.size() > 1 ? "s" : ""));
        // Each run of characters outside A-Z, a-z and 0-9 becomes a single hyphen; for example,
        // name AB CD with roll 12/3 gives Result-AB-CD-12-3.
        fileBase = ("Result-" + UI.s(first, "student_name") + "-" + UI.s(first, "roll_no"))
                .replaceAll("[^A-Za-z0-9]+", "-");

        LinearLayout box = findViewById(R.id.sheets);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each sheet's position is passed to UI.rise as it is added.
        int idx = 0;
        for (JSONObject s : sheets) {
            View v = inflater.inflate(R.layout.item_marksheet, box, false);
            bindSheet(v, s, board, UI.s(data, "generated"), inflater);
            box.addView(v);
            sheetViews.add(v);
            UI.rise(v, idx++);
        }

        findViewById(R.id.btnShare).setOnClickListener(x -> share());
        findViewById(R.id.btnPdf).setOnClickListener(x -> savePdf());
        findViewById(R.id.btnPrint).setOnClickListener(x -> print());
    }

    /** Fill one rendered sheet — used for both the screen and the exported document. */
    private void bindSheet(View v, JSONObject s, JSONObject board, String generated, LayoutInflater inflater) {

        // ── masthead ──
        ((TextView) v.findViewById(R.id.board)).setText(UI.s(board, "name"));
        UI.text(v.findViewById(R.id.address), UI.s(board, "address"));

        // ── status + heading ──
        boolean absent = s.optBoolean("all_absent");
        TextView status = v.findViewById(R.id.status);
        status.setText(absent ? "ABSENT" : "DECLARED");
        status.setTextColor(UI.color(this, absent ? R.color.red : R.color.green_d));

        ((TextView) v.findViewById(R.id.examTitle)).setText("Result Sheet of " + UI.s(s, "exam_title"));
        String reg = UI.s(s, "registered_no");
        ((TextView) v.findViewById(R.id.yearLine)).setText("Academic Year – " + UI.s(s, "academic_year")
                + (UI.empty(reg) ? "" : "  ·  Registered No.: " + reg));

        // ── topper ribbon + certificate line ──
        String topper = UI.s(s, "topper");
        // The ribbon and award block are touched only when a topper value is present; otherwise
        // they keep their layout visibility.
        if (!UI.empty(topper)) {
            TextView ribbon = v.findViewById(R.id.ribbon);
            ribbon.setVisibility(View.VISIBLE);
            ribbon.setText("LFAA TOPPER — " + topper.toUpperCase(Locale.US));
            v.findViewById(R.id.award).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.awardText)).setText(
                    "Congratulations! LFAA Topper — " + topper
                 + ". You are awarded the Topper Certificate and Gold Medal of "
                 + UI.s(board, "name") + ".");
        }

        // ── candidate ──
        ((TextView) v.findViewById(R.id.studentName)).setText(UI.s(s, "student_name"));
        String father = UI.s(s, "father_name");
        ((TextView) v.findViewById(R.id.father)).setText("S/D of " + (UI.empty(father) ? "—" : father));
        ((TextView) v.findViewById(R.id.roll)).setText(UI.s(s, "roll_no"));
        String cert = UI.s(s, "cert_no");
        // Without a certificate number, the whole certificate box is hidden instead of showing an
        // empty field.
        if (UI.empty(cert)) v.findViewById(R.id.certBox).setVisibility(View.GONE);
        else ((TextView) v.findViewById(R.id.cert)).setText(cert);

        // ── centre information ──
        LinearLayout info = v.findViewById(R.id.info);
        addInfo(inflater, info, "Name of the Institute", UI.s(s, "institute"));
        addInfo(inflater, info, "Centre Place & Address", UI.s(s, "centre_place"));
        addInfo(inflater, info, "Centre Superintendent / Secretary", UI.s(s, "superintendent"));
        // When both district and state are empty, this yields ", ", which addInfo shows as a dash.
        addInfo(inflater, info, "District · State", UI.s(s, "district") + ", " + UI.s(s, "state"));

        // ── marks ──
        LinearLayout subs = v.findViewById(R.id.subjects);
        for (JSONObject r : UI.list(s.optJSONArray("subjects"))) {
            View row = inflater.inflate(R.layout.item_subject, subs, false);
            // An absent subject hides the whole marks row, and the absent flag also goes to the
            // division pill.
            boolean ab = r.optBoolean("absent");
            ((TextView) row.findViewById(R.id.exam)).setText(or(UI.s(r, "exam"), "Examination"));
            UI.text(row.findViewById(R.id.subject), UI.s(r, "subject"));
            UI.divisionPill(row.findViewById(R.id.division), UI.s(r, "division"), ab);

            if (ab) row.findViewById(R.id.marks).setVisibility(View.GONE);
            else {
                ((TextView) row.findViewById(R.id.theory)).setText(or(UI.s(r, "theory"), "—"));
                ((TextView) row.findViewById(R.id.oral)).setText(or(UI.s(r, "oral"), "—"));
                ((TextView) row.findViewById(R.id.practical)).setText(or(UI.s(r, "practical"), "—"));
                ((TextView) row.findViewById(R.id.total)).setText(or(UI.s(r, "total"), "—"));
                String dist = UI.s(r, "distinction");
                if (!UI.empty(dist)) {
                    TextView d = row.findViewById(R.id.distinction);
                    d.setVisibility(View.VISIBLE);
                    d.setText("Distinction: " + dist);
                }
            }
            subs.addView(row);
        }

        // ── performance notes + notice ──
        StringBuilder lv = new StringBuilder();
        // Each non-blank line of level_note becomes a bullet, and the final trim drops the last
        // newline. For example, Good, a blank line, then Fair gives two bullets.
        for (String line : UI.s(s, "level_note").split("\\r?\\n"))
            if (!line.trim().isEmpty()) lv.append("•  ").append(line.trim()).append('\n');
        UI.text(v.findViewById(R.id.levels), lv.toString().trim());

        String note = UI.s(board, "note");
        // With no board note, an empty string is passed to UI.text rather than a bare Note:
        // prefix.
        UI.text(v.findViewById(R.id.note), UI.empty(note) ? "" : "Note: " + note);

        ((TextView) v.findViewById(R.id.generated))
                .setText("Generated on " + generated + " · Lakeview Fine Arts Academy app");

        // ── stamps ──
        loadFit(v.findViewById(R.id.stamp),     UI.s(board, "stamp"));
        loadFit(v.findViewById(R.id.signature), UI.s(board, "signature"));
        ((TextView) v.findViewById(R.id.chairman)).setText(UI.s(board, "chairman"));
        ((TextView) v.findViewById(R.id.chairmanTitle))
                .setText("(" + UI.s(board, "chairman_title") + ")");
    }

    /**
     * An empty URL hides the image view instead of loading; otherwise Glide fits the image inside
     * the view.
     */
    private void loadFit(ImageView iv, String url) {
        if (UI.empty(url)) { iv.setVisibility(View.GONE); return; }
        Glide.with(this).load(url).fitCenter().into(iv);
    }

    private void addInfo(LayoutInflater inf, LinearLayout box, String k, String val) {
        View row = inf.inflate(R.layout.item_info_row, box, false);
        ((TextView) row.findViewById(R.id.label)).setText(k);
        ((TextView) row.findViewById(R.id.value)).setText(
                UI.empty(val) || val.trim().equals(",") ? "—" : val);
        box.addView(row);
    }

    /**
     * Returns the fallback for any value that UI.empty treats as empty.
     */
    private static String or(String v, String fallback) { return UI.empty(v) ? fallback : v; }

    // ── share / save / print: every route uses the exact view on screen ───────

    private File makePdf() {
        // All sheets go into one PDF named from fileBase. Any failure shows a toast and returns
        // null, and both callers check for that.
        try { return Export.pdf(this, sheetViews, fileBase + ".pdf"); }
        catch (Exception e) { UI.toast(this, "Could not create the PDF"); return null; }
    }

    private void share() {
        try {
            // Only the first sheet is shared as an image, even when there are several records.
            File png = UI.saveBitmap(this, UI.snapshot(sheetViews.get(0)), fileBase + ".png");
            UI.shareFile(this, png, "image/png", "My examination result — Lakeview Fine Arts Academy");
        } catch (Exception e) { UI.toast(this, "Could not share the result"); }
    }

    private void savePdf() {
        File f = makePdf(); if (f == null) return;
        // When saving to Downloads returns no URI, the PDF is offered through the share sheet
        // instead.
        Uri saved = Export.saveToDownloads(this, f, "application/pdf");
        if (saved != null) { UI.toast(this, "Saved to Downloads"); Export.openUri(this, saved, "application/pdf"); }
        else UI.shareFile(this, f, "application/pdf", null);
    }

    private void print() {
        // A failed PDF has already been reported by makePdf, so printing is skipped without a
        // further message.
        File f = makePdf(); if (f != null) Export.print(this, f, fileBase);
    }
}
