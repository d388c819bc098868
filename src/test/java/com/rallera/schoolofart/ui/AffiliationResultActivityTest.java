/*
 * Checks the screen that shows an affiliation lookup's result: the centre's details, one card per
 * listed person with photo and document, the intents that each card's buttons start, the fallback
 * texts for empty values and expired entries, and the message shown for a centre with nobody
 * listed. Lookups are made through AffiliationFragmentTest.lookup, which returns the intent the
 * Affiliation tab starts.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.fragments.AffiliationFragmentTest;
import com.rallera.schoolofart.util.Hold;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AffiliationResultActivityTest {

    /**
     * Every test starts from the backend's reset data, which all the lookups below rely on.
     */
    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** The result of a lookup made on the Affiliation tab, opened as the tab opens it. */
    static AffiliationResultActivity result(String state, String doc, String reg, String code) {
        // The intent comes from running a real lookup on the tab, so the activity gets the same
        // extras it gets in the app.
        Intent i = AffiliationFragmentTest.lookup(state, doc, reg, code);
        return Robolectric.buildActivity(AffiliationResultActivity.class, i).setup().get();
    }

    /** The intent that a person card's button starts. */
    static Intent tap(AffiliationResultActivity a, int person, int button) {
        ((ViewGroup) a.findViewById(R.id.people)).getChildAt(person).findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // started by this tap.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void anIdLookupShowsTheCentreItsPeopleAndOpensTheirCards() {
        AffiliationResultActivity a = result("Maharashtra", "id", "AFF/MH/014", "AFF-4410");
        // The root view is searched because the expected texts span both the centre header and the
        // person cards.
        List<String> shown = Wait.texts(a.findViewById(R.id.centreInfo).getRootView());
        for (String s : new String[]{"AFFILIATION IDENTITY CARD", "Lakeview Fine Arts Academy",
                "14 Kala Marg, Shivajinagar, Pune 411005, Maharashtra · Regd. No. MAH/1993/0412",
                "Kala Sadhana Art Studio", "Pune, Maharashtra", "AFF/MH/014", "Smt. Meera Kulkarni", "CENTRE HEAD",
                "● ACTIVE", "Shri Vasant Joshi", "31 Mar 2027"})
            assertTrue(s, shown.contains(s));
        View card = ((ViewGroup) a.findViewById(R.id.people)).getChildAt(0);
        // Photo and document images load off the main thread, so the test waits until both cards'
        // images are bitmaps.
        Wait.until(() -> ((ImageView) card.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) card.findViewById(R.id.docImg)).getDrawable() instanceof BitmapDrawable);
        // Once a photo has loaded, the no-photo placeholder stays hidden.
        assertFalse(card.findViewById(R.id.photoEmpty).isShown());

        Intent view = tap(a, 0, R.id.preview);
        assertEquals(DocumentViewerActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getStringExtra("url").endsWith("/files/idcard.png"));
        // The file name is the person's name with spaces turned into hyphens and the dot dropped,
        // followed by the document kind and the extension.
        assertEquals("Smt-Meera-Kulkarni-ID-Card.jpg", view.getStringExtra("name"));
        assertFalse(view.getBooleanExtra("pdf", true));
        // Open and download start the same viewer; only download sets save to true.
        assertFalse(tap(a, 0, R.id.btnOpen).getBooleanExtra("save", true));
        assertTrue(tap(a, 0, R.id.btnDownload).getBooleanExtra("save", false));
    }

    @Test public void expiredPeopleEmptyValuesAndPdfCertificates() throws Exception {
        // The lookup is run only to leave its reply in Hold under affiliation, which the next
        // lines edit before the screen opens.
        AffiliationFragmentTest.lookup("Maharashtra", "cert", "AFF/MH/014", "AFF-4410");
        Hold.get("affiliation").getJSONObject("centre").put("place", "");
        Hold.get("affiliation").getJSONArray("people").getJSONObject(1).put("designation", "").put("issued_on", "");
        // Built without an intent, so it shows the held reply with the edits above.
        AffiliationResultActivity a = Robolectric.buildActivity(AffiliationResultActivity.class).setup().get();
        // An empty place still shows its label, with a dash as the value.
        assertTrue(Wait.texts(a.findViewById(R.id.centreInfo)).containsAll(List.of("Centre Place", "—")));

        View card = ((ViewGroup) a.findViewById(R.id.people)).getChildAt(1);
        List<String> shown = Wait.texts(card);
        assertTrue(shown.containsAll(List.of("● EXPIRED", "No photo", "PDF document — tap to open", "Valid until")));
        // An empty designation hides the role line, and a PDF document gets a text line instead of
        // an image preview.
        assertFalse(card.findViewById(R.id.role).isShown());
        assertFalse(card.findViewById(R.id.docImg).isShown());
        assertFalse(shown.contains("Certificate issued on"));
        Intent view = tap(a, 1, R.id.btnOpen);
        assertTrue(view.getBooleanExtra("pdf", false));
        assertEquals("Shri-Omkar-Sathe-Affiliation-Certificate.pdf", view.getStringExtra("name"));
    }

    @Test public void aCentreWithNoOneListedSaysNotPublishedYet() {
        // This lookup's centre has nobody listed, so the empty message shows instead of cards.
        AffiliationResultActivity a = result("Goa", "cert", "AFF/GA/003", "AFF-2093");
        TextView empty = a.findViewById(R.id.empty);
        assertTrue(empty.isShown());
        assertEquals("The Affiliation Certificate of this centre has not been published yet.", empty.getText().toString());
    }
}
