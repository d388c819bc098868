/*
 * Collects an examination registration form and posts it to the "admission" endpoint. onCreate
 * wires the date picker and the gender, state and exam-level dropdowns, then fetches "courses" so
 * the course picker can be filled from server data. When that response also carries levels, the
 * level picker is rebuilt from them. Picker choices are stored in fields rather than read back
 * from the views. send() validates the text fields, builds a JSON body from the fields and the
 * text inputs, and restores the submit button in whichever callback arrives.
 */
package com.rallera.schoolofart.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.util.Dropdown;
import com.rallera.schoolofart.util.India;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register for Examination — a simple online application form that is
 * posted to the server.
 */
public class AdmissionActivity extends BaseActivity {

    /**
     * Course objects in the same order as the course dropdown's labels, so a picked index maps
     * straight back to its object and id.
     */
    private final List<JSONObject> courses = new ArrayList<>();
    /**
     * Selected course id, where 0 means none. It is seeded from the "course_id" intent extra so a
     * caller can preselect a course, and it is replaced whenever the user picks one.
     */
    private int courseId = 0;
    /**
     * Values captured by the picker callbacks; each stays empty until the user picks, and is then
     * posted as an empty string.
     */
    private String dobIso = "", gender = "", stateVal = "", level = "";
    private MaterialButton submit;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_admission);
        setupToolbar("Register for Examination", "Online application");
        courseId = getIntent().getIntExtra("course_id", 0);
        submit = findViewById(R.id.btnSubmit);

        // date of birth
        TextInputEditText dob = findViewById(R.id.dob);
        dob.setOnClickListener(v -> pickDate(dob));

        Dropdown.set(findViewById(R.id.gender), Arrays.asList("Male", "Female", "Other"),
                (i, l) -> gender = l);
        Dropdown.set(findViewById(R.id.stateDd), India.states(), (i, l) -> stateVal = l);

        // Exam level — defaults so the picker works even before the server list loads;
        // replaced by the server list when available.
        List<String> defaultLevels = Arrays.asList(
                "Prarambhik", "Praveshika", "Madhyama", "Visharad", "Alankar", "Not sure");
        Dropdown.set(findViewById(R.id.levelDd), defaultLevels, (i, l) -> level = l);

        Api.get("courses", null, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean c) {
                // Results arriving after the activity is gone are dropped, because the code below
                // touches views.
                if (!alive()) return;
                courses.clear();
                courses.addAll(UI.list(d.optJSONArray("courses")));
                List<String> names = new ArrayList<>();
                String pre = "";
                for (JSONObject o : courses) {
                    names.add(UI.s(o, "title"));
                    // Remembers the title matching the preselected id so the dropdown can show it;
                    // with no match, pre stays empty and nothing is selected.
                    if (o.optInt("id") == courseId) pre = UI.s(o, "title");
                }
                MaterialAutoCompleteTextView cd = findViewById(R.id.courseDd);
                // The index i is valid in courses because names was filled from courses in the
                // same loop order.
                Dropdown.set(cd, names, (i, l) -> courseId = courses.get(i).optInt("id"));
                if (!pre.isEmpty()) Dropdown.select(cd, pre);

                // exam-level picker from the server response, if present
                List<String> lv = new ArrayList<>();
                for (JSONObject o : UI.list(d.optJSONArray("levels"))) lv.add(UI.s(o, "title"));
                if (!lv.isEmpty()) {
                    // Server levels get the same trailing "Not sure" choice as the defaults; an
                    // empty or missing list keeps the defaults set earlier.
                    lv.add("Not sure");
                    Dropdown.set(findViewById(R.id.levelDd), lv, (i, l) -> level = l);
                }
            }

            @Override
            public void onError(String message) {
            }
        });

        submit.setOnClickListener(v -> send());
    }

    private void pickDate(TextInputEditText dob) {
        // The picker opens at today's date moved back ten years, and setMaxDate below blocks any
        // date after today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -10);
        DatePickerDialog dlg = new DatePickerDialog(this, (view, y, m, d) -> {
            // DatePicker months are zero-based, hence m + 1: picking 5 March 2012 stores
            // "2012-03-05" for the request and shows "05/03/2012" in the field.
            dobIso = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            dob.setText(String.format(Locale.US, "%02d/%02d/%04d", d, m + 1, y));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dlg.getDatePicker().setMaxDate(System.currentTimeMillis());
        dlg.show();
    }

    /**
     * Returns the trimmed text of an edit field, or "" when the field has no Editable.
     */
    private String val(int id) {
        TextInputEditText e = findViewById(id);
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    /**
     * The error is shown on the TextInputLayout wrapper, so callers pass the box id, not the edit
     * field id.
     */
    private void err(int box, String msg) {
        TextInputLayout t = findViewById(box);
        t.setError(msg);
    }

    private void send() {
        // clear previous errors
        for (int id : new int[]{R.id.nameBox, R.id.phoneBox, R.id.emailBox})
            ((TextInputLayout) findViewById(id)).setError(null);
        TextView fe = findViewById(R.id.formError);
        fe.setVisibility(View.GONE);

        String name = val(R.id.name), phone = val(R.id.phone), email = val(R.id.email);
        boolean ok = true;
        if (name.isEmpty()) { err(R.id.nameBox, "Please enter your name"); ok = false; }
        // Phone is required: 7 to 20 characters of digits, plus, hyphen or whitespace, so "+91
        // 98765-43210" passes while an empty value or "98765" fails.
        if (!phone.matches("^[0-9+\\-\\s]{7,20}$")) { err(R.id.phoneBox, "Please enter a valid mobile number"); ok = false; }
        // Email is optional and is checked only when something was typed.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            err(R.id.emailBox, "Please enter a valid email"); ok = false;
        }
        // Every check runs before this return, so all invalid fields show their errors at once.
        if (!ok) return;

        JSONObject body = new JSONObject();
        try {
            body.put("name", name)
                    .put("guardian", val(R.id.guardian))
                    .put("dob", dobIso)
                    .put("gender", gender)
                    .put("phone", phone)
                    .put("email", email)
                    .put("city", val(R.id.city))
                    .put("state", stateVal)
                    .put("course_id", courseId > 0 ? String.valueOf(courseId) : "")
                    .put("exam_level", level)
                    .put("message", val(R.id.message));
        } catch (JSONException e) {
            return;
        }

        // Disabling the button blocks a second submission while the request is in flight; both
        // callbacks re-enable it and reset its label.
        submit.setEnabled(false);
        submit.setText("Submitting…");
        Api.post("admission", body, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject d, boolean c) {
                if (!alive()) return;
                submit.setEnabled(true);
                submit.setText("Submit Registration");
                String appNo = UI.s(d, "app_no");
                // The dialog cannot be cancelled, so the user leaves only through Copy No. or
                // Done, and both finish the activity.
                new MaterialAlertDialogBuilder(AdmissionActivity.this)
                        .setIcon(R.drawable.logo_circle)
                        .setTitle("Registration received")
                        .setMessage(UI.s(d, "message") + "\n\nApplication No.: " + appNo)
                        .setCancelable(false)
                        .setNeutralButton("Copy No.", (x, y) -> {
                            UI.copy(AdmissionActivity.this, "Application No.", appNo);
                            finish();
                        })
                        .setPositiveButton("Done", (x, y) -> finish())
                        .show();
            }

            @Override
            public void onError(String message) {
                // Failures are shown in the form-level message box rather than on any single
                // field.
                if (!alive()) return;
                submit.setEnabled(true);
                submit.setText("Submit Registration");
                fe.setText(message);
                fe.setVisibility(View.VISIBLE);
            }
        });
    }
}
