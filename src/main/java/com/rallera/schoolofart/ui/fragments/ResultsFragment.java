/*
 * Walks the user through a five-step result search: state, district, zone (student or instructor),
 * year, then a details form, with every choice taken from the "result_meta" reply kept in meta.
 * The picks live in the fields state, district, zone, year and centreId. Each pick clears
 * everything after it, then showZones() and steps() redraw the visible cards and the step rail.
 * The last state and district are saved in Prefs and restored on the first successful load. A zone
 * requested before any district is set is held in pendingZone and applied when one is picked.
 * submit() checks the form, posts to "result_student" or "result_instructor", stores the reply in
 * Hold and opens the matching result screen.
 */
package com.rallera.schoolofart.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.ui.ContactActivity;
import com.rallera.schoolofart.ui.InstructorResultActivity;
import com.rallera.schoolofart.ui.StudentResultActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result finder.
 *
 * Steps through state, district, zone, year and details; the choices come
 * from the {@code result_meta} endpoint.
 */
public class ResultsFragment extends BaseFragment {

    /**
     * Null until the first successful reply. The readers of meta run only once a state or district
     * exists, and those are set only after it loads, because pickZone() returns early while
     * district is empty.
     */
    private JSONObject meta;

    // Geography -----------------------------------------------------------
    private final List<String> states = new ArrayList<>();
    private MaterialAutoCompleteTextView stateDd, distDd, yearDd, centreDd;
    /**
     * An empty string means "not chosen yet"; steps() works out the current step from which of
     * these are still empty.
     */
    private String state = "", district = "", zone = "", year = "";
    /**
     * Zero means no centre is chosen, and submit() refuses an instructor search in that case.
     */
    private int centreId = 0;
    /**
     * Kept in the same order as the names given to centreDd, so a dropdown index i maps to
     * centreChoices.get(i).
     */
    private final List<JSONObject> centreChoices = new ArrayList<>();

    // Forms ----------------------------------------------------------------
    private TextInputEditText regNo, name3, accessCode;
    private MaterialButton btnSubmit;
    private TextView formError;

    /**
     * Set by preselectZone() or by a zone click made before any district exists, and consumed once
     * by pickDistrict().
     */
    private String pendingZone = null;      // remembered until a district is chosen
    /**
     * Turns true on the first successful reply. After that, errors are ignored and saved choices
     * are no longer restored.
     */
    private boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_results, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        stateDd = view.findViewById(R.id.stateDd);
        distDd = view.findViewById(R.id.distDd);
        yearDd = view.findViewById(R.id.yearDd);
        centreDd = view.findViewById(R.id.centreDd);
        regNo = view.findViewById(R.id.regNo);
        name3 = view.findViewById(R.id.name3);
        accessCode = view.findViewById(R.id.accessCode);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        formError = view.findViewById(R.id.formError);

        // Step labels (1-5)
        String[] labels = {"State", "District", "Zone", "Year", "Details"};
        // Each step view gets its number, i + 1, and its label; steps() later swaps the numbers of
        // finished steps for a check mark.
        int[] ids = {R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5};
        for (int i = 0; i < ids.length; i++) {
            View s = view.findViewById(ids[i]);
            ((TextView) s.findViewById(R.id.stepNum)).setText(String.valueOf(i + 1));
            ((TextView) s.findViewById(R.id.stepLabel)).setText(labels[i]);
        }

        view.findViewById(R.id.zoneStudent).setOnClickListener(v -> pickZone("student"));
        view.findViewById(R.id.zoneInstructor).setOnClickListener(v -> pickZone("instructor"));
        // An empty zone clears the zone choice, so showZones() brings the zone cards back.
        view.findViewById(R.id.btnChangeZone).setOnClickListener(v -> pickZone(""));
        view.findViewById(R.id.btnHelp).setOnClickListener(v ->
                startActivity(new Intent(getContext(), ContactActivity.class)));
        btnSubmit.setOnClickListener(v -> submit());

