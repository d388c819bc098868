/*
 * Robolectric tests of the More tab that drive it the way a user would. Each test opens the tab
 * through Wait.tab, taps rows by their exact title and checks what follows: the intent started,
 * the toast shown or the posts the backend recorded. tap finds the title's TextView, clicks its
 * grandparent row view and pops the next intent from the activity's shadow. open builds the
 * activity that intent names, using the same intent.
 */
package com.rallera.schoolofart.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.AdmissionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * Runs before each test, so every test begins from Backend.start and Backend.reset;
     * connectRowsShowOnlyWhatTheConfigGives edits Backend.data() only after this point.
     */
    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Starts the app on its More tab. */
    static View tab() {
        return Wait.tab(R.id.nav_more, "more");
    }

    /** Taps the More row with this title; returns the intent it starts. */
    static Intent tap(View v, String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case, so
        // the next line keeps only exact matches. Its cast assumes every match is a TextView.
        v.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(t -> !title.contentEquals(((TextView) t).getText()));
        ((View) found.get(0).getParent().getParent()).performClick();
        // Pops the oldest intent started and not yet read, or null when the row started nothing,
        // as with Newsletter, which opens a dialog and whose result is ignored.
        return shadowOf((Activity) v.getContext()).getNextStartedActivity();
    }

    /** Opens the screen of a More row the way the app does; returns the started activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(String title) throws Exception {
        Intent i = tap(tab(), title);
        // The unchecked cast trusts the caller's T to match the class the intent names. The intent
        // is passed on so its extras reach the new activity, and setup takes it through create,
        // start and resume.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    @Test public void theRowsOpenTheirScreensAndLinks() throws Exception {
        View v = tab();
        assertEquals("Version 1.0.0\n© Brightvale Arts Board", ((TextView) v.findViewById(R.id.version)).getText().toString());
        // Register for Examination is tapped before any wait, while the contact rows are waited
        // for on the next line before they are tapped.
        assertEquals(AdmissionActivity.class.getName(), tap(v, "Register for Examination").getComponent().getClassName());
        Wait.until(() -> Wait.texts(v).contains("Call Us"));
        String[][] links = {{"Call Us", "tel:+912025538100"}, {"WhatsApp", "https://wa.me/919822055410?text=Hello"},
                {"Email", "mailto:office@lakeview-arts.example"}, {"Head Office", "geo:0,0?q=14"},
                {"Instagram", "https://instagram.example/lakeviewarts"}, {"Website", "https://brightvale-arts.example"},
                {"Rate the App", "market://details?id=com.rallera.schoolofart"}};
        // startsWith lets the app add more after each expected prefix, such as text after
        // geo:0,0?q=14. The row title is the failure message.
        for (String[] l : links) assertTrue(l[0], tap(v, l[0]).getDataString().startsWith(l[1]));
        // The Share row starts a chooser, and the send intent it wraps sits in EXTRA_INTENT.
        Intent share = tap(v, "Share this App").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.rallera.schoolofart"));
    }

    @Test public void connectRowsShowOnlyWhatTheConfigGives() throws Exception {
        // A blank phone and a facebook value of only a space and # must both hide their rows,
        // while YouTube, left unchanged, must still show.
        Backend.data().getJSONObject("config").getJSONObject("contact").put("phone", "").put("facebook", " # ");
        View v = tab();
        // WhatsApp appearing marks the contact rows as loaded, so the list taken next is complete.
        Wait.until(() -> Wait.texts(v).contains("WhatsApp"));
        List<String> shown = Wait.texts(v);
        assertTrue(shown.contains("YouTube") && !shown.contains("Facebook") && !shown.contains("Call Us"));
    }

    @Test public void rateOpensTheStorePageWhenNoAppTakesTheMarketLink() throws Exception {
        View v = tab();
        String page = "https://play.google.com/store/apps/details?id=com.rallera.schoolofart";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // The chained assignment sets both packageName and name to "browser".
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Only the https store page resolves to an activity; nothing is registered for the market:
        // link.
        shadowOf(v.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the market: link fails and the row must start the web page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(page, tap(v, "Rate the App").getDataString());
    }

    @Test public void theNewsletterSubscribesAndToastsTheReply() throws Exception {
        View v = tab();
        // The first address lacks a dot in its domain and is refused. The second has outer spaces
        // that the app must trim before posting.
        String[][] tries = {{"asha@mail", "Please enter a valid email address."},
                {" asha@mail.example ", "asha@mail.example will now receive our circulars and results."}};
        for (String[] t : tries) {
            tap(v, "Newsletter");
            // Each tap opens a new dialog, so the latest one is the one just shown.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getChildAt(1)).setText(t[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.until(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Only the valid address reaches the backend, once, and trimmed.
        assertEquals(1, Backend.posts("subscribe").size());
        assertEquals("asha@mail.example", Backend.posts("subscribe").get(0).getString("email"));
    }
}
