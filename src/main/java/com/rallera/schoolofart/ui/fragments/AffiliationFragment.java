/*
 * Loads the centre-affiliation metadata from the "aff_meta" endpoint and fills the screen with the
 * office contact, a procedure checklist, a numbered timeline of steps, rule cards and an
 * eligibility grid. When affiliation is enabled and states are listed, the user picks a state,
 * then a district, then a document type, and each choice clears the ones after it. The fields
 * state, district and doc drive refresh(), which switches between the document cards and the
 * lookup form. Submitting posts the registration number and access code to "aff_lookup" and passes
 * the result to AffiliationResultActivity through Hold.
 */
package com.rallera.schoolofart.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.ui.AffiliationResultActivity;
import com.rallera.schoolofart.ui.ContactActivity;
import com.rallera.schoolofart.util.Dropdown;
import com.rallera.schoolofart.util.Hold;
import com.rallera.schoolofart.util.Prefs;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Centre affiliation: how it works, the rules, who runs it (one office person, one
 * WhatsApp, one number), and a lookup by registration number + the centre's access code.
 */
public class AffiliationFragment extends BaseFragment {

    /**
     * Set only by a successful metadata load; bind() and districts() read it, and both run only
     * after that first success.
     */
    private JSONObject meta;
    /**
     * An empty string means "not chosen yet"; doc is "id", "cert" or "" (back to the document
     * cards).
     */
    private String state = "", district = "", doc = "";
    /**
     * Records whether any metadata has arrived; it decides whether the spinner and the inline
     * error with retry are shown.
     */
    private boolean loaded = false;
    /**
     * Starts as an empty object so the call and WhatsApp buttons wired before any data arrives
     * read blank values instead of failing on null.
     */
    private JSONObject desk = new JSONObject();

    private MaterialAutoCompleteTextView stateDd, distDd;
    private TextInputEditText regNo, accessCode;
    private MaterialButton btnShow;
    private TextView formError;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_affiliation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        stateDd = v.findViewById(R.id.stateDd);
        distDd = v.findViewById(R.id.distDd);
        regNo = v.findViewById(R.id.regNo);
        accessCode = v.findViewById(R.id.accessCode);
        btnShow = v.findViewById(R.id.btnShow);
        formError = v.findViewById(R.id.formError);

        v.findViewById(R.id.docId).setOnClickListener(x -> pickDoc("id"));
        v.findViewById(R.id.docCert).setOnClickListener(x -> pickDoc("cert"));
        // An empty doc closes the form and brings back the document cards for the same district.
        v.findViewById(R.id.btnChange).setOnClickListener(x -> pickDoc(""));
        btnShow.setOnClickListener(x -> submit());

        // The desk object is read when the button is clicked, not when the listener is set, so it
        // always reflects the latest bind.
        v.findViewById(R.id.btnDeskCall).setOnClickListener(x ->
                UI.call(requireContext(), UI.s(desk, "phone")));
        v.findViewById(R.id.btnDeskWa).setOnClickListener(x ->
                UI.whatsapp(requireContext(), UI.s(desk, "whatsapp"),
                        "Hello, I would like to know about centre affiliation."));
        v.findViewById(R.id.btnApplyWa).setOnClickListener(x ->
                UI.whatsapp(requireContext(), UI.s(desk, "whatsapp"),
                        "Hello, I would like to apply for centre affiliation."));
        v.findViewById(R.id.btnEnquiry).setOnClickListener(x -> {
            Intent i = new Intent(getContext(), ContactActivity.class);
            i.putExtra("mode", "centre");
            startActivity(i);
        });

