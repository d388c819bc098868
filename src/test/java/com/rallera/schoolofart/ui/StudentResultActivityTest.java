/*
 * Robolectric tests for the student result screen, which draws one mark sheet per entry of a
 * result and offers share and print. The screen is reached two ways: through the Results tab's
 * student lookup, using helpers statically imported from ResultsFragmentTest, or by putting a
 * result under "student" in Hold and building the activity with no intent. Assertions compare the
 * texts of sheet views joined by "|", check that parts with no data are GONE, and inspect what
 * share and print produce.
 */
package com.rallera.schoolofart.ui;

import static com.rallera.schoolofart.ui.fragments.ResultsFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.util.Hold;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StudentResultActivityTest {

    @Before public void up() { Backend.start(); Backend.reset(); }

    /** Two sheets, the first all absent; no topper, father, centre, note or stamps. */
    private static final String TWO = "{board:{name:'Board'},generated:'today',sheets:["
            + "{academic_year:'2023-24',exam_title:'Prarambhik',student_name:'Ria Sen',roll_no:'7/B',all_absent:true,subjects:["
            + "{exam:'Prarambhik',subject:'Drawing',absent:true,theory:'',total:''}]},"
            + "{academic_year:'2024-25',exam_title:'Praveshika',student_name:'Ria Sen',roll_no:'9',cert_no:'C-1',subjects:["
            + "{exam:'Praveshika',subject:'Painting',division:'Second Division',theory:20,oral:'',practical:30,total:50}]}]}";

    @Test public void lookupShowsTheMarkSheet() {
        View f = zone(R.id.zoneStudent);
        type(f, R.id.regNo, "LFA/24/1101");
        type(f, R.id.name3, "Aar");
        // Built from the intent the filled form yields, so the sheet comes from the backend's
        // reply to this lookup.
        StudentResultActivity a = Robolectric.buildActivity(StudentResultActivity.class, submit(f)).setup().get();
        assertEquals("Result found — Academic Year 2024-25 · 1 record", texts(a.findViewById(R.id.found)));
        String s = texts(a.findViewById(R.id.sheets));
        // The whole text doubles as the failure message, so a mismatch shows what was drawn.
        assertTrue(s, s.contains("|DECLARED|Result Sheet of Praveshika Examination|Academic Year – 2024-25  ·  Registered No.: MH/PUNE/E-2207|"
                + "LFAA TOPPER — STATE TOPPER|Congratulations! LFAA Topper — State Topper. You are awarded the Topper "
                + "Certificate and Gold Medal of Lakeview Fine Arts Academy.|Aarav Deshpande|S/D of Sunil Deshpande|1101|"
                + "C-24-5501|Name of the Institute|Kala Sadhana Art Studio|Centre Place & Address|Pune|"
                + "Centre Superintendent / Secretary|Smt. Meera Kulkarni|District · State|Pune, Maharashtra|"
                + "Praveshika|Drawing|First Division|28|19|47|94|Distinction: Gold Medal|Praveshika|Painting|"
                + "First Division|27|18|45|90|•  Excellent control of line\n•  Shading needs more depth|"
                + "Note: Marks are subject to verification by the board office. Certificates are issued through the centre.|"
                + "Dr. Vasudha Apte|(Chairperson, Examination Board)|Generated on "));
        ImageView stamp = a.findViewById(R.id.stamp), sign = a.findViewById(R.id.signature);
        // Stamp and signature images arrive later than the text, so the test polls until both
        // drawables are set.
        Wait.until(() -> stamp.getDrawable() != null && sign.getDrawable() != null);
    }

    private static StudentResultActivity open() throws Exception {
        Hold.put("student", new JSONObject(TWO));
        return Robolectric.buildActivity(StudentResultActivity.class).setup().get();
    }

    @Test public void everySheetIsDrawnAndEmptyPartsStayOut() throws Exception {
        StudentResultActivity a = open();
        // With two sheets the header takes the first sheet's academic year and says "records".
        assertEquals("Result found — Academic Year 2023-24 · 2 records", texts(a.findViewById(R.id.found)));
        ViewGroup sheets = a.findViewById(R.id.sheets);
        // Missing father, institute and centre details show as a dash, and the all-absent sheet
        // shows ABSENT both in its status and in its subject row.
        assertEquals("Board|ABSENT|Result Sheet of Prarambhik|Academic Year – 2023-24|Ria Sen|S/D of —|7/B|"
                + "Name of the Institute|—|Centre Place & Address|—|Centre Superintendent / Secretary|—|District · State|—|"
                + "Prarambhik|Drawing|ABSENT|()|Generated on today · Lakeview Fine Arts Academy app", texts(sheets.getChildAt(0)));
        // On a sheet with no certificate number, no marks and no stamps these parts are removed
        // from the layout, not just left blank.
        for (int id : new int[]{R.id.certBox, R.id.marks, R.id.stamp, R.id.signature})
            assertEquals(View.GONE, sheets.getChildAt(0).findViewById(id).getVisibility());
        String second = texts(sheets.getChildAt(1));
        // The blank oral mark shows as a dash between the theory and practical marks.
        assertTrue(second, second.contains("|9|C-1|") && second.contains("|Second Division|20|—|30|50|"));
    }

    @Test public void shareSendsTheFirstSheetPdfAndPrintAll() throws Exception {
        StudentResultActivity a = open();
        View first = ((ViewGroup) a.findViewById(R.id.sheets)).getChildAt(0);

        a.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the PNG's dimensions, enough to compare them with the
        // first sheet view's size.
        BitmapFactory.decodeStream(a.getContentResolver().openInputStream(png), null, o);
        assertEquals(first.getWidth() + "x" + first.getHeight(), o.outWidth + "x" + o.outHeight);

        // The expected name is the first sheet's student name and roll number with the space and
        // the slash turned into hyphens.
        String pages = saveAndPrint(a, "Result-Ria-Sen-7-B");
        // Two pages 595 wide, a bar, then the same two sizes again through the back-references, so
        // both halves must match page for page.
        assertTrue(pages, pages.matches("(595x\\d+) (595x\\d+) \\| \\1 \\2"));
    }
}
