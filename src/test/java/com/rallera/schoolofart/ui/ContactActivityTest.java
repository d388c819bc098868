/*
 * Tests the contact screen opened from the More tab, which holds two forms behind tabs: a general
 * message and a centre affiliation enquiry. The tests check the contact cards built from the
 * config, the bodies posted to the contact and centre_enquiry routes, the order in which fields
 * are checked, and the banner and button after a send that fails. Each test starts and resets the
 * backend first.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.fragments.MoreFragmentTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Types each text into the field of the id before it. */
    static void fill(ContactActivity c, Object... idsAndTexts) {
        // Ids come as boxed Integers and texts as Strings, in pairs; a value of any other type
        // fails its cast.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) c.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** Taps the submit button; returns the form error shown. */
    static String send(ContactActivity c) {
        c.findViewById(R.id.btnSubmit).performClick();
        // The error is read right after the click, so it reflects the synchronous checks made
        // before any request is sent.
        return ((TextView) c.findViewById(R.id.formError)).getText().toString();
    }

    /** Waits for the thank-you dialog; returns its message. */
    static String thanks() {
        // The thank-you dialog appears only after the reply comes back from the worker thread.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void aMessageIsSentWithTheContactCardsFromTheConfig() throws Exception {
        ContactActivity c = MoreFragmentTest.open("Contact Us");
        // The cards are filled once the config arrives; Office Hours comes after the call and
        // WhatsApp cards checked below.
        Wait.until(() -> Wait.texts(c.findViewById(R.id.cards)).contains("Office Hours"));
        assertEquals(List.of("Call", "+91 20 2553 8100  ·  +91 98220 55410", "WhatsApp", "+919822055410"),
                Wait.texts(c.findViewById(R.id.cards)).subList(0, 4));
        // The padded name comes back without its spaces in the thank-you message.
        fill(c, R.id.name, " Asha ", R.id.email, "asha@mail.example", R.id.subject, "Fees", R.id.message, "How much?");
        send(c);
        // Disabled while the message is being sent.
        assertFalse(c.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("Thank you, Asha. We have received your message and will reply within a working day.", thanks());
        assertEquals("Fees", Backend.posts("contact").get(0).getString("subject"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click reaches the activity through the looper, so the test waits for
        // finishing instead of asserting it at once.
        Wait.until(c::isFinishing);
    }

    @Test public void theCentreEnquirySendsTheInstitutionAndState() throws Exception {
        ContactActivity c = MoreFragmentTest.open("Centre Affiliation Enquiry");
        assertEquals("Send Enquiry", ((TextView) c.findViewById(R.id.btnSubmit)).getText().toString());
        // On the enquiry form the mobile number is required and marked with a star; the
        // institution field replaces the subject field.
        assertEquals(List.of("Mobile Number *"), Wait.texts(c.findViewById(R.id.phoneBox)).subList(0, 1));
        assertTrue(c.findViewById(R.id.institutionBox).isShown() && !c.findViewById(R.id.subjectBox).isShown());
        fill(c, R.id.name, "Ravi", R.id.phone, "98220 11111", R.id.institution, "Rang Studio");
        Wait.pick(c.getWindow().getDecorView(), R.id.stateDd, "Bihar");
        send(c);
        assertEquals("Thank you, Ravi. Our affiliation desk will call you shortly.", thanks());
        JSONObject sent = Backend.posts("centre_enquiry").get(0);
        assertEquals("Bihar", sent.getString("state"));
        assertEquals("Rang Studio", sent.getString("institution"));
    }

    @Test public void theFormChecksItsFieldsInTurnAndShowsAFailedSend() throws Exception {
        ContactActivity c = MoreFragmentTest.open("Contact Us");
        // An empty form fails on the name first, then, once that is filled, on the email and then
        // on the message.
        assertEquals("Please enter your name.", send(c));
        fill(c, R.id.name, "Asha", R.id.email, "asha@mail");
        assertEquals("Please enter a valid email address.", send(c));
        fill(c, R.id.email, "asha@mail.example");
        assertEquals("Please write your message.", send(c));
        c.findViewById(R.id.tabCentre).performClick();
        // On the enquiry tab, the same name passes and the missing mobile number is reported.
        assertEquals("Please enter your mobile number.", send(c));
        c.findViewById(R.id.tabMessage).performClick();
        fill(c, R.id.message, "Hello");
        // The message form is now valid, so the send gets as far as the network and fails there.
        Backend.stop();
        send(c);
        TextView error = c.findViewById(R.id.formError), submit = c.findViewById(R.id.btnSubmit);
        Wait.until(error::isShown);
        assertEquals("Could not reach the server. Please try again.", error.getText().toString());
        // After the failure, the button is enabled again and shows its normal label.
        assertTrue(submit.isEnabled() && "Send Message".contentEquals(submit.getText()));
    }
}