        // Runs after all views are found, because the success path binds into them.
        load();
    }

    private void load() {
        // The spinner appears only before the first success; a later reload keeps the current
        // content on screen.
        if (!loaded) state(true, null, null);
        Api.get("aff_meta", null, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean fromCache) {
                // Network callbacks can arrive after the view is destroyed; ok() stops them from
                // touching dead views.
                if (!ok()) return;
                state(false, null, null);
                // Captured before loaded flips to true, so saved choices are restored only on the
                // first successful bind.
                boolean first = !loaded;
                loaded = true;
                meta = d;
                bind(first);
            }

            @Override
            public void onError(String message) {
                if (!ok()) return;
                // Once content is shown, a failed reload is ignored and the existing data stays
                // visible.
                if (!loaded) state(false, message, () -> load());
            }
        });
    }

    private void bind(boolean first) {
        View v = requireView();
        // A missing "desk" object falls back to an empty one, so every contact field shows blank
        // rather than throwing.
        desk = meta.optJSONObject("desk") != null ? meta.optJSONObject("desk") : new JSONObject();
        ((TextView) v.findViewById(R.id.deskPerson)).setText(UI.s(desk, "person"));
        ((TextView) v.findViewById(R.id.deskRole)).setText(UI.s(desk, "role"));
        TextView ph = v.findViewById(R.id.deskPhone);
        ph.setText(UI.s(desk, "phone"));
        ph.setOnClickListener(x -> UI.call(requireContext(), UI.s(desk, "phone")));
        UI.text(v.findViewById(R.id.deskHours), UI.s(desk, "office_hours"));

        LayoutInflater inf = LayoutInflater.from(getContext());
        LinearLayout proc = v.findViewById(R.id.procedure);
        // Clearing before re-inflating stops a second bind from duplicating the checklist rows.
        proc.removeAllViews();
        for (String s : UI.strings(meta.optJSONArray("procedure"))) {
            View r = inf.inflate(R.layout.item_check, proc, false);
            ((TextView) r.findViewById(R.id.text)).setText(s);
            proc.addView(r);
        }

        // The steps are a numbered vertical timeline; the last one has no connecting line.
        LinearLayout tl = v.findViewById(R.id.timeline);
        tl.removeAllViews();
        List<JSONObject> steps = UI.list(meta.optJSONArray("steps"));
        for (int i = 0; i < steps.size(); i++) {
            View r = inf.inflate(R.layout.item_timeline, tl, false);
            ((TextView) r.findViewById(R.id.tag)).setText(String.format(Locale.US, "STEP %02d", i + 1));
            ((TextView) r.findViewById(R.id.title)).setText(UI.s(steps.get(i), "title"));
            ((TextView) r.findViewById(R.id.text)).setText(UI.s(steps.get(i), "text"));
            // INVISIBLE rather than GONE keeps the last row the same size as the others.
            if (i == steps.size() - 1) r.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            tl.addView(r);
        }

        LinearLayout rules = v.findViewById(R.id.rules);
        rules.removeAllViews();
        // Icons cycle by index modulo 3, so a fourth rule (i=3) gets ic_groups again.
        int[] ruleIcons = {R.drawable.ic_groups, R.drawable.ic_location, R.drawable.ic_check_circle};
        List<JSONObject> rl = UI.list(meta.optJSONArray("rules"));
        for (int i = 0; i < rl.size(); i++) {
            View r = inf.inflate(R.layout.item_feature, rules, false);
            ((ImageView) r.findViewById(R.id.icon)).setImageResource(ruleIcons[i % ruleIcons.length]);
            ((TextView) r.findViewById(R.id.title)).setText(UI.s(rl.get(i), "title"));
            ((TextView) r.findViewById(R.id.text)).setText(UI.s(rl.get(i), "text"));
            rules.addView(r);
        }

        RecyclerView el = v.findViewById(R.id.eligibility);
        el.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Same cycling over 4 icons: the fifth eligibility item (p=4) gets ic_music.
        int[] elIcons = {R.drawable.ic_music, R.drawable.ic_groups, R.drawable.ic_palette, R.drawable.ic_spa};
        JsonAdapter ea = new JsonAdapter(R.layout.item_feature, (iv, o, p) -> {
            ((ImageView) iv.findViewById(R.id.icon)).setImageResource(elIcons[p % elIcons.length]);
            ((TextView) iv.findViewById(R.id.title)).setText(UI.s(o, "title"));
            ((TextView) iv.findViewById(R.id.text)).setText(UI.s(o, "text"));
        });
        ea.set(meta.optJSONArray("eligibility"));
        el.setAdapter(ea);

        // The finder needs both the enabled flag and a non-empty states array; otherwise only the
        // closed notice is shown and the method returns before any dropdown is set.
        boolean enabled = meta.optBoolean("enabled") && meta.optJSONArray("states") != null
                && meta.optJSONArray("states").length() > 0;
        UI.show(v.findViewById(R.id.affClosed), !enabled);
        UI.show(v.findViewById(R.id.affFinder), enabled);
        if (!enabled) return;

        List<String> states = new ArrayList<>();
        for (JSONObject o : UI.list(meta.optJSONArray("states"))) states.add(UI.s(o, "state"));
        Dropdown.set(stateDd, states, (i, val) -> pickState(val));

        // A restored state must still be in the current list, and the district must belong to that
        // state; otherwise, if exactly one state exists, it is preselected.
        if (first) {
            String ls = Prefs.get(requireContext(), "aff_state");
            String ld = Prefs.get(requireContext(), "aff_district");
            if (states.contains(ls)) {
                Dropdown.select(stateDd, ls);
                pickState(ls);
                if (districts(ls).contains(ld)) {
                    Dropdown.select(distDd, ld);
                    pickDistrict(ld);
                }
            } else if (states.size() == 1) {
                Dropdown.select(stateDd, states.get(0));
                pickState(states.get(0));
            }
        }
    }

    /**
     * Returns the districts of the first entry whose name matches, or an empty list for an unknown
     * state.
     */
    private List<String> districts(String s) {
        for (JSONObject o : UI.list(meta.optJSONArray("states")))
            if (UI.s(o, "state").equals(s)) return UI.strings(o.optJSONArray("districts"));
        return new ArrayList<>();
    }

    /**
     * A new state clears district and doc, so a form left over from the previous state cannot stay
     * open.
     */
    private void pickState(String s) {
        state = s;
        district = "";
        doc = "";
        Dropdown.clear(distDd);
        // Enables the district field's container.
        requireView().findViewById(R.id.distBox).setEnabled(true);
        List<String> d = districts(s);
        Dropdown.set(distDd, d, (i, val) -> pickDistrict(val));
        // A single district is selected automatically, which also saves the choice; otherwise
        // refresh() hides both the cards and the form until a district is picked.
        if (d.size() == 1) {
            Dropdown.select(distDd, d.get(0));
            pickDistrict(d.get(0));
        } else refresh();
    }

    private void pickDistrict(String d) {
        district = d;
        doc = "";
        // Both keys are saved together only when a district is chosen, and bind() reads them back
        // on the first load.
        Prefs.put(requireContext(), "aff_state", state);
        Prefs.put(requireContext(), "aff_district", district);
        refresh();
    }

    private void pickDoc(String d) {
        doc = d;
        formError.setVisibility(View.GONE);
        // Only a real document type updates the form heading; "" just returns to the cards through
        // refresh().
        if (!d.isEmpty()) {
            View v = requireView();
            TextView t = v.findViewById(R.id.formTitle);
            boolean isId = "id".equals(d);
            t.setText(isId ? "Affiliation ID" : "Affiliation Certificate");
            t.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    isId ? R.drawable.ic_badge : R.drawable.ic_verified, 0, 0, 0);
            ((TextView) v.findViewById(R.id.formWhere)).setText(district + ", " + state);
        }
        refresh();
    }

    /**
     * Three outcomes: no district shows neither panel, a district with no doc shows the cards, and
     * a district with a doc shows the form; the visible one is animated in.
     */
    private void refresh() {
        View v = requireView();
        boolean have = !district.isEmpty();
        UI.show(v.findViewById(R.id.docCards), have && doc.isEmpty());
        UI.show(v.findViewById(R.id.affForm), have && !doc.isEmpty());
        if (have) UI.rise(v.findViewById(doc.isEmpty() ? R.id.docCards : R.id.affForm), 0);
    }

    private String text(TextInputEditText e) {
        // A null Editable counts as empty, and the text is trimmed, so input made only of spaces
        // fails validation.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private void error(String m) {
        formError.setText(m);
        formError.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the old error, requires both fields, builds the request from the current state,
     * district and doc, and then locks the button until the callback resets it.
     */
    private void submit() {
        formError.setVisibility(View.GONE);
        String reg = text(regNo);
        String code = text(accessCode);
        if (reg.isEmpty() || code.isEmpty()) {
            error("Please enter the registration number and the centre access code.");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("state", state).put("district", district).put("doc", doc)
                    .put("reg_no", reg).put("access_code", code);
        } catch (JSONException e) {
            // On failure nothing is sent and the button is left unlocked.
            return;
        }

        // hide the keyboard and lock the button while the lookup runs
        View f = requireActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed only if some view has focus and the input service is available.
        if (f != null && imm != null) imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
        // Disabling the button prevents a second lookup from being sent while one is running.
        btnShow.setEnabled(false);
        btnShow.setText("Please wait…");

        Api.post("aff_lookup", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean fromCache) {
                if (!ok()) return;
                btnShow.setEnabled(true);
                btnShow.setText("Show");
                // The response is handed over through Hold under "affiliation", not as an Intent
                // extra, before the result screen starts.
                Hold.put("affiliation", d);
                startActivity(new Intent(getContext(), AffiliationResultActivity.class));
            }

            @Override
            public void onError(String message) {
                if (!ok()) return;
                btnShow.setEnabled(true);
                btnShow.setText("Show");
                // Server or network messages appear in the same inline error line as the
                // validation message.
                error(message);
            }
        });
    }
}
