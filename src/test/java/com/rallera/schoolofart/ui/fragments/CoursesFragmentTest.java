/*
 * Robolectric tests for the Courses tab: its count label, category chips, course grid, level
 * ladder and a search box that filters together with the chips. open treats a non-empty count
 * label as the sign that the list is bound. Filtering takes effect at once: each chip click or
 * setText is followed directly by an assertion, with no wait.
 */
package com.rallera.schoolofart.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.CourseDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CoursesFragmentTest {

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Opens the Courses tab from the bottom bar and waits for the list. */
    private View open() {
        View v = Wait.tab(R.id.nav_courses, "courses");
        Wait.until(() -> count(v).length() > 0);
        return v;
    }

    private static String count(View v) {
        return ((TextView) v.findViewById(R.id.count)).getText().toString();
    }

    @Test public void tabShowsCoursesChipsAndLevelsAndATapOpensTheCourse() throws Exception {
        View v = open();
        // Count wording is plural for 4 and 0 and singular for 1.
        assertEquals("4 disciplines", count(v));
        assertEquals("[All, Drawing, Painting, Folk Art]", Wait.texts(v.findViewById(R.id.chips)).toString());
        ViewGroup grid = v.findViewById(R.id.grid);
        assertEquals(4, grid.getChildCount());
        assertEquals("[DRAWING, ₹650, Drawing Grade Examinations, Pencil and charcoal drawing in graded levels., "
                + "1 year per level  ·  Graded levels]", Wait.texts(grid.getChildAt(0)).toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ladderBox).getVisibility());
        assertEquals("[1, Prarambhik, Beginner, Lines, shapes and colour basics.]",
                Wait.texts(((ViewGroup) v.findViewById(R.id.ladder)).getChildAt(0)).toString());
        assertEquals(4, ((ViewGroup) v.findViewById(R.id.ladder)).getChildCount());

        grid.getChildAt(2).performClick();
        Intent i = shadowOf((Activity) v.getContext()).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), i.getComponent().getClassName());
        // The third card's intent carries the whole course as a JSON string under "json".
        assertEquals("Watercolour Painting", new JSONObject(i.getStringExtra("json")).getString("title"));
    }

    @Test public void chipsAndSearchFilterTogetherAndTheLadderHidesWithoutLevels() throws Exception {
        // Emptied before the tab opens, so the ladder box is GONE.
        Backend.data().put("levels", new JSONArray());
        View v = open();
        assertEquals(View.GONE, v.findViewById(R.id.ladderBox).getVisibility());
        ViewGroup chips = v.findViewById(R.id.chips), grid = v.findViewById(R.id.grid);
        EditText search = v.findViewById(R.id.search);
        View empty = v.findViewById(R.id.empty);

        chips.getChildAt(1).performClick();
        assertEquals("2 disciplines", count(v));
        // Padded and upper-case, the query still matches one of the two Drawing courses by title,
        // so case and surrounding spaces are ignored.
        search.setText("  SHADING ");
        assertEquals("1 discipline", count(v));
        assertTrue(Wait.texts(grid).contains("Sketching & Shading"));
        // Chip and search combine: the Painting chip with the same query leaves nothing, and the
        // empty view shows.
        chips.getChildAt(2).performClick();
        assertEquals("0 disciplines", count(v));
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Back to All, so the later counts come from the search alone.
        chips.getChildAt(0).performClick();
        search.setText("drawing"); // the second course by its category only
        assertEquals("2 disciplines", count(v));
        assertEquals(View.GONE, empty.getVisibility());
        search.setText("Colour Mixing"); // a short description only
        assertEquals("1 discipline", count(v));
        assertTrue(Wait.texts(grid).contains("Watercolour Painting"));
    }
}
