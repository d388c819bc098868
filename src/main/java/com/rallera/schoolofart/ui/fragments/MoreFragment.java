/*
 * Builds the "More" tab as grouped menu rows inside the R.id.menu container and rebuilds it once
 * server contact details arrive. build() clears the container and adds four groups in a fixed
 * order, each a header plus a rounded box filled by item(). It runs once from onViewCreated with
 * an empty contact object, then again if the "config" reply carries a contact object, so the
 * contact-dependent rows appear only after that reply. Rows either start an activity, hand a value
 * to a UI helper, or open the newsletter dialog, which posts an email to the "subscribe" endpoint.
 */
package com.rallera.schoolofart.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.ui.AboutActivity;
import com.rallera.schoolofart.ui.AdmissionActivity;
import com.rallera.schoolofart.ui.CentresActivity;
import com.rallera.schoolofart.ui.ContactActivity;
import com.rallera.schoolofart.ui.FaqActivity;
import com.rallera.schoolofart.ui.GalleryActivity;
import com.rallera.schoolofart.ui.NoticesActivity;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "More" tab: menu groups built in code, with the contact items filled in
 * from the server config once it arrives.
 */
public class MoreFragment extends BaseFragment {

    /**
     * Starts as an empty object rather than null so the first build() can read from it before any
     * reply. A reply's contact object replaces it whole, with no merging.
     */
    private JSONObject contact = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.version)).setText("Version 1.0.0\n© Brightvale Arts Board");
        // Builds from the empty contact object first, so the menu shows at once and the later
        // rebuild adds only the contact-driven rows.
        build();

        // Pull the contact block so WhatsApp / call / map items are live
        Api.get("config", null, new Api.Callback() {
            @Override
            public void onSuccess(@NonNull JSONObject data, boolean fromCache) {
                // Stops here when ok() is false, so neither the field nor the views are touched.
                if (!ok()) return;
                // fromCache is not checked, so a cached reply is used the same way as a fresh one;
                // a reply without a contact object leaves both the field and the menu as they
                // were.
                JSONObject c = data.optJSONObject("contact");
                if (c != null) {
                    contact = c;
                    build();            // rebuild with real data
                }
            }

            @Override
            public void onError(@NonNull String message) { /* keep the static menu */ }
        });
    }

    /**
     * Can run more than once, so removeAllViews() comes first; without it every rebuild would
     * append a second copy of all groups. The order of the group() calls sets the order on screen.
     */
    private void build() {
        LinearLayout menu = requireView().findViewById(R.id.menu);
        menu.removeAllViews();

        // ---- Explore -------------------------------------------------------
        LinearLayout g = group(menu, "Explore");
        item(g, R.drawable.ic_info, "About the Board", "Our story, vision & leadership", () -> go(AboutActivity.class));
        item(g, R.drawable.ic_campaign, "Notice Board", "Circulars, exam schedules & events", () -> go(NoticesActivity.class));
        item(g, R.drawable.ic_gallery, "Photo Gallery", "Examinations, achievements & programmes", () -> go(GalleryActivity.class));
        item(g, R.drawable.ic_centre, "Examination Centres", "Find an affiliated centre near you", () -> go(CentresActivity.class));
        item(g, R.drawable.ic_help, "FAQ", "Frequently asked questions", () -> go(FaqActivity.class));

        // ---- Services ------------------------------------------------------
        g = group(menu, "Services");
        item(g, R.drawable.ic_person_add, "Register for Examination", "Apply online — get your application number",
                () -> go(AdmissionActivity.class));
        item(g, R.drawable.ic_centre, "Centre Affiliation Enquiry", "Open an examination centre in your city",
                () -> {
                    // Opens the same screen as "Contact Us" but with the extra "mode" set to
                    // "centre"; go() would start it without any extra.
                    Intent i = new Intent(getContext(), ContactActivity.class);
                    i.putExtra("mode", "centre");
                    startActivity(i);
                });
        item(g, R.drawable.ic_chat, "Contact Us", "Send a message to the head office", () -> go(ContactActivity.class));
        item(g, R.drawable.ic_email, "Newsletter", "Get circulars & results by email", this::subscribe);

        // ---- Connect -------------------------------------------------------
        g = group(menu, "Connect");
        // Each contact row is added only when UI.empty does not report its value empty, so on the
        // first build, with the empty object, the Connect group may hold just the Website row.
        String phone = UI.s(contact, "phone");
        if (!UI.empty(phone)) item(g, R.drawable.ic_phone, "Call Us", phone, () -> UI.call(requireContext(), phone));
        String wa = UI.s(contact, "whatsapp");
        // The subtitle shows the stored value with a leading "+", while the value itself goes to
        // UI.whatsapp unchanged.
        if (!UI.empty(wa)) item(g, R.drawable.ic_chat, "WhatsApp", "+" + wa,
                () -> UI.whatsapp(requireContext(), wa, "Hello, I would like to know more about the examinations."));
        String email = UI.s(contact, "email");
        if (!UI.empty(email)) item(g, R.drawable.ic_email, "Email", email,
                () -> UI.email(requireContext(), email, "Enquiry from the app"));
        String addr = UI.s(contact, "address");
        if (!UI.empty(addr)) item(g, R.drawable.ic_location, "Head Office", addr, () -> UI.map(requireContext(), addr));
        // Social rows go through social(), which also drops values that are only "#".
        social(g, "Facebook", UI.s(contact, "facebook"));
        social(g, "Instagram", UI.s(contact, "instagram"));
        social(g, "YouTube", UI.s(contact, "youtube"));
        item(g, R.drawable.ic_web, "Website", "https://brightvale-arts.example".replace("https://", ""),
                () -> UI.open(requireContext(), "https://brightvale-arts.example"));

        // ---- App -----------------------------------------------------------
        g = group(menu, "App");
        item(g, R.drawable.ic_share, "Share this App", "Invite students & teachers", () -> UI.shareText(requireContext(),
                "Brightvale Arts Board — check results, affiliation, notices & courses in the official app: https://play.google.com/store/apps/details?id=" + requireContext().getPackageName()));
        // Tries the market: scheme first; if startActivity throws, for instance because no app
        // handles that scheme, the catch opens the store's web page for the same package name
        // instead.
        item(g, R.drawable.ic_star_outline, "Rate the App", "Tell us how we are doing", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + requireContext().getPackageName())));
            } catch (Exception e) {
                UI.open(requireContext(), "https://play.google.com/store/apps/details?id=" + requireContext().getPackageName());
            }
        });
    }

    /**
     * Skips the row when the URL is empty or just "#", trimmed first, so " # " is skipped too. A
     * kept URL is opened as given.
     */
    private void social(LinearLayout g, String name, String url) {
        if (UI.empty(url) || "#".equals(url.trim())) return;
        item(g, R.drawable.ic_open, name, "Follow us on " + name, () -> UI.open(requireContext(), url));
    }

    // ---- builders ----------------------------------------------------------

    private LinearLayout group(LinearLayout menu, String title) {
        // Adds two children to menu, a header text and a box, and returns the box, so item() rows
        // land inside the box below their header.
        TextView t = new TextView(getContext());
        t.setText(title.toUpperCase(Locale.US));
        t.setTextAppearance(R.style.T_Eyebrow);
        // Paddings are given in dp and converted per call, here 6 start, 22 top and 8 bottom, with
        // no end padding.
        t.setPadding(UI.dp(requireContext(), 6), UI.dp(requireContext(), 22), 0, UI.dp(requireContext(), 8));
        menu.addView(t);

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_round_white);
        box.setElevation(UI.dp(requireContext(), 1));
        box.setPadding(0, UI.dp(requireContext(), 4), 0, UI.dp(requireContext(), 4));
        // Clips the child rows to the box's outline so they stay inside the rounded background.
        box.setClipToOutline(true);
        menu.addView(box);
        return box;
    }

    /**
     * Inflates with g as parent but attachToRoot false, so the row gets g's layout params and is
     * then added explicitly at the end of g.
     */
    private void item(LinearLayout g, int icon, String title, String sub, Runnable action) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_menu, g, false);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        UI.text(v.findViewById(R.id.sub), sub);
        // The row's own click runs the given action; the clicked view is not passed on.
        v.setOnClickListener(x -> action.run());
        g.addView(v);
    }

    private void go(Class<?> c) {
        startActivity(new Intent(getContext(), c));
    }

    /**
     * The dialog's custom view is built in code: a hinted email field inside a TextInputLayout,
     * wrapped in a LinearLayout padded 22 dp on both sides and 8 dp on top.
     */
    private void subscribe() {
        TextInputLayout til =
                new TextInputLayout(requireContext());
        til.setHint("Your email address");
        TextInputEditText et =
                new TextInputEditText(til.getContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        til.addView(et);
        int p = UI.dp(requireContext(), 22);
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setPadding(p, UI.dp(requireContext(), 8), p, 0);
        // The field spans the padded width.
        wrap.addView(til, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Subscribe to the Newsletter")
                .setMessage("Examination schedules, result declarations and circulars — straight to your inbox.")
                .setView(wrap)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Subscribe", (dialog, which) -> {
                    // No check is made here: the trimmed text, possibly empty, is posted as is,
                    // and whatever is shown comes from the server's reply or error.
                    String em = et.getText() == null ? "" : et.getText().toString().trim();
                    JSONObject b = new JSONObject();
                    try {b.put("email", em);} catch (JSONException ignored) {}
                    Api.post("subscribe", b, new Api.Callback() {
                        @Override
                        public void onSuccess(@NonNull JSONObject data, boolean fromCache) {
                            // Shows the "message" value of the reply, and on error the error text,
                            // only when ok() holds.
                            if (ok()) UI.toast(getContext(), UI.s(data, "message"));
                        }

                        @Override
                        public void onError(@NonNull String message) {
                            if (ok()) UI.toast(getContext(), message);
                        }
                    });
                })
                .show();
    }
}
