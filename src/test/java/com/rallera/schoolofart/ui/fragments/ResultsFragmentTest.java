/*
 * Robolectric tests of the Results tab finder: state and district pickers, a five-step rail, the
 * student and instructor zones, and the form that Submit checks before starting a result screen.
 * Each test edits Backend.data() before calling finder(), which starts a new MainActivity and
 * waits for the results metadata, so the edits apply from the first load. at() sums up the finder
 * as one string, so one assertEquals covers the pickers, the rail and the panels. The public
 * helpers (finder, zone, type, submit, pages, saveAndPrint) let other tests reach the same screens
 * and read back PDFs.
 */
package com.rallera.schoolofart.ui.fragments;

import static android.os.ParcelFileDescriptor.MODE_READ_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.InstructorResultActivity;
import com.rallera.schoolofart.ui.MainActivity;
import com.rallera.schoolofart.ui.StudentResultActivity;
import com.rallera.schoolofart.util.Hold;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ResultsFragmentTest {

    @Before public void up() { Backend.start(); Backend.reset(); }

    /** The Results tab of a new MainActivity, once result_meta has come. */
    public static View finder() {
        View v = Wait.tab(R.id.nav_results, "results");
        Wait.loaded(v);
        return v;
    }

    /** The finder at Maharashtra, Pune, the zone clicked. */
    public static View zone(int button) {
        View v = finder();
        // The state goes first because the district picker stays disabled until a state is chosen.
        Wait.pick(v, R.id.stateDd, "Maharashtra");
        Wait.pick(v, R.id.distDd, "Pune");
        v.findViewById(button).performClick();
        return v;
    }

    public static void type(View v, int id, String text) { ((TextView) v.findViewById(id)).setText(text); }

    /** Clicks Submit, waits: the screen started, or null. */
    public static Intent submit(View v) {
        v.findViewById(R.id.btnSubmit).performClick();
        // Submit stays disabled while its check runs, and its enabling ends the wait; a check that
        // fails starts nothing, so the next line gives null.
        Wait.until(() -> v.findViewById(R.id.btnSubmit).isEnabled());
        return shadowOf((Activity) v.getContext()).getNextStartedActivity();
    }

    /** Page sizes of a PDF, "WxH" each. */
    public static String pages(ParcelFileDescriptor fd) throws IOException {
        StringBuilder s = new StringBuilder();
        // PdfRenderer lets only one page be open at a time, so each page is closed by its own try
        // before the next opens.
        try (PdfRenderer r = new PdfRenderer(fd)) {
            for (int i = 0; i < r.getPageCount(); i++)
                try (PdfRenderer.Page p = r.openPage(i)) { s.append(p.getWidth()).append('x').append(p.getHeight()).append(' '); }
        }
        // Two pages of 595 by 842 give "595x842 595x842". A PDF with no pages gives "".
        return s.toString().trim();
    }

    /** Clicks PDF (Downloads takes and opens the file), then Print: the pages of both. */
    public static String saveAndPrint(Activity a, String job) throws IOException {
        // Only this uri is redirected into the file f, so it must match the uri the app gets when
        // it adds its file to Downloads.
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        File f = new File(a.getCacheDir(), "saved.pdf");
        shadowOf(a.getContentResolver()).registerOutputStream(uri, new FileOutputStream(f));
        a.findViewById(R.id.btnPdf).performClick();
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
        // After saving, the app opens the saved uri with ACTION_VIEW.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + uri, view.getAction() + " " + view.getData());
        a.findViewById(R.id.btnPrint).performClick();
        // Print leaves its PDF in the cache under print/ with the job name, and the result reads
        // as "saved pages | printed pages".
        File p = new File(a.getCacheDir(), "print/" + job + ".pdf");
        return pages(ParcelFileDescriptor.open(f, MODE_READ_ONLY)) + " | " + pages(ParcelFileDescriptor.open(p, MODE_READ_ONLY));
    }

    /** The shown texts under v, joined by "|". */
    public static String texts(View v) { return String.join("|", Wait.texts(v)); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static void fails(View v, String message) {
        // A failed check starts no activity and shows its message, exact, in formError.
        assertNull(submit(v));
        assertEquals(message, text(v, R.id.formError));
    }

    private static boolean shown(View v, int id) { return v.findViewById(id).getVisibility() == View.VISIBLE; }

    /** State/district, the step rail (current step in brackets), and zones or form if shown. */
    private static String at(View v) {
        // Example: "Maharashtra/Pune ✓✓[3]45 zones" is two done steps shown as ticks, step 3
        // current in brackets, steps 4 and 5 still to come, and the zones panel showing.
        StringBuilder s = new StringBuilder(text(v, R.id.stateDd) + "/" + text(v, R.id.distDd) + " ");
        for (int id : new int[]{R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5}) {
            TextView n = v.findViewById(id).findViewById(R.id.stepNum);
            s.append(n.isSelected() ? "[" + n.getText() + "]" : n.getText());
        }
        return s + (shown(v, R.id.zones) ? " zones" : "") + (shown(v, R.id.formBox) ? " form" : "");
    }

    @Test public void studentLookupOpensTheStudentResult() {
        View v = zone(R.id.zoneStudent);
        type(v, R.id.regNo, "LFA/24/1101");
        type(v, R.id.name3, "aar");
        assertEquals(StudentResultActivity.class.getName(), submit(v).getComponent().getClassName());
    }

    @Test public void closedCardOrLoneStateAndDistrictChosen() throws Exception {
        JSONObject d = Backend.data(), res = d.getJSONObject("results");
        // Keeping only the first student and the first sheet leaves a single state and district,
        // which the finder picks by itself and moves on to step 3.
        for (String k : new String[]{"students", "sheets"}) d.put(k, new JSONArray().put(d.getJSONArray(k).get(0)));
        res.put("instructor_enabled", false);
        View v = finder();
        assertEquals("Maharashtra/Pune ✓✓[3]45 zones", at(v));
        assertFalse(shown(v, R.id.zoneInstructor));

        res.put("open", false);
        // A new finder() is needed after each edit, because the data is read when the tab loads.
        View closed = finder();
        Wait.until(() -> shown(closed, R.id.closedCard));
        assertFalse(shown(closed, R.id.finderCard));
        assertEquals("Results are not open", text(closed, R.id.closedTitle));

        res.put("open", true);
        // Results are open but nothing is published, so the same card comes back with a different
        // title, awaited because it changes after loading.
        d.put("students", new JSONArray()).put("sheets", new JSONArray());
        View empty = finder();
        Wait.until(() -> text(empty, R.id.closedTitle).equals("No results published yet"));
    }

    @Test public void districtPickerFollowsTheStateAndTheChoiceIsRestored() {
        View v = finder();
        // Nothing is chosen yet: no state or district, step 1 current, and neither zones nor form
        // shown.
        assertEquals("/ [1]2345", at(v));
        assertFalse(v.findViewById(R.id.distDd).isEnabled());
        Wait.pick(v, R.id.stateDd, "Goa");
        assertTrue(v.findViewById(R.id.distDd).isEnabled());
        // Picking Goa fills its district by itself and reaches the zones.
        assertEquals("Goa/North Goa ✓✓[3]45 zones", at(v));
        Wait.pick(v, R.id.stateDd, "Maharashtra");
        // Maharashtra needs a district picked, so the rail stops at step 2.
        assertEquals("Maharashtra/ ✓[2]345", at(v));
        Wait.pick(v, R.id.distDd, "Nagpur");
        // A new MainActivity shows the last state and district chosen.
        assertEquals("Maharashtra/Nagpur ✓✓[3]45 zones", at(finder()));
    }

    @Test public void centresOfTheYearAndEachCheckOfSubmit() throws Exception {
        JSONObject d = Backend.data();
        // Adds centre 13 in Pune with a 2024-25 sheet, and clears the year on one student and one
        // sheet.
        d.getJSONArray("centres").put(new JSONObject("{id:13,name:'Chitra Studio',city:'Kothrud',district:'Pune',state:'Maharashtra'}"));
        d.getJSONArray("sheets").put(new JSONObject("{centre_id:13,year:'2024-25',access_code:'CS-1',rows:[]}"));
        d.getJSONArray("students").getJSONObject(2).put("year", "");
        d.getJSONArray("sheets").getJSONObject(3).put("year", "");

        View v = finder();
        Wait.pick(v, R.id.stateDd, "Goa");
        v.findViewById(R.id.zoneStudent).performClick();
        // After these edits, the Goa student form is refused for having no academic year.
        fails(v, "Please select the academic year of your examination.");

        Wait.pick(v, R.id.stateDd, "Maharashtra");
        Wait.pick(v, R.id.distDd, "Pune");
        v.findViewById(R.id.zoneStudent).performClick();
        // Entering the student zone ticks steps 1 to 4 and shows the form at step 5.
        assertEquals("Maharashtra/Pune ✓✓✓✓[5] form", at(v));
        // The checks run in a fixed order: both fields present, then three letters only ("A1"
        // fails), then a record match.
        fails(v, "Please enter your registration number and the first 3 letters of your name.");
        type(v, R.id.regNo, "LFA/24/9999");
        type(v, R.id.name3, "A1");
        fails(v, "Please enter the first 3 letters of your name (letters only).");
        type(v, R.id.name3, "Aar");
        fails(v, "No result found. Please check the year, registration number and name.");

        v.findViewById(R.id.btnChangeZone).performClick();
        v.findViewById(R.id.zoneInstructor).performClick();
        // In the instructor zone the centre stays empty until a year is picked.
        assertEquals("", text(v, R.id.centreDd));
        type(v, R.id.accessCode, "CS-1");
        fails(v, "Please choose your centre and enter the centre access code.");
        Wait.pick(v, R.id.yearDd, "2023-24");
        // Picking 2023-24 fills in this centre by itself.
        assertEquals("Kala Sadhana Art Studio — Pune", text(v, R.id.centreDd));
        Wait.pick(v, R.id.yearDd, "2024-25");
        // Chitra Studio can be picked under 2024-25 because of the sheet added above.
        Wait.pick(v, R.id.centreDd, "Chitra Studio — Kothrud");
        assertEquals(InstructorResultActivity.class.getName(), submit(v).getComponent().getClassName());
        // The result screen gets its sheet through Hold, keyed "instructor", not through the
        // intent.
        assertEquals("Chitra Studio", Hold.get("instructor").getJSONObject("sheet").getString("institute"));
    }
}
