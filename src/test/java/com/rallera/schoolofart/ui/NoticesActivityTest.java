/*
 * Robolectric tests for the notice board and the notice detail screen it opens, run against the
 * in-process Backend whose JSON data the tests edit before or while the screens load.
 * Backend.start and Backend.reset run before every test, ahead of any edit. board reaches the
 * board through the More tab and waits for rows. drag feeds slow touch gestures for
 * pull-to-refresh and for loading on scroll. detail taps a row and builds the detail activity from
 * the intent that tap recorded, and assertions read visible texts and started intents.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.fragments.MoreFragmentTest;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NoticesActivityTest {

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Drags a finger slowly (no fling) on v, between points given as fractions of its size. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Every event shares the down time t and comes 100 ms after the one before, so the twelve
        // events span 1100 ms and the gesture reads as a slow drag, not a fling.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            // f is the fraction of the path covered: i = 5 gives 0.5, i = 10 gives 1.0, and i = 11
            // is clamped to 10 so the UP event lands on the end point.
            float f = Math.min(i, 10) / 10f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Fractions are scaled by the view's current size, so on a 400-pixel-tall view y from
            // .05 to .95 runs from 20 to 380 pixels.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action,
                    (x0 + (x1 - x0) * f) * v.getWidth(), (y0 + (y1 - y0) * f) * v.getHeight(), 0));
        }
    }

    /** Opens the board from the More tab and waits for its first page. */
    static NoticesActivity board() throws Exception {
        NoticesActivity a = MoreFragmentTest.open("Notice Board");
        ViewGroup rv = a.findViewById(R.id.list);
        // Returns once any row is attached, not once the page is complete.
        Wait.until(() -> rv.getChildCount() > 0);
        return a;
    }

    @Test public void theBoardRefreshesPagesOnScrollAndFiltersByType() throws Exception {
        NoticesActivity a = board();
        ViewGroup rv = a.findViewById(R.id.list);
        View refresh = a.findViewById(R.id.refresh), empty = a.findViewById(R.id.empty);
        ViewGroup chips = a.findViewById(R.id.chips);
        assertEquals(20, rv.getChildCount());

        // Edited after the first page is shown, so the new title can appear only through a reload.
        Backend.data().getJSONArray("notices").getJSONObject(0).put("title", "Timetable revised");
        drag(refresh, .5f, .05f, .5f, .95f);
        Wait.until(() -> Wait.texts(rv).contains("Timetable revised"));

        // An upward drag scrolls toward the end; it is repeated on each poll until 24 rows are
        // present, four more than the first page's 20.
        Wait.until(() -> { drag(refresh, .5f, .95f, .5f, .05f); return rv.getChildCount() == 24; });

        chips.getChildAt(2).performClick();
        Wait.until(() -> rv.getChildCount() == 6);
        assertEquals(6, Collections.frequency(Wait.texts(rv), "EXAM"));
        // The server list is emptied before the next chip is picked, so that filter's reply is
        // empty and the empty view must show.
        Backend.data().put("notices", new JSONArray());
        chips.getChildAt(4).performClick();
        Wait.until(empty::isShown);
        assertEquals(List.of("No notices in this category yet."), Wait.texts(empty));
    }

    /** Taps row i of the board; returns the notice screen it opens. */
    static NoticeDetailActivity detail(NoticesActivity a, int i) {
        ((ViewGroup) a.findViewById(R.id.list)).getChildAt(i).performClick();
        // The tap only records the intent; building the activity from it hands over the same
        // extras.
        return Robolectric.buildActivity(NoticeDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test public void aTappedNoticeShowsInFullWithItsAttachmentAndShare() throws Exception {
        NoticeDetailActivity d = detail(board(), 0);
        assertEquals(List.of("Notice", "EXAM", "URGENT", "28 Sep 2025", "Practical examination timetable",
                "Centre heads are requested to inform all candidates.\nThe circular is attached.", "Open attachment", "Share"),
                Wait.texts(d.findViewById(android.R.id.content)));
        d.findViewById(R.id.btnAttachment).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("url").endsWith("/files/document.pdf") && i.getBooleanExtra("pdf", false));
        d.findViewById(R.id.btnShare).performClick();
        // Share goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Practical examination timetable\n\nCentre heads"));
    }

    @Test public void theServerCopyWinsAndTheAttachmentOpensByItsKind() throws Exception {
        Backend.data().getJSONArray("notices").getJSONObject(2).put("attachment", "files/form.html");
        NoticesActivity a = board();
        // Changed after the board loaded, so the row still holds the old title and the detail
        // screen can show the new one only by fetching the server's copy.
        Backend.data().getJSONArray("notices").getJSONObject(1).put("title", "Office closed on Diwali");
        NoticeDetailActivity d = detail(a, 1);
        Wait.until(() -> Wait.texts(d.findViewById(R.id.title)).contains("Office closed on Diwali"));
        assertTrue(Wait.texts(d.findViewById(R.id.body)).contains("See the attached poster."));
        d.findViewById(R.id.btnAttachment).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        // The default is true, so false here means the pdf extra was set to false.
        assertFalse(i.getBooleanExtra("pdf", true));
        assertEquals("Notice-2.jpg", i.getStringExtra("name"));

        NoticeDetailActivity link = detail(a, 2);
        link.findViewById(R.id.btnAttachment).performClick();
        // The HTML attachment set at the start leads to an intent carrying the file's URL as its
        // data.
        assertTrue(shadowOf(link).getNextStartedActivity().getDataString().endsWith("/files/form.html"));
        assertFalse(detail(a, 3).findViewById(R.id.btnAttachment).isShown());
    }
}
