/*
 * Robolectric tests for MainActivity's Affiliation tab: desk contacts, step timeline, state and
 * district pickers, document choice and the lookup form. tab opens the tab and waits for its
 * metadata, show fills the registration number and access code and taps Show, next waits for and
 * takes the activity the tab starts. lookup chains these into one lookup that returns that intent,
 * and is public for use outside this class. Tests edit the backend's "affiliation" object to cover
 * a disabled lookup, an empty centre list and a single state, and check messages for blank or
 * refused input.
 */
package com.rallera.schoolofart.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.AffiliationResultActivity;
import com.rallera.schoolofart.ui.MainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AffiliationFragmentTest {

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Opens the Affiliation tab of a new MainActivity once its metadata is in. */
    static View tab() {
        View v = Wait.tab(R.id.nav_affiliation, "affiliation");
        Wait.loaded(v);
        return v;
    }

    /** Waits for the activity that the tab starts. */
    static Intent next(View v) {
        ShadowActivity a = shadowOf((Activity) v.getContext());
        // The tab starts activities only after a reply, so this polls with peek, which leaves the
        // intent queued, then takes it with get so the next call sees the following one.
        Wait.until(() -> a.peekNextStartedActivity() != null);
        return a.getNextStartedActivity();
    }

    /** Fills the form and taps Show. */
    static void show(View v, String reg, String code) {
        ((TextView) v.findViewById(R.id.regNo)).setText(reg);
        ((TextView) v.findViewById(R.id.accessCode)).setText(code);
        v.findViewById(R.id.btnShow).performClick();
    }

    /** Looks a document up on the tab; returns the intent that opens the result. */
    public static Intent lookup(String state, String doc, String reg, String code) {
        View v = tab();
        Wait.pick(v, R.id.stateDd, state);
        // Any value other than "id" chooses the certificate card.
        v.findViewById(doc.equals("id") ? R.id.docId : R.id.docCert).performClick();
        show(v, reg, code);
        return next(v);
    }

    @Test public void theTabShowsTheDeskAndAShownLookupOpensTheResult() {
        View v = tab();
        List<String> shown = Wait.texts(v);
        for (String s : new String[]{"Smt. Nandini Bapat", "Affiliation Officer", "+91 98220 55410",
                "Mon-Fri, 11:00 am - 5:00 pm", "Host an inspection visit", "STEP 01", "STEP 03",
                "Renewal", "Schools with an art teacher."}) assertTrue(s, shown.contains(s));

        // The district picker stays disabled until a state is picked; picking Maharashtra enables
        // it with Pune already selected.
        assertFalse(v.findViewById(R.id.distDd).isEnabled());
        Wait.pick(v, R.id.stateDd, "Maharashtra");
        assertTrue(v.findViewById(R.id.distDd).isEnabled());
        assertEquals("Pune", ((TextView) v.findViewById(R.id.distDd)).getText().toString());
        v.findViewById(R.id.docId).performClick();
        assertTrue(Wait.texts(v.findViewById(R.id.affForm)).containsAll(List.of("Affiliation ID", "Pune, Maharashtra")));
        TextView btn = v.findViewById(R.id.btnShow);
        // A padded, lower-case number still leads to the result screen.
        show(v, " aff/mh/014 ", "AFF-4410");
        // Checked right after the tap: while the request is out the button is disabled and shows
        // the wait text, and it is enabled again once the result screen has started.
        assertFalse(btn.isEnabled());
        assertEquals("Please wait…", btn.getText().toString());
        assertEquals(AffiliationResultActivity.class.getName(), next(v).getComponent().getClassName());
        assertTrue(btn.isEnabled());
    }

    @Test public void deskButtonsDialAndOpenWhatsAppAndTheLastStepHasNoLine() {
        View v = tab();
        v.findViewById(R.id.btnDeskCall).performClick();
        Intent call = next(v);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI carries the desk number without spaces, and the chat button opens a web
        // link for the same number.
        assertEquals("tel:+919822055410", call.getDataString());
        v.findViewById(R.id.btnDeskWa).performClick();
        assertTrue(next(v).getDataString().startsWith("https://wa.me/919822055410?text="));
        ViewGroup tl = v.findViewById(R.id.timeline);
        // Only the last step of the timeline hides its connector, and it uses INVISIBLE so the row
        // keeps its space.
        assertEquals(View.VISIBLE, tl.getChildAt(1).findViewById(R.id.line).getVisibility());
        assertEquals(View.INVISIBLE, tl.getChildAt(2).findViewById(R.id.line).getVisibility());
    }

    @Test public void aDisabledLookupOrOneWithoutStatesShowsTheClosedNotice() throws Exception {
        JSONObject aff = Backend.data().getJSONObject("affiliation");
        aff.put("enabled", false);
        View v = tab();
        // A disabled lookup replaces the finder with the closed notice.
        assertTrue(v.findViewById(R.id.affClosed).isShown());
        assertFalse(v.findViewById(R.id.affFinder).isShown());
        // A new desk name tells the live reply from the cached one.
        aff.put("enabled", true).put("centres", new JSONArray()).getJSONObject("desk").put("person", "Live");
        // Opened after re-enabling with no centres; waiting for the new desk name makes the checks
        // below see the live reply, and an empty centre list still shows the closed notice.
        View w = tab();
        Wait.until(() -> ((TextView) w.findViewById(R.id.deskPerson)).getText().toString().equals("Live"));
        assertTrue(w.findViewById(R.id.affClosed).isShown());
        assertFalse(w.findViewById(R.id.affFinder).isShown());
    }

    @Test public void aLoneStateIsChosenAndThePickedDistrictIsRemembered() throws Exception {
        // One state (Maharashtra) with two districts: Pune and Nagpur.
        JSONObject aff = Backend.data().getJSONObject("affiliation");
        aff.getJSONArray("centres").put(1, new JSONObject().put("centre_id", 12).put("reg_no", "AFF/MH/022"));
        View v = tab();
        // With only one state it is picked without a tap, and the document cards stay hidden until
        // a district is chosen.
        assertEquals("Maharashtra", ((TextView) v.findViewById(R.id.stateDd)).getText().toString());
        assertFalse(v.findViewById(R.id.docCards).isShown());
        Wait.pick(v, R.id.distDd, "Nagpur");

        // A fresh MainActivity restores Nagpur, so the district pick outlasts the activity, and
        // with it set the document cards show.
        View again = tab();
        assertEquals("Nagpur", ((TextView) again.findViewById(R.id.distDd)).getText().toString());
        assertTrue(again.findViewById(R.id.docCards).isShown());
        again.findViewById(R.id.docCert).performClick();
        assertTrue(Wait.texts(again).containsAll(List.of("Affiliation Certificate", "Nagpur, Maharashtra")));
    }

    @Test public void anEmptyFieldOrARefusalShowsItsMessage() {
        View v = tab();
        Wait.pick(v, R.id.stateDd, "Goa");
        v.findViewById(R.id.docCert).performClick();
        TextView err = v.findViewById(R.id.formError);
        // A code of only spaces counts as empty; the message is read at once with no wait, so this
        // check happens before any request.
        show(v, "AFF/GA/003", "  ");
        assertEquals("Please enter the registration number and the centre access code.", err.getText().toString());
        show(v, "AFF/GA/003", "WRONG");
        // A refusal comes from the server, so the test waits for the button to come back before
        // reading the message.
        Wait.until(() -> v.findViewById(R.id.btnShow).isEnabled());
        assertEquals("The access code is not correct for this centre.", err.getText().toString());
        assertTrue(err.isShown());
        // Neither failure starts an activity.
        assertEquals(null, shadowOf((Activity) v.getContext()).getNextStartedActivity());
    }
}
