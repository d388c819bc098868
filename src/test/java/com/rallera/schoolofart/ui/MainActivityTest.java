/*
 * Checks the main shell's bottom navigation. The tests cover which tab fragment is shown, how Back
 * goes from a tab to Home and then closes, and that a recreated activity keeps its tab. They also
 * check that tabs keep their views and scroll, and how Home's zone buttons hand a zone to the
 * Results tab. Tabs are found by fragment tag and tapped by their index in the bar, in the order
 * of TAGS.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tags follow the bar's order, so TAGS[i] is the tab that tap(main, i) selects.
     */
    private static final String[] TAGS = {"home", "courses", "results", "affiliation", "more"};

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Starts MainActivity as the splash does and waits for the home feed. */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        View home = tab(main, "home").getView();
        Wait.loaded(home);
        return main;
    }

    private static Fragment tab(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the bottom tab at index i. */
    private static void tap(MainActivity main, int i) {
        ((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(i).performClick();
    }

    /** Back from the shown tab shows Home; Back again finishes. */
    private static void backGoesHomeThenCloses(MainActivity main, String shown) {
        // The first Back from another tab returns to Home without finishing.
        main.onBackPressed();
        assertTrue(tab(main, "home").isVisible());
        assertFalse(tab(main, shown).isVisible());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test public void eachTabShowsItsFragmentAndBackGoesHomeThenCloses() {
        MainActivity main = start();
        // Taps from the last tab back to Home. After each tap only the tapped tab's fragment is
        // shown; a tab not created yet gives null and counts as not shown.
        for (int i = TAGS.length - 1; i >= 0; i--) {
            tap(main, i);
            // Lets the fades run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int j = 0; j < TAGS.length; j++) {
                Fragment f = tab(main, TAGS[j]);
                // The tag is the failure message, so a failure names the tab.
                assertEquals(TAGS[j], i == j, f != null && f.getView().isShown());
            }
        }
        // Index 3 is the affiliation tab.
        tap(main, 3);
        backGoesHomeThenCloses(main, "affiliation");
    }

    @Test public void aRecreatedShellKeepsMoreAndBackStillGoesHomeThenCloses() {
        // start() is not used, so the tab switch does not wait for the home feed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        tap(c.get(), 4);
        // recreate rebuilds the activity from its saved state, as after a configuration change.
        MainActivity main = c.recreate().get();
        assertTrue(tab(main, "more").isVisible());
        // The restored bar also marks More as selected.
        assertTrue(((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(4).isSelected());
        backGoesHomeThenCloses(main, "more");
    }

    @Test public void aTabKeepsItsStateAndReTappingHomeScrollsItToTheTop() {
        MainActivity main = start();
        View home = tab(main, "home").getView();
        NestedScrollView scroll = home.findViewById(R.id.scroll);
        scroll.scrollTo(0, 900);
        tap(main, 1);
        tap(main, 0);
        // It is the same View instance: Home was hidden rather than rebuilt, so its scroll
        // position of 900 survives.
        assertSame(home, tab(main, "home").getView());
        assertEquals(900, scroll.getScrollY());
        // Tapping Home while it is already shown scrolls it back to the top.
        tap(main, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A frame's drawing runs the smooth scroll (Robolectric draws no frames itself).
        home.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals(0, scroll.getScrollY());
    }

    @Test public void homeZoneButtonsOpenResultsWithThatZoneOnceADistrictIsChosen() {
        MainActivity main = start();
        View home = tab(main, "home").getView();
        home.findViewById(R.id.btnInstructorZone).performClick();
        // The zone button switches to the Results tab.
        assertTrue(tab(main, "results").isVisible());
        View results = tab(main, "results").getView();
        Wait.loaded(results);
        // The zone form stays hidden until a state and district are picked.
        assertFalse(results.findViewById(R.id.formBox).isShown());
        Wait.pick(results, R.id.stateDd, "Maharashtra");
        Wait.pick(results, R.id.distDd, "Pune");
        TextView title = results.findViewById(R.id.formTitle);
        assertTrue(title.isShown());
        assertEquals("Instructor Zone", title.getText().toString());
        // The zone is used once: another district asks for a zone again.
        Wait.pick(results, R.id.distDd, "Nagpur");
        assertFalse(title.isShown());
        assertTrue(results.findViewById(R.id.zones).isShown());
        // With a district chosen, the zone applies at once.
        main.onBackPressed();
        home.findViewById(R.id.btnStudentZone).performClick();
        assertEquals("Student Zone", title.getText().toString());
        assertTrue(title.isShown());
    }
}
