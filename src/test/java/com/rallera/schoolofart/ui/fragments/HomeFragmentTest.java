/*
 * Robolectric tests for MainActivity's Home tab: the feed it shows, sections hidden when their
 * data is empty, and where tiles, buttons, slides and rows lead. They also cover loading: pull to
 * refresh, an error with retry, an "ok": false reply, and a cached feed followed by the fresh one.
 * Each test launches a new MainActivity and takes the view of the fragment tagged "home". data and
 * home are edited before a launch to shape the first reply, or after it to shape a later one.
 * opened checks for a visible tab or a started class, and detail checks the started screen's text.
 */
package com.rallera.schoolofart.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.AboutActivity;
import com.rallera.schoolofart.ui.AdmissionActivity;
import com.rallera.schoolofart.ui.CentresActivity;
import com.rallera.schoolofart.ui.ContactActivity;
import com.rallera.schoolofart.ui.CourseDetailActivity;
import com.rallera.schoolofart.ui.GalleryActivity;
import com.rallera.schoolofart.ui.MainActivity;
import com.rallera.schoolofart.ui.NoticeDetailActivity;
import com.rallera.schoolofart.ui.NoticesActivity;
import com.rallera.schoolofart.ui.PhotoViewerActivity;
import com.rallera.schoolofart.util.UI;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The same objects Backend.data() returns; putting or removing keys here changes what the
     * backend serves from then on.
     */
    private JSONObject data, home;

    @Before public void backend() throws Exception {
        Backend.start();
        Backend.reset();
        data = Backend.data();
        home = data.getJSONObject("home");
    }

    /** Starts MainActivity as the splash does and returns its Home tab's view. */
    private static View launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        return main.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private static String shown(View v) {
        return String.join("\n", Wait.texts(v));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View child(View v, int id, int i) {
        return ((ViewGroup) v.findViewById(id)).getChildAt(i);
    }

    @Test public void homeShowsTheFeed() throws Exception {
        View v = launch();
        Wait.loaded(v);
        // Past the stats' count-up and the hero's first turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5600));
        String all = shown(v);
        // UI.indian produces the expected stat text in the app's own number format, and the footer
        // must carry the current year.
        String[] expected = {home.getJSONArray("slides").getJSONObject(2).getString("title"),
                home.getString("ticker"), "32+", UI.indian(184500) + "+", "420+",
                data.getJSONArray("notices").getJSONObject(0).getString("title"), "Warli Art",
                data.getJSONArray("courses").getJSONObject(3).getString("title"),
                data.getJSONArray("gallery").getJSONObject(1).getString("title"),
                data.getJSONArray("faculty").getJSONObject(1).getString("name"),
                home.getJSONArray("testimonials").getJSONObject(1).getString("quote"), "Get Certified",
                "Facebook", "Instagram", "YouTube", "WhatsApp", "© " + Calendar.getInstance().get(Calendar.YEAR)};
        for (String s : expected) assertTrue(s, all.contains(s));
        assertTrue(v.findViewById(R.id.bellDot).isShown());
        assertFalse(v.findViewById(R.id.noNotices).isShown());
        // After the idle the hero has turned once, from item 0 to item 1.
        assertEquals(1, ((ViewPager2) v.findViewById(R.id.hero)).getCurrentItem());
        View dot0 = child(v, R.id.heroDots, 0), dot1 = child(v, R.id.heroDots, 1);
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.heroDots)).getChildCount());
        // The dot of the current slide, index 1, is three times as wide as the others; there is
        // one dot per slide, three here, and one per testimonial, two.
        assertEquals(3 * dot0.getLayoutParams().width, dot1.getLayoutParams().width);
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.testiDots)).getChildCount());
    }

    @Test public void emptyPartsAreHiddenAndOnlySetLinksGetPills() throws Exception {
        data.put("notices", new JSONArray());
        home.put("testimonials", new JSONArray());
        // Only the first slide is kept; with a single slide no dots are drawn.
        home.put("slides", new JSONArray().put(home.getJSONArray("slides").get(0)));
        // One link becomes "#", one empty and one absent; all three count as unset, so only the
        // remaining link gets a pill.
        data.getJSONObject("config").getJSONObject("contact").put("facebook", "#").put("youtube", "").remove("whatsapp");
        View v = launch();
        Wait.loaded(v);
        assertTrue(v.findViewById(R.id.noNotices).isShown());
        assertFalse(v.findViewById(R.id.bellDot).isShown());
        assertFalse(v.findViewById(R.id.testiBox).isShown());
        assertEquals(0, ((ViewGroup) v.findViewById(R.id.heroDots)).getChildCount());
        assertEquals(List.of("Instagram"), Wait.texts(v.findViewById(R.id.socialRow)));
    }

    /** Asserts that the last tap opened the screen (a class) or the tab (a tag), then goes back Home. */
    private static void opened(View v, Object to) {
        MainActivity main = (MainActivity) v.getContext();
        // A tag names a tab: it must be visible, and going back returns to Home so the next tap
        // starts there. A class names a screen: its intent is taken from the queue, so the next
        // check sees the next one.
        if (to instanceof String) {
            assertTrue((String) to, main.getSupportFragmentManager().findFragmentByTag((String) to).isVisible());
            main.onBackPressed();
        } else {
            assertEquals(((Class<?>) to).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void theQuickGridAndSectionButtonsOpenTheirScreensOrTabs() {
        View v = launch();
        Wait.loaded(v);
        // In the order of the quick grid's children.
        Object[] tiles = {"results", "affiliation", AdmissionActivity.class, "courses", NoticesActivity.class,
                GalleryActivity.class, CentresActivity.class, ContactActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            child(v, R.id.quickGrid, i).performClick();
            opened(v, tiles[i]);
        }
        int[] buttons = {R.id.btnBell, R.id.btnAllNotices, R.id.btnAllCourses, R.id.btnAllGallery, R.id.btnAbout,
                R.id.btnRegister, R.id.btnOpenCentre};
        Object[] to = {NoticesActivity.class, NoticesActivity.class, "courses", GalleryActivity.class,
                AboutActivity.class, AdmissionActivity.class, "affiliation"};
        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).performClick();
            opened(v, to[i]);
        }
    }

    @Test public void aSlideButtonFollowsItsLink() throws Exception {
        String[] links = {"Results", "courses", "affiliation", "gallery", "contact", "about-us",
                "https://example.org/news", "", "results-and-courses"};
        // Traced pairs: "Results" opens the results tab despite its case, "contact" opens
        // AdmissionActivity, "about-us" AboutActivity, an empty link the courses tab, and
        // "results-and-courses" the results tab. The web link has null, so opened is skipped; the
        // two later slides only switch tabs, so its VIEW intent is still first in the queue when
        // read after the loop.
        Object[] to = {"results", "courses", "affiliation", GalleryActivity.class, AdmissionActivity.class,
                AboutActivity.class, null, "courses", "results"};
        JSONArray slides = new JSONArray();
        for (String l : links) slides.put(new JSONObject().put("title", l).put("btn_link", l));
        home.put("slides", slides);
        View v = launch();
        Wait.loaded(v);
        for (int i = 0; i < links.length; i++) {
            child(v, R.id.hero, i).performClick();
            if (to[i] != null) opened(v, to[i]);
        }
        Intent web = shadowOf((Activity) v.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(links[6]), web.getData());
    }

    /** Asserts that the last tap started cls, and that the screen it starts shows text. */
    private static void detail(View v, Class<? extends Activity> cls, String text) {
        // Builds the started screen from the intent and searches its whole window for the tapped
        // item's title.
        Intent i = shadowOf((Activity) v.getContext()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertTrue(text, shown(Robolectric.buildActivity(cls, i).setup().get().getWindow().getDecorView()).contains(text));
    }

    @Test public void tappingANoticeCourseOrPhotoOpensItsDetail() {
        View v = launch();
        Wait.loaded(v);
        // Each title is read from the tapped row itself, so the check follows whatever the feed
        // holds.
        View notice = child(v, R.id.noticeList, 1), course = child(v, R.id.courseRow, 2), photo = child(v, R.id.galleryRow, 1);
        notice.performClick();
        detail(v, NoticeDetailActivity.class, text(notice, R.id.title));
        course.performClick();
        detail(v, CourseDetailActivity.class, text(course, R.id.title));
        photo.performClick();
        detail(v, PhotoViewerActivity.class, text(photo, R.id.title));
    }

    // ---- loading, as every screen does it through Api

    /** Drags a finger down the view from near its top, as a pull to refresh does. */
    private static void pull(View v) {
        // At x 100, y goes from 20 to 420, a 400-pixel downward drag with every event at time 0:
        // down, one move, up.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 420}, {MotionEvent.ACTION_UP, 420}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 100, m[1], 0));
    }

    /**
     * Refreshing counts as running while a ProgressBar child of the refresh container is shown.
     */
    private static boolean spinning(View v) {
        ViewGroup r = v.findViewById(R.id.refresh);
        for (int i = 0; i < r.getChildCount(); i++)
            if (r.getChildAt(i) instanceof ProgressBar && r.getChildAt(i).isShown()) return true;
        return false;
    }

    @Test public void pullingDownLoadsTheFeedAgain() throws Exception {
        View v = launch();
        Wait.loaded(v);
        home.put("ticker", "Fresh news");
        pull(v.findViewById(R.id.refresh));
        // The indicator shows straight after the pull; the wait below also requires it to stop, so
        // the reload must finish.
        assertTrue(spinning(v));
        Wait.until(() -> text(v, R.id.ticker).startsWith("Fresh news") && !spinning(v));
    }

    @Test public void withTheBackendDownHomeShowsTheErrorAndRetryLoadsOnceItIsBack() {
        // The backend is unreachable from the first request; Backend.start brings it back before
        // Retry.
        Wait.backendDown();
        View v = launch();
        Wait.until(() -> v.findViewById(R.id.stateError).isShown());
        assertEquals("Could not reach the server. Please try again.", text(v, R.id.stateMessage));
        Backend.start();
        v.findViewById(R.id.stateRetry).performClick();
        Wait.loaded(v);
        assertTrue(shown(v).contains(home.optString("ticker")));
    }

    @Test public void aReplyWithOkFalseShowsItsErrorText() throws Exception {
        // Without its data the backend answers "ok": false with an "error".
        Object feed = data.remove("home");
        View v = launch();
        Wait.until(() -> v.findViewById(R.id.stateError).isShown());
        // The message carries the backend's own error text.
        assertTrue(text(v, R.id.stateMessage).contains("No value for home"));
        data.put("home", feed);
        v.findViewById(R.id.stateRetry).performClick();
        Wait.loaded(v);
        // Once the feed is shown, a failed refresh keeps it and tells in a toast.
        data.remove("home");
        pull(v.findViewById(R.id.refresh));
        // Waits for both the toast and the spinner to stop before reading the toast.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null && !spinning(v));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No value for home"));
        assertTrue(shown(v).contains(home.optString("ticker")));
    }

    @Test public void aFeedLoadedOnceShowsFromTheCacheOnTheNextStartThenTheFreshCopy() throws Exception {
        // The first start stores the feed that the next start shows from the cache.
        Wait.loaded(launch());
        String old = home.getString("ticker");
        home.put("ticker", "Fresh news");
        View v;
        // Holding the backend's lock keeps the fresh reply back while the next start shows the cache.
        synchronized (Backend.class) {
            v = launch();
            // A GONE state box means no loading or error panel covers the cached feed.
            assertEquals(View.GONE, v.findViewById(R.id.stateBox).getVisibility());
            assertTrue(text(v, R.id.ticker).startsWith(old));
        }
        // Once the lock is released the fresh reply replaces the cached ticker.
        Wait.until(() -> text(v, R.id.ticker).startsWith("Fresh news"));
    }
}