        load();
    }

    /** Selects the given zone now if a district is chosen, otherwise once one is. */
    public void preselectZone(String z) {
        // Applied at once when meta is loaded and a district is set (and then not kept), otherwise
        // stored for pickDistrict() to apply.
        if (loaded && !district.isEmpty() && z != null) { pendingZone = null; pickZone(z); }
        else pendingZone = z;
    }

    // ---- data --------------------------------------------------------------

    private void load() {
        // This three-argument state(...) is a method call, not the state field.
        state(true, null, null);
        Api.get("result_meta", null, new Api.Callback() {
            @Override
            public void onSuccess(@NonNull JSONObject data, boolean fromCache) {
                if (!ok()) return;
                state(false, null, null);
                // Worked out before loaded is set, so only the first successful reply restores
                // saved choices. A later reply re-runs setup(false) without resetting the current
                // picks.
                boolean first = !loaded;
                loaded = true;
                meta = data;
                setup(first);
            }

            @Override
            public void onError(@NonNull String message) {
                if (!ok()) return;
                // Once a reply has loaded, later errors leave the working finder in place instead
                // of showing the error state.
                if (loaded) return;
                state(false, message, () -> load());
            }
        });
    }

    private void setup(boolean first) {
        View v = requireView();
        // optBoolean gives false when the key is missing, so a reply without "open" shows the
        // closed card.
        boolean open = meta.optBoolean("open");
        JSONArray st = meta.optJSONArray("states");
        boolean any = st != null && st.length() > 0;

        // The two cards are complementary: the closed card shows when results are closed or no
        // state is listed, and the finder card shows otherwise.
        UI.show(v.findViewById(R.id.closedCard), !open || !any);
        UI.show(v.findViewById(R.id.finderCard), open && any);

        // Only the open-but-empty case gets this text; when closed, the card keeps its layout
        // text.
        if (open && !any) {
            // Open, but no state has results yet
            ((TextView) v.findViewById(R.id.closedTitle)).setText("No results published yet");
            ((TextView) v.findViewById(R.id.closedText)).setText(
                    "Results for the current session will be published here soon. Please check back later.");
        }

        // Set before the early return, so the instructor button follows the flag even while the
        // finder is hidden.
        UI.show(v.findViewById(R.id.zoneInstructor), meta.optBoolean("instructor_enabled"));
        if (!open || !any) return;

        // States
        states.clear();
        for (JSONObject o : UI.list(st)) states.add(UI.s(o, "state"));
        Dropdown.set(stateDd, states, (i, val) -> pickState(val));

        // On the first load, a saved state that is still listed is re-selected, and so is its
        // saved district if that state still lists it; pickDistrict() then saves both again. With
        // no usable saved state but exactly one state, that state is picked.
        if (first) {
            String ls = Prefs.get(requireContext(), "res_state");
            String ld = Prefs.get(requireContext(), "res_district");
            if (states.contains(ls)) {
                Dropdown.select(stateDd, ls);
                pickState(ls);
                if (districtsOf(ls).contains(ld)) {
                    Dropdown.select(distDd, ld);
                    pickDistrict(ld);
                }
            } else if (states.size() == 1) {
                Dropdown.select(stateDd, states.get(0));
                pickState(states.get(0));
            }
        }
        steps();
    }

    /**
     * Finds the first entry whose "state" equals s; if none matches, an empty list is returned.
     */
    private List<String> districtsOf(String s) {
        for (JSONObject o : UI.list(meta.optJSONArray("states")))
            if (UI.s(o, "state").equals(s)) return UI.strings(o.optJSONArray("districts"));
        return new ArrayList<>();
    }

    /**
     * Clears every later choice and the district dropdown, so an older district, zone or year can
     * never pair with the new state.
     */
    private void pickState(String s) {
        state = s;
        district = "";
        zone = "";
        year = "";
        Dropdown.clear(distDd);

        List<String> d = districtsOf(s);
        requireView().findViewById(R.id.distBox).setEnabled(true);
        Dropdown.set(distDd, d, (i, val) -> pickDistrict(val));

        // A single district is picked automatically. Otherwise showZones() runs with district
        // empty, hiding both the zone cards and the form.
        if (d.size() == 1) {
            Dropdown.select(distDd, d.get(0));
            pickDistrict(d.get(0));
        } else {
            showZones();
        }
    }

    /**
     * Saves the pair on every pick, so the next first load can restore it.
     */
    private void pickDistrict(String d) {
        district = d;
        zone = "";
        year = "";
        Prefs.put(requireContext(), "res_state", state);
        Prefs.put(requireContext(), "res_district", district);

        // A pending zone is applied once and cleared; the return is needed because pickZone()
        // already calls showZones().
        if (pendingZone != null) {
            String z = pendingZone;
            pendingZone = null;
            pickZone(z);
            return;
        }
        showZones();
    }

    /**
     * The zone cards show only while a district is set and no zone is; the form shows once both
     * are set.
     */
    private void showZones() {
        View v = requireView();
        boolean haveDistrict = !district.isEmpty();
        boolean zonePicked = !zone.isEmpty();
        UI.show(v.findViewById(R.id.zones), haveDistrict && !zonePicked);
        UI.show(v.findViewById(R.id.formBox), haveDistrict && zonePicked);
        if (haveDistrict && !zonePicked) UI.rise(v.findViewById(R.id.zones), 0);
        steps();
    }

    private void pickZone(String z) {
        // Before a district exists the zone is only remembered, which also keeps this method from
        // reading meta before it loads.
        if (district.isEmpty()) {
            pendingZone = z;
            return;
        }
        // Falls back to the student zone when the reply does not enable instructors, so a stale or
        // preselected "instructor" cannot open that form.
        if ("instructor".equals(z) && !meta.optBoolean("instructor_enabled")) z = "student";
        zone = z == null ? "" : z;
        year = "";
        centreId = 0;
        formError.setVisibility(View.GONE);

        View v = requireView();
        if (!zone.isEmpty()) {
            boolean stu = "student".equals(zone);

            TextView t = v.findViewById(R.id.formTitle);
            t.setText(stu ? "Student Zone" : "Instructor Zone");
            t.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    stu ? R.drawable.ic_school : R.drawable.ic_teacher, 0, 0, 0);
            ((TextView) v.findViewById(R.id.formWhere)).setText(district + ", " + state);

            UI.show(v.findViewById(R.id.studentForm), stu);
            UI.show(v.findViewById(R.id.instructorForm), !stu);
            btnSubmit.setText(stu ? "Show My Result" : "Open Result Sheet");
            btnSubmit.setIconResource(stu ? R.drawable.ic_search : R.drawable.ic_table);

            // Years available for this geography
            JSONObject ym = meta.optJSONObject("years");
            // Years and centres are keyed by state, then "||", then district; state "A" with
            // district "B" reads key "A||B". A missing key gives the list UI.strings returns for
            // null.
            List<String> years = UI.strings(ym == null ? null : ym.optJSONArray(state + "||" + district));
            Dropdown.clear(yearDd);
            Dropdown.set(yearDd, years, (i, val) -> {
                year = val;
                fillCentres();
                steps();
            });
            // The first listed year is pre-selected. With no years, year stays empty and submit()
            // refuses the search.
            if (!years.isEmpty()) {
                year = years.get(0);
                Dropdown.select(yearDd, year);
            }
            // Runs after year is set so the centre list is filtered by the pre-selected year.
            fillCentres();

            UI.rise(v.findViewById(R.id.formBox), 0);
            NestedScrollView sc = v.findViewById(R.id.scroll);
            // Waits 120 ms before scrolling to the top of the finder card, after the newly shown
            // form has been laid out.
            sc.postDelayed(() -> sc.smoothScrollTo(0, v.findViewById(R.id.finderCard).getTop()), 120);
        }
        showZones();
    }

    /**
     * Rebuilt on every year change, so centreId and the choices always match the current year. An
     * earlier centre pick is dropped.
     */
    private void fillCentres() {
        centreChoices.clear();
        centreId = 0;
        Dropdown.clear(centreDd);

        JSONObject cm = meta.optJSONObject("centres");
        JSONArray arr = cm == null ? null : cm.optJSONArray(state + "||" + district);

        List<String> names = new ArrayList<>();
        for (JSONObject o : UI.list(arr)) {
            // With a year set, entries whose "year" differs are skipped; year "2" keeps only
            // entries with "year" "2". With no year set, every entry is kept.
            if (!year.isEmpty() && !year.equals(UI.s(o, "year"))) continue;
            centreChoices.add(o);
            String place = UI.s(o, "place");
            names.add(UI.s(o, "name") + (UI.empty(place) ? "" : " — " + place));
        }
        Dropdown.set(centreDd, names, (i, val) -> centreId = centreChoices.get(i).optInt("id"));
        // A single matching centre is selected and its id stored without user action.
        if (centreChoices.size() == 1) {
            Dropdown.select(centreDd, names.get(0));
            centreId = centreChoices.get(0).optInt("id");
        }
    }

    // ---- step rail ---------------------------------------------------------

    private void steps() {
        // Returns quietly when the view is gone, since dropdown callbacks may still call this.
        View v = getView();
        if (v == null) return;
        // The current step is the first one whose field is empty: with state and district set but
        // no zone, cur is 3, and with all four set it is 5.
        int cur = state.isEmpty() ? 1 : district.isEmpty() ? 2 : zone.isEmpty() ? 3 : year.isEmpty() ? 4 : 5;
        int[] ids = {R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5};
        for (int i = 0; i < ids.length; i++) {
            TextView n = v.findViewById(ids[i]).findViewById(R.id.stepNum);
            TextView l = v.findViewById(ids[i]).findViewById(R.id.stepLabel);
            int s = i + 1;
            // Steps before cur are shown as done (activated, with a check mark), the step at cur
            // is selected, and later ones stay muted.
            n.setSelected(s == cur);
            n.setActivated(s < cur);
            n.setText(s < cur ? "✓" : String.valueOf(s));
            n.setTextColor(UI.color(requireContext(), s == cur ? R.color.white : s < cur ? R.color.ink : R.color.muted));
            l.setTextColor(UI.color(requireContext(), s <= cur ? R.color.lime : R.color.white_50));
        }
    }

    // ---- search ------------------------------------------------------------

    private void busy(boolean b) {
        // The button caption is restored from zone, so it must match the caption pickZone() set.
        btnSubmit.setEnabled(!b);
        btnSubmit.setText(b ? "Please wait…" :
                ("student".equals(zone) ? "Show My Result" : "Open Result Sheet"));
    }

    private void error(String m) {
        formError.setText(m);
        formError.setVisibility(View.VISIBLE);
        UI.rise(formError, 0);
    }

    /**
     * Checks run in order: year first, then the zone's own fields. The first failure shows its
     * message and stops before any request is made.
     */
    private void submit() {
        formError.setVisibility(View.GONE);
        if (year.isEmpty()) {
            error("Please select the academic year of your examination.");
            return;
        }
        JSONObject body = new JSONObject();
        boolean stu = "student".equals(zone);
        try {
            body.put("state", state).put("district", district).put("year", year);
            if (stu) {
                String r = text(regNo), n = text(name3);
                if (r.isEmpty() || n.isEmpty()) {
                    error("Please enter your registration number and the first 3 letters of your name.");
                    return;
                }
                // Accepts one to three letters from any script and nothing else, so "Ab" passes
                // and "A1" fails; the value is then upper-cased with Locale.US.
                if (!n.matches("(?i)^\\p{L}{1,3}$")) {
                    error("Please enter the first 3 letters of your name (letters only).");
                    return;
                }
                body.put("reg_no", r).put("name3", n.toUpperCase(Locale.US));
            } else {
                String code = text(accessCode);
                if (centreId == 0 || code.isEmpty()) {
                    error("Please choose your centre and enter the centre access code.");
                    return;
                }
                // The chosen centre's id is sent under the key "batch_id".
                body.put("batch_id", centreId).put("access_code", code);
            }
        } catch (JSONException ignored) {
            // If building the body fails, the search silently stops without a message.
            return;
        }

        hideKeyboard();
        busy(true);
        Api.post(stu ? "result_student" : "result_instructor", body, new Api.Callback() {
            @Override
            public void onSuccess(@NonNull JSONObject data, boolean fromCache) {
                if (!ok()) return;
                busy(false);
                // The reply is stored under "student" or "instructor" before the result screen
                // starts.
                Hold.put(stu ? "student" : "instructor", data);
                startActivity(new Intent(getContext(),
                        stu ? StudentResultActivity.class : InstructorResultActivity.class));
                // Only the instructor access code is cleared after opening results; the student
                // fields keep their values.
                if (!stu) accessCode.setText("");
            }

            @Override
            public void onError(@NonNull String message) {
                if (!ok()) return;
                busy(false);
                error(message);
            }
        });
    }

    /**
     * Returns the trimmed text, or "" when the field has no text.
     */
    private String text(TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private void hideKeyboard() {
        View f = requireActivity().getCurrentFocus();
        InputMethodManager im =
                (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus or the input service is unavailable.
        if (f != null && im != null) im.hideSoftInputFromWindow(f.getWindowToken(), 0);
    }
}
