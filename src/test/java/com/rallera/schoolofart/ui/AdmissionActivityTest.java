/*
 * Drives the admission form against Backend, which each test starts and resets, and whose posts
 * list gives the JSON bodies received per route. The tests cover a filled form being submitted and
 * its application number copied, field errors appearing and clearing, dropdown options that follow
 * server data, and a refusal from the server shown in the form's banner. Each test opens the form
 * through open with a course_id extra and waits until the course list has loaded.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AdmissionActivityTest {

    /**
     * Resetting after start gives each test the same data, and it keeps an earlier test's posts
     * from showing up at index 0.
     */
    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Opens the form as a course page's Register does, and waits for the course list. */
    private static AdmissionActivity open(int courseId) {
        AdmissionActivity a = Robolectric.buildActivity(AdmissionActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AdmissionActivity.class).putExtra("course_id", courseId)).setup().get();
        // The course dropdown only gets an adapter once the course list has arrived, so that
        // adapter marks the form as ready.
        Wait.until(() -> ((AutoCompleteTextView) a.findViewById(R.id.courseDd)).getAdapter() != null);
        return a;
    }

    private static List<String> items(AdmissionActivity a, int id) {
        ListAdapter ad = ((AutoCompleteTextView) a.findViewById(id)).getAdapter();
        List<String> out = new ArrayList<>();
        // The dropdown items are plain strings, so each is cast straight to String.
        for (int i = 0; i < ad.getCount(); i++) out.add((String) ad.getItem(i));
        return out;
    }

    /**
     * The arguments alternate between an id's resource name and its text; names are resolved
     * through getIdentifier, and an odd count runs past the end of the array.
     */
    private static void type(AdmissionActivity a, String... idText) {
        for (int i = 0; i < idText.length; i += 2)
            ((EditText) a.findViewById(a.getResources().getIdentifier(idText[i], "id", a.getPackageName()))).setText(idText[i + 1]);
    }

    /** Submits and waits for the reply's dialog. */
    private static AlertDialog submit(AdmissionActivity a) {
        // The dialog from before is recorded so the wait detects a new one; the latest dialog may
        // already be an earlier one, such as the date picker.
        Dialog before = ShadowDialog.getLatestDialog();
        Button b = a.findViewById(R.id.btnSubmit);
        b.performClick();
        // While the request is in flight, the button is disabled and relabelled; it must be
        // enabled again once the reply's dialog is shown.
        assertFalse(b.isEnabled());
        assertEquals("Submitting…", b.getText().toString());
        Wait.until(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(b.isEnabled());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The error lines shown under the fields. */
    private static String errors(AdmissionActivity a) {
        List<String> out = new ArrayList<>();
        // Each of these boxes shows its error as its last child; texts skips hidden and empty
        // views, so a box without an error adds nothing.
        for (int id : new int[]{R.id.nameBox, R.id.phoneBox, R.id.emailBox}) {
            ViewGroup box = a.findViewById(id);
            out.addAll(Wait.texts(box.getChildAt(box.getChildCount() - 1)));
        }
        return out.toString();
    }

    @Test public void aFilledFormIsPostedAndItsNumberCopied() throws Exception {
        AdmissionActivity a = open(2);
        // Opening with course 2 preselects that course's name in the dropdown.
        assertEquals("Sketching & Shading", ((EditText) a.findViewById(R.id.courseDd)).getText().toString());
        type(a, "name", "Asha Rao", "guardian", "Ravi Rao", "phone", "+91 98765-43210", "email", "asha@example.in",
                "city", "Pune", "message", "Evening batch");
        Wait.pick(a.getWindow().getDecorView(), R.id.gender, "Female");
        Wait.pick(a.getWindow().getDecorView(), R.id.stateDd, "Maharashtra");
        Wait.pick(a.getWindow().getDecorView(), R.id.levelDd, "Madhyama");
        a.findViewById(R.id.dob).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 2, 5 is 5 March: it is shown as day/month/year and sent
        // as year-month-day.
        date.updateDate(2012, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons report through the looper
        assertEquals("05/03/2012", ((EditText) a.findViewById(R.id.dob)).getText().toString());

        AlertDialog done = submit(a);
        JSONObject sent = Backend.posts("admission").get(0);
        String[] want = {"name", "Asha Rao", "guardian", "Ravi Rao", "dob", "2012-03-05", "gender", "Female",
                "phone", "+91 98765-43210", "email", "asha@example.in", "city", "Pune", "state", "Maharashtra",
                "course_id", "2", "exam_level", "Madhyama", "message", "Evening batch"};
        for (int i = 0; i < want.length; i += 2) assertEquals(want[i + 1], sent.getString(want[i]));
        // The application number is read from the posted body, and the dialog must quote that same
        // number.
        String no = sent.getString("app_no");
        assertEquals("Thank you, Asha Rao. Your registration has been received; the examination office will "
                + "contact you.\n\nApplication No.: " + no, shadowOf(done).getMessage().toString());

        // The neutral button copies the number to the clipboard and closes the form.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(no, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(a.isFinishing());
    }

    @Test public void errorsShowAtOnceAndClearWhenMendedAndPickersFollowTheServer() throws Exception {
        AdmissionActivity a = open(0);
        // One entry for each name in the state list.
        assertEquals(36, items(a, R.id.stateDd).size());
        // The server's level list replaces the defaults, which is why Alankar is missing here.
        assertEquals("[Prarambhik, Praveshika, Madhyama, Visharad, Not sure]", items(a, R.id.levelDd).toString());
        // A name of only spaces is rejected like an empty one, and all three errors show after a
        // single tap.
        type(a, "name", "  ", "phone", "98765x", "email", "asha@");
        Button b = a.findViewById(R.id.btnSubmit);
        b.performClick();
        assertEquals("[Please enter your name, Please enter a valid mobile number, Please enter a valid email]",
                errors(a));
        // Validation stopped the send, so the button was never disabled.
        assertTrue(b.isEnabled()); // nothing was sent

        // The first round's errors must clear: seven digits pass as a mobile number, and an empty
        // email is allowed.
        type(a, "name", "Asha", "phone", "9876543", "email", "");
        Wait.pick(a.getWindow().getDecorView(), R.id.courseDd, "Watercolour Painting");
        submit(a);
        assertEquals("[]", errors(a));
        JSONObject sent = Backend.posts("admission").get(0);
        // Picking a course by its name sends that course's id.
        assertEquals("3", sent.getString("course_id"));
        assertEquals("", sent.getString("email"));
        // Fields left untouched are still sent, as empty strings.
        assertEquals("", sent.getString("dob"));
    }

    @Test public void withoutServerLevelsTheDefaultsStayAndARefusalShowsInTheBanner() throws Exception {
        // An empty levels array from the server leaves the form's six default levels in place.
        Backend.data().put("levels", new JSONArray());
        // Register from a course page whose course the server no longer offers
        AdmissionActivity a = open(99);
        assertEquals("[Prarambhik, Praveshika, Madhyama, Visharad, Alankar, Not sure]", items(a, R.id.levelDd).toString());
        type(a, "name", "Asha", "phone", "9876543210");
        Button b = a.findViewById(R.id.btnSubmit);
        b.performClick();
        // The server's refusal appears in the banner instead of a dialog.
        Wait.until(() -> a.findViewById(R.id.formError).isShown());
        assertEquals("[The chosen course is no longer offered.]", Wait.texts(a.findViewById(R.id.formError)).toString());
        assertTrue(b.isEnabled());
        // After a refusal, the button gets its normal label back and can be tapped again.
        assertEquals("Submit Registration", b.getText().toString());
    }
}
