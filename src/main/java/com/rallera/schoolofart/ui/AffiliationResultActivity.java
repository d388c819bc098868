/*
 * Renders one affiliation document set from a JSON payload taken from Hold under "affiliation",
 * closing at once if there is none. The "doc" field picks identity-card or certificate wording
 * throughout. onCreate fills the board header and a fixed centre panel, then inflates one card per
 * entry of "people" through bindPerson. Each card shows role and status pills, an optional photo
 * and the non-empty detail rows for the chosen kind. It also shows the document as an image or PDF
 * tile, plus buttons that hand the file to DocumentViewerActivity.open.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.Hold;
import com.rallera.schoolofart.util.UI;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One institute's affiliation dossier: the board that issued it, the
 * centre, each listed person, and their certificate (or ID card).
 */
public class AffiliationResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_affiliation_result);

        JSONObject d = Hold.get("affiliation");
        if (d == null) {
            finish();
            return;
        }
        // Any "doc" value other than "id" is treated as a certificate.
        boolean isId = "id".equals(UI.s(d, "doc"));
        // Missing board or centre objects fall back to empty objects, so the lookups below run
        // without null checks.
        JSONObject board = d.optJSONObject("board") != null ? d.optJSONObject("board") : new JSONObject();
        JSONObject centre = d.optJSONObject("centre") != null ? d.optJSONObject("centre") : new JSONObject();

        setupToolbar(isId ? "Affiliation ID" : "Affiliation Certificate", UI.s(centre, "institute"));

        ((TextView) findViewById(R.id.docKind))
                .setText(isId ? "AFFILIATION IDENTITY CARD" : "CERTIFICATE OF AFFILIATION");
        ((TextView) findViewById(R.id.board)).setText(UI.s(board, "name"));
        // The registration suffix is appended only when present, giving for example "<address> ·
        // Regd. No. 123".
        String rn = UI.s(board, "reg_no");
        ((TextView) findViewById(R.id.address)).setText(UI.s(board, "address")
                + (UI.empty(rn) ? "" : " · Regd. No. " + rn));

        // Centre detail panel.
        LayoutInflater inf = LayoutInflater.from(this);
        LinearLayout ci = findViewById(R.id.centreInfo);
        // Unlike the per-person rows, these four centre rows are always added, with an em dash
        // shown for blank values.
        String[][] rows = {
                {"Name of the Centre", UI.s(centre, "institute")},
                {"Centre Place", UI.s(centre, "place")},
                {"District · State", UI.s(centre, "district") + ", " + UI.s(centre, "state")},
                {"Registration No.", UI.s(centre, "reg")},
        };
        for (String[] r : rows) {
            View v = inf.inflate(R.layout.item_info_row, ci, false);
            TextView l = v.findViewById(R.id.label);
            TextView val = v.findViewById(R.id.value);
            l.setText(r[0]);
            l.setTextColor(UI.color(this, R.color.white_50));
            val.setText(UI.empty(r[1]) ? "—" : r[1]);
            val.setTextColor(UI.color(this, R.color.white));
            ci.addView(v);
        }

        List<JSONObject> people = UI.list(d.optJSONArray("people"));
        TextView empty = findViewById(R.id.empty);
        // The notice appears only when there are no people, in which case the loop below adds no
        // cards.
        if (people.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            empty.setText("The " + (isId ? "Affiliation ID card" : "Affiliation Certificate")
                    + " of this centre has not been published yet.");
        }

        LinearLayout box = findViewById(R.id.people);
        int i = 0;
        for (JSONObject p : people) {
            View v = inf.inflate(R.layout.item_aff_person, box, false);
            bindPerson(v, p, isId, inf);
            box.addView(v);
            UI.rise(v, i++);
        }

        ((TextView) findViewById(R.id.foot)).setText(
                "Viewed on " + UI.s(d, "generated") + " · document links stay open for 2 hours");
    }

    private void bindPerson(View v, JSONObject p, boolean isId, LayoutInflater inf) {
        ((TextView) v.findViewById(R.id.name)).setText(UI.s(p, "name"));

        TextView role = v.findViewById(R.id.role);
        // A blank designation hides the role pill entirely instead of showing an empty one.
        if (UI.empty(UI.s(p, "designation"))) {
            role.setVisibility(View.GONE);
        } else {
            UI.pill(role, UI.s(p, "designation").toUpperCase(Locale.US),
                    R.color.lime_tint, R.color.ink);
        }

        // A missing "active" flag counts as active.
        boolean active = p.optBoolean("active", true);
        UI.pill(v.findViewById(R.id.status), active ? "● ACTIVE" : "● EXPIRED",
                active ? R.color.green_tint : R.color.red_tint,
                active ? R.color.green_d : R.color.red);

        String photo = UI.s(p, "photo");
        // Without a photo URL, the photo view stays as laid out and the placeholder is left
        // visible.
        if (!UI.empty(photo)) {
            ImageView iv = v.findViewById(R.id.photo);
            iv.setVisibility(View.VISIBLE);
            v.findViewById(R.id.photoEmpty).setVisibility(View.GONE);
            Glide.with(this).load(photo).centerCrop().into(iv);
        }

        // identity rows — only those the person actually has
        LinearLayout info = v.findViewById(R.id.info);
        // The row set depends on the document kind; certificate rows reuse the person's name as
        // Principal / Head.
        String[][] rows = isId ? new String[][]{
                {"Father's / Husband's Name", UI.s(p, "father_name")},
                {"Contact No.", UI.s(p, "contact")},
                {"ID Code", UI.s(p, "id_code")},
                {"Expiry Date", UI.s(p, "valid_until")},
        } : new String[][]{
                {"Centre Reg. No.", UI.s(p, "centre_reg_no")},
                {"Principal / Head", UI.s(p, "name")},
                {"Certificate issued on", UI.s(p, "issued_on")},
                {"Valid until", UI.s(p, "valid_until")},
        };
        for (String[] r : rows) {
            // Blank values are skipped, and the block is hidden below if no row remained.
            if (UI.empty(r[1])) continue;
            View row = inf.inflate(R.layout.item_info_row, info, false);
            ((TextView) row.findViewById(R.id.label)).setText(r[0]);
            ((TextView) row.findViewById(R.id.value)).setText(r[1]);
            info.addView(row);
        }
        if (info.getChildCount() == 0) info.setVisibility(View.GONE);

        // the document itself
        ((TextView) v.findViewById(R.id.docLabel)).setText(
                isId ? "Affiliation ID Card" : "Affiliation Certificate");

        // A missing "is_pdf" reads as false, so the file is then loaded as an image.
        boolean pdf = p.optBoolean("is_pdf");
        String file = UI.s(p, "file");
        String title = (isId ? "ID Card — " : "Certificate — ") + UI.s(p, "name");

        // PDFs are not drawn inline; only images go through Glide, with a cream placeholder while
        // loading.
        if (pdf) {
            v.findViewById(R.id.docImg).setVisibility(View.GONE);
            v.findViewById(R.id.pdfTile).setVisibility(View.VISIBLE);
        } else {
            Glide.with(this).load(file).fitCenter()
                    .placeholder(R.color.cream_2)
                    .into((ImageView) v.findViewById(R.id.docImg));
        }

        // Each run of non-alphanumeric characters becomes one hyphen, so a name "Ab. Cd" gives
        // "Ab-Cd-ID-Card.jpg" for an image ID card.
        String fileName = (UI.s(p, "name") + "-" + (isId ? "ID-Card" : "Affiliation-Certificate"))
                .replaceAll("[^A-Za-z0-9]+", "-") + (pdf ? ".pdf" : ".jpg");

        // Preview and Open show the document in the viewer; Download asks the viewer to save it.
        View.OnClickListener open = x -> DocumentViewerActivity.open(this, file, title, pdf, fileName, false);
        v.findViewById(R.id.preview).setOnClickListener(open);
        v.findViewById(R.id.btnOpen).setOnClickListener(open);
        v.findViewById(R.id.btnDownload).setOnClickListener(
                x -> DocumentViewerActivity.open(this, file, title, pdf, fileName, true));
    }
}
