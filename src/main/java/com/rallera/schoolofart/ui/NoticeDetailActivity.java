/*
 * Shows one notice in full. The list screen passes the notice's JSON and id in the intent, and the
 * screen binds that copy at once. It then requests the notice by id and binds again when a reply
 * carries a notice object. Binding fills the type and urgency pills, date, title and text, shows
 * an attachment button only when an attachment link exists, and wires a share button that sends
 * the title and text as plain text.
 */
package com.rallera.schoolofart.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.UI;

import java.util.Locale;

import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity {

    /**
     * Both the id and the whole JSON go into the intent, so the screen can render before any
     * network reply; only the id is sent with the refresh request.
     */
    public static void open(Context c, JSONObject n) {
        Intent i = new Intent(c, NoticeDetailActivity.class);
        i.putExtra("id", n.optInt("id"));
        i.putExtra("json", n.toString());
        c.startActivity(i);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_notice_detail);
        setupToolbar("Notice", null);

        // A missing or malformed json extra throws here and is swallowed, which leaves the views
        // unfilled until the server reply binds them.
        try { bind(new JSONObject(getIntent().getStringExtra("json"))); } catch (Exception ignored) {}

        // When the id extra is absent, getIntExtra falls back to 0 and that value is requested.
        Api.get("notice", Api.params("id", String.valueOf(getIntent().getIntExtra("id", 0))),
                new Api.Callback() {
                    @Override public void onSuccess(JSONObject data, boolean f) {
                        // alive() stops binding after the activity has gone. A reply without a
                        // notice object, or an error, leaves the intent copy on screen.
                        if (alive() && data.optJSONObject("notice") != null)
                            bind(data.optJSONObject("notice"));
                    }
                    @Override public void onError(String m) {}
                });
    }

    /**
     * Runs up to twice, first with the intent copy and then with the server copy, so each call
     * sets every view again from its own JSON.
     */
    private void bind(JSONObject n) {
        UI.typePill(findViewById(R.id.type), UI.s(n, "type"));
        TextView urgent = findViewById(R.id.urgent);
        if (n.optBoolean("urgent")) UI.pill(urgent, "URGENT", R.color.red_tint, R.color.red);
        else urgent.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.date)).setText(UI.niceDate(UI.s(n, "date")));
        ((TextView) findViewById(R.id.title)).setText(UI.s(n, "title"));
        // An empty body falls back to the excerpt, both here and in the shared text below.
        String body = UI.s(n, "body");
        ((TextView) findViewById(R.id.body)).setText(UI.empty(body) ? UI.s(n, "excerpt") : body);

        String att = UI.s(n, "attachment");
        View btn = findViewById(R.id.btnAttachment);
        UI.show(btn, !UI.empty(att));
        btn.setOnClickListener(v -> {
            // Lowercasing makes the extension test case-blind, so NOTE.PDF counts as a PDF; links
            // that match neither list go to UI.open.
            String l = att.toLowerCase(Locale.US);
            boolean pdf = l.endsWith(".pdf");
            boolean img = l.endsWith(".jpg") || l.endsWith(".jpeg")
                       || l.endsWith(".png") || l.endsWith(".webp");
            if (pdf || img) {
                // The suggested file name is Notice- plus the id, with .pdf for PDFs and .jpg for
                // every image type; for example, a .png attachment on notice 12 becomes
                // Notice-12.jpg.
                DocumentViewerActivity.open(this, att, UI.s(n, "title"),
                        pdf, "Notice-" + n.optInt("id") + (pdf ? ".pdf" : ".jpg"), false);
            } else {
                UI.open(this, att);
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(v ->
                UI.shareText(this, UI.s(n, "title") + "\n\n"
                        + (UI.empty(body) ? UI.s(n, "excerpt") : body)
                        + "\n\n— Lakeview Fine Arts Academy"));
    }
}
