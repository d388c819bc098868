/*
 * Runs a contact screen that switches between a general message form and an examination-centre
 * enquiry form, with contact cards built from the server's config. The toggle group calls mode(),
 * which sets the centre flag and swaps visible fields, hints and the button label. send() reads
 * that same flag to pick the checks, the extra body fields and the endpoint. The contact cards
 * fill in only after the config request succeeds, and stay empty if it fails.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.Dropdown;
import com.rallera.schoolofart.util.India;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity {

    /**
     * Form mode: true for a centre enquiry. Set only by mode() and read by send() for checks, body
     * fields and endpoint.
     */
    private boolean centre = false;
    /**
     * Last state picked in the dropdown. It stays empty until the user picks one and is sent only
     * with centre enquiries.
     */
    private String stateVal = "";
    private JSONObject contact = new JSONObject();
    private MaterialButton submit;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_contact);
        setupToolbar("Contact Us", "We usually reply within a working day");

        // Must be assigned before mode() runs below, because mode() sets this button's text.
        submit = findViewById(R.id.btnSubmit);
        Dropdown.set(findViewById(R.id.stateDd), India.states(),
                (i, s) -> stateVal = s);

        MaterialButtonToggleGroup toggle = findViewById(R.id.toggle);
        toggle.addOnButtonCheckedListener((g, id, checked) -> {
            if (checked) mode(id == R.id.tabCentre);
        });
        boolean wantCentre = "centre".equals(getIntent().getStringExtra("mode"));
        // Checking the centre tab fires the listener above, which calls mode(true), so mode(false)
        // is called directly only on the other path.
        if (wantCentre) toggle.check(R.id.tabCentre); else mode(false);

        submit.setOnClickListener(v -> send());

        // The config "contact" object replaces the empty default. On error nothing happens, so no
        // cards appear.
        Api.get("config", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean fromCache) {
                if (!alive()) return;
                JSONObject c = data.optJSONObject("contact");
                if (c != null) { contact = c; cards(); }
            }
            @Override public void onError(String message) { }
        });
    }

    /**
     * Clears the box first so repeated success callbacks don't stack duplicate cards. Each card is
     * added only when its field is non-empty, in a fixed order.
     */
    private void cards() {
        LinearLayout box = findViewById(R.id.cards);
        box.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);

        String phone = UI.s(contact, "phone"), alt = UI.s(contact, "phone_alt");
        String email = UI.s(contact, "email"), addr = UI.s(contact, "address");
        String wa = UI.s(contact, "whatsapp"), hours = UI.s(contact, "office_hours");

        // A second number, when present, is joined to the first with a dot separator, but tapping
        // always calls the main number.
        if (!UI.empty(phone))
            card(inf, box, R.drawable.ic_phone, "Call", phone + (UI.empty(alt) ? "" : "  ·  " + alt),
                    v -> UI.call(this, phone));
        if (!UI.empty(wa))
            card(inf, box, R.drawable.ic_chat, "WhatsApp", "+" + wa, v ->
                    UI.whatsapp(this, wa, "Hello, I would like to know more about the examinations."));
        if (!UI.empty(email))
            card(inf, box, R.drawable.ic_email, "Email", email, v -> UI.email(this, email, "Enquiry from the app"));
        if (!UI.empty(addr))
            card(inf, box, R.drawable.ic_location, "Head Office", addr, v -> UI.map(this, addr));
        if (!UI.empty(hours))
            card(inf, box, R.drawable.ic_clock, "Office Hours", hours, null);
    }

    /**
     * Inflates a menu row with box as parent but not attached, then replaces its layout params to
     * get full width and an 8dp bottom gap between cards.
     */
    private void card(LayoutInflater inf, LinearLayout box, int icon, String t, String sub,
                      View.OnClickListener click) {
        View v = inf.inflate(R.layout.item_menu, box, false);
        v.setBackgroundResource(R.drawable.bg_round_white);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = UI.dp(this, 8);
        v.setLayoutParams(p);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) v.findViewById(R.id.title)).setText(t);
        TextView s = v.findViewById(R.id.sub);
        // Up to three lines lets a long address or hours text wrap instead of being cut to one
        // line.
        s.setText(sub); s.setMaxLines(3);
        if (click != null) v.setOnClickListener(click);
        box.addView(v);
    }

    /**
     * The asterisks in the hints mirror send()'s checks: a centre enquiry requires the mobile
     * number, and a message requires the email and the message.
     */
    private void mode(boolean isCentre) {
        centre = isCentre;
        ((TextView) findViewById(R.id.formIntro)).setText(isCentre
                ? "Want to open an affiliated examination centre? Tell us about your institution and our "
                + "affiliation desk will contact you."
                : "Questions about examinations, results or certificates? Send us a message.");
        UI.show(findViewById(R.id.subjectBox), !isCentre);
        UI.show(findViewById(R.id.institutionBox), isCentre);
        UI.show(findViewById(R.id.cityBox), isCentre);
        UI.show(findViewById(R.id.stateDdBox), isCentre);

        ((TextInputLayout) findViewById(R.id.emailBox)).setHint(isCentre ? "Email" : "Email *");
        ((TextInputLayout) findViewById(R.id.phoneBox)).setHint(isCentre ? "Mobile Number *" : "Mobile Number");
        ((TextInputLayout) findViewById(R.id.messageBox)).setHint(isCentre ? "Message" : "Message *");
        submit.setText(isCentre ? "Send Enquiry" : "Send Message");
    }

    /**
     * Returns trimmed text, or an empty string if the field has no Editable, so callers never get
     * null.
     */
    private String val(int id) {
        TextInputEditText e = findViewById(id);
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private void send() {
        TextView err = findViewById(R.id.formError);
        err.setVisibility(View.GONE);
        String name = val(R.id.name), phone = val(R.id.phone);
        String email = val(R.id.email), msg = val(R.id.message);

        // Only the first failing check is reported. For example, in centre mode with name "Asha"
        // and an empty phone, the phone message shows, and email and message are never checked.
        String problem = null;
        if (name.isEmpty()) problem = "Please enter your name.";
        else if (centre && phone.isEmpty()) problem = "Please enter your mobile number.";
        else if (!centre && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            problem = "Please enter a valid email address.";
        else if (!centre && msg.isEmpty()) problem = "Please write your message.";
        if (problem != null) { err.setText(problem); err.setVisibility(View.VISIBLE); return; }

        JSONObject body = new JSONObject();
        try {
            // All four common keys are always sent, even when empty, since centre mode leaves
            // email and message optional.
            body.put("name", name).put("phone", phone).put("email", email).put("message", msg);
            if (centre) body.put("institution", val(R.id.institution))
                    .put("city", val(R.id.city)).put("state", stateVal);
            else body.put("subject", val(R.id.subject));
        } catch (JSONException e) { return; }

        // Disabling blocks double submission, and the current label is kept because it differs by
        // mode.
        submit.setEnabled(false);
        CharSequence label = submit.getText();
        submit.setText("Sending…");

        // The endpoint follows the mode, and the body holds either the centre fields or the
        // subject.
        Api.post(centre ? "centre_enquiry" : "contact", body, new Api.Callback() {
            @Override public void onSuccess(JSONObject data, boolean fromCache) {
                if (!alive()) return;
                submit.setEnabled(true); submit.setText(label);
                new MaterialAlertDialogBuilder(ContactActivity.this)
                        .setIcon(R.drawable.logo_circle)
                        .setTitle("Thank you!")
                        .setMessage(UI.s(data, "message"))
                        .setPositiveButton("Done", (d, w) -> finish())
                        .show();
            }
            @Override public void onError(String message) {
                if (!alive()) return;
                submit.setEnabled(true); submit.setText(label);
                // The server's error text is shown in the same error line used for the form
                // checks.
                err.setText(message); err.setVisibility(View.VISIBLE);
            }
        });
    }
}
