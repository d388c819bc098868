/*
 * Checks the instructor result sheet, a list whose first row holds the centre details, counts and
 * search field, followed by one row per student. The first test reaches the sheet through the
 * Results tab's instructor zone and an access code, using helpers statically imported from
 * ResultsFragmentTest. The other tests hand the activity a reply directly through Hold. The last
 * test checks that the exported PDFs keep every row while the on-screen list is filtered.
 */
package com.rallera.schoolofart.ui;

import static com.rallera.schoolofart.ui.fragments.ResultsFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.Hold;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InstructorResultActivityTest {

    @Before public void up() { Backend.start(); Backend.reset(); }

    private static InstructorResultActivity open(String json) throws Exception {
        // Hold stores the reply under the key the activity reads, so no lookup runs. The JSON uses
        // unquoted keys and single quotes, which org.json accepts.
        Hold.put("instructor", new JSONObject(json));
        return Robolectric.buildActivity(InstructorResultActivity.class).setup().get();
    }

    @Test public void centreLookupShowsTheResultSheet() {
        View f = zone(R.id.zoneInstructor);
        // Enters the access code in lower case.
        type(f, R.id.accessCode, "ksa-7741");
        // submit returns the intent the zone form starts, and that intent builds the sheet.
        InstructorResultActivity a = Robolectric.buildActivity(InstructorResultActivity.class, submit(f)).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // One header row plus 36 student rows.
        assertEquals(37, list.getChildCount());
        // texts joins a row's texts with "|". In the header each count appears as its number
        // followed by its label.
        assertEquals("Lakeview Fine Arts Academy|14 Kala Marg, Shivajinagar, Pune 411005, Maharashtra|"
                + "Result Sheet of Praveshika Examination|Academic Year – 2024-25, Registered No.: MH/PUNE/E-2207|"
                + "Name of the Institute|Kala Sadhana Art Studio|Centre Place & Address|Pune|"
                + "Centre Superintendent / Secretary|Smt. Meera Kulkarni|District / State|Pune, Maharashtra|"
                + "•  Praveshika: still life and object drawing\n•  Pass mark 40 of 100|Note :- Marks are subject to "
                + "verification by the board office. Certificates are issued through the centre.|35|Certificates|"
                + "2|Topper Certs|1|Gold Medals|1|Absent|36|Total|Dr. Vasudha Apte\n(Chairperson, Examination Board)|"
                + "36 of 36 students", texts(list.getChildAt(0)));
        // A student row holds the certificate number, the name, the roll with the parent, the exam
        // and subject, the division, the marks, and then the topper and distinction notes.
        assertEquals("C-24-5501|Aarav Deshpande|Roll 1101  ·  S/D of Sunil Deshpande|Praveshika  ·  Drawing|"
                + "First Division|28|19|47|94|CSA Topper: State Topper   ·   Distinction: Gold Medal", texts(list.getChildAt(1)));
    }

    @Test public void searchFiltersByNameRollCertificateOrFather() throws Exception {
        InstructorResultActivity a = open("{sheet:{},rows:["
                + "{cert_no:'C-71',roll_no:'501',name:'Meera Das',father:'Kiran Das',exam:'Praveshika',subject:'Drawing',"
                + "division:'First Division',theory:20,practical:40,total:60,distinction:'Merit'},"
                + "{roll_no:'502',name:'Om Pal',father:'Ravi Pal',exam:'Praveshika',absent:true,topper:'District Topper'},"
                + "{cert_no:'C-73',roll_no:'503',name:'Ira Sen',exam:'Praveshika'}]}");
        RecyclerView list = a.findViewById(R.id.list);
        // A field missing from a row shows as "—".
        assertEquals("C-71|Meera Das|Roll 501  ·  S/D of Kiran Das|Praveshika  ·  Drawing|First Division|20|—|40|60|"
                + "Distinction: Merit", texts(list.getChildAt(1)));
        // This absent student has no certificate number, so its position 2 shows in that place and
        // ABSENT replaces the marks. Its topper note is not shown.
        assertEquals("2|Om Pal|Roll 502  ·  S/D of Ravi Pal|Praveshika|ABSENT", texts(list.getChildAt(2)));
        // A row without division or marks shows five dashes.
        assertEquals("C-73|Ira Sen|Roll 503|Praveshika|—|—|—|—|—", texts(list.getChildAt(3)));

        // The search field lives in the header row.
        TextView search = list.getChildAt(0).findViewById(R.id.search);
        String[][] cases = {{"MEERA", "Meera Das"}, {"503", "Ira Sen"}, {"c-71", "Meera Das"}, {"ravi", "Om Pal"}};
        // Search ignores case and matches the name, roll number, certificate number or father's
        // name. Each case leaves the header and one row, and the count reads 1 of 3.
        for (String[] c : cases) {
            search.setText(c[0]);
            assertEquals(2, list.getChildCount());
            assertEquals(c[1], ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
            assertEquals("1 of 3 students", texts(list.getChildAt(0).findViewById(R.id.listCount)));
        }
    }

    @Test public void shareSaveAndPrintHoldEveryRow() throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 1; i <= 54; i++) rows.put(new JSONObject().put("name", "Student " + i));
        InstructorResultActivity a = open("{sheet:{institute:'Kala Studio',academic_year:'2024-25',counts:{}},rows:" + rows + "}");
        ((TextView) a.findViewById(R.id.search)).setText("Student 54");

        a.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf Result sheet — Kala Studio", send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        // pages lists width by height for each page. The 54 rows fill two pages of 842 by 595
        // points.
        assertEquals("842x595 842x595", pages(a.getContentResolver().openFileDescriptor(send.getParcelableExtra(Intent.EXTRA_STREAM), "r")));
        // Both the saved file and the printed document have two such pages. The file name is built
        // from the institute and the academic year.
        assertEquals("842x595 842x595 | 842x595 842x595", saveAndPrint(a, "Result-Sheet-Kala-Studio-2024-25"));
    }
}
