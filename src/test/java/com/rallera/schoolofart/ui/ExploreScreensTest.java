/*
 * Each screen is opened by its label through MoreFragmentTest.open, and later screens are built
 * from the intent the earlier one started. Tests shape each case by removing, emptying or
 * replacing lists in Backend.data(), and the reset before each test restores the data. Lists are
 * checked through the texts Wait.texts collects from their rows, so an expectation lists each
 * row's texts in order.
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
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.fragments.MoreFragmentTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The gallery with its photo viewer, the centres, FAQ and About screens. */
@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    @Test public void galleryChipsFilterAcrossARefreshAndATileOpensTheViewerThatFollowsThePager() throws Exception {
        GalleryActivity g = MoreFragmentTest.open("Photo Gallery");
        ViewGroup grid = g.findViewById(R.id.list), chips = g.findViewById(R.id.chips);
        // Four photos load, one tile each under the All filter.
        Wait.until(() -> grid.getChildCount() == 4);
        assertEquals(List.of("All", "Examinations", "Exhibitions", "Workshops"), Wait.texts(chips));
        // The fourth chip, Workshops, leaves one tile.
        chips.getChildAt(3).performClick();
        assertEquals(1, grid.getChildCount());
        // Drops the fourth photo from the backend data, so the refresh below returns three.
        Backend.data().getJSONArray("gallery").remove(3);
        // A vertical drag from 5% to 95% of the refresh view's height pulls it down to refresh.
        NoticesActivityTest.drag(g.findViewById(R.id.refresh), .5f, .05f, .5f, .95f);
        Wait.until(() -> grid.getChildCount() == 3);
        // After the refresh the first chip, All, is checked.
        assertTrue(((Checkable) chips.getChildAt(0)).isChecked());
        chips.getChildAt(1).performClick();
        // Each tile shows its category and caption, and the Examinations filter keeps two tiles.
        assertEquals(List.of("Examinations", "Practical exam, Pune", "Examinations", "Theory paper, Nagpur"), Wait.texts(grid));
        grid.getChildAt(1).performClick();

        PhotoViewerActivity p = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        ViewGroup pager = p.findViewById(R.id.pager), bar = p.findViewById(R.id.bottomBar);
        // The bar shows the category in capitals, the caption and the position. Here the position
        // is 2 / 2, so only the filtered photos are paged.
        assertEquals(List.of("EXAMINATIONS", "Theory paper, Nagpur", "2 / 2"), Wait.texts(bar));
        Wait.until(() -> ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // A left-to-right drag across the pager moves back to the first photo, and the bar
        // follows.
        NoticesActivityTest.drag(pager, .1f, .5f, .9f, .5f);
        // This photo has a description, shown under its caption.
        assertEquals(List.of("EXAMINATIONS", "Practical exam, Pune\nPraveshika candidates at work", "1 / 2"), Wait.texts(bar));
        p.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // (?s) lets the dot match line breaks. The text is the caption, a dash, then text ending
        // in the photo's file path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Practical exam, Pune — .*/files/photo1.png"));
        p.findViewById(R.id.btnClose).performClick();
        assertTrue(p.isFinishing());
    }

    @Test public void aViewerPageBoundAgainKeepsItsNewPhotoWhenTheEarlierLoadLandsLate() throws Exception {
        // The latch holds back the first photo's response until countDown below.
        CountDownLatch hold = new CountDownLatch(1);
        String late = Wait.serve(Files.readAllBytes(Paths.get("stubs/backend/files/person.png")), hold) + "person.png";
        Backend.data().put("gallery", new JSONArray().put(new JSONObject().put("image", late))
                .put(new JSONObject().put("image", "files/photo1.png")));
        GalleryActivity g = MoreFragmentTest.open("Photo Gallery");
        ViewGroup grid = g.findViewById(R.id.list);
        Wait.until(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        PhotoViewerActivity p = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        ViewPager2 pager = p.findViewById(R.id.pager);
        ImageView first = (ImageView) pager.getChildAt(0), second = (ImageView) pager.getChildAt(1);
        Wait.until(() -> second.getDrawable() != null);
        // As a recycled page is: the first page's view now shows the second photo.
        pager.getAdapter().bindViewHolder(new RecyclerView.ViewHolder(first) {}, 1);
        // Releases the earlier load, which now lands after the rebind.
        hold.countDown();
        long end = System.currentTimeMillis() + 1000;
        // Keeps Wait.until looping for about a second of wall time, so the released load has time
        // to be delivered.
        Wait.until(() -> System.currentTimeMillis() > end);
        // The view must still show the second photo's bitmap, 64 pixels wide here, and not the
        // late image.
        assertEquals(64, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
    }

    @Test public void centresFilterAsTypedAndOfferACallOnlyWithAPhone() throws Exception {
        CentresActivity c = MoreFragmentTest.open("Examination Centres");
        ViewGroup list = c.findViewById(R.id.list);
        TextView search = c.findViewById(R.id.search), empty = c.findViewById(R.id.empty);
        Wait.until(() -> list.getChildCount() == 4);
        // A lower-case query matches, and the single card shows its code, name, contact and place.
        search.setText("goa");
        assertEquals(List.of("LFA-GA-003", "Chitrakala Kendra", "Shri Rohan Naik", "Mapusa, Goa"), Wait.texts(list));
        // A leading space and capitals still match. The first remaining card's call button is
        // tapped.
        search.setText(" PUNE");
        list.getChildAt(0).findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(c).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+919822041567", call.getDataString());
        search.setText("zzz");
        // A search with no match shows a message different from the one for an empty list.
        assertEquals(List.of("No centre matches your search."), Wait.texts(empty));
    }

    @Test public void emptyListsSayWhetherNothingIsListedOrNothingMatches() throws Exception {
        // Empties both lists with one chained put.
        Backend.data().put("gallery", new JSONArray()).put("centres", new JSONArray());
        GalleryActivity g = MoreFragmentTest.open("Photo Gallery");
        Wait.until(() -> g.findViewById(R.id.empty).isShown());
        assertEquals(List.of("No photographs yet."), Wait.texts(g.findViewById(R.id.empty)));
        CentresActivity c = MoreFragmentTest.open("Examination Centres");
        Wait.until(() -> c.findViewById(R.id.empty).isShown());
        assertEquals(List.of("Centres will be listed here soon."), Wait.texts(c.findViewById(R.id.empty)));
    }

    @Test public void aFaqTapOpensOrClosesItsAnswer() throws Exception {
        FaqActivity f = MoreFragmentTest.open("FAQ");
        ViewGroup list = f.findViewById(R.id.list);
        Wait.until(() -> list.getChildCount() == 3);
        // The first answer starts open and the second closed.
        assertTrue(list.getChildAt(0).findViewById(R.id.a).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.a).isShown());
        // Tapping the second item opens it, and tapping the first closes it. If opening one item
        // closed the others, the tap on the first would have reopened it, so each item toggles on
        // its own.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        assertFalse(list.getChildAt(0).findViewById(R.id.a).isShown());
        // An open item shows its question, an arrow and its answer.
        assertEquals(List.of("When are results declared?", "▾", "About eight weeks after the practical examinations."),
                Wait.texts(list.getChildAt(1)));
    }

    @Test public void aboutShowsTheBoardsStoryStatsAndFaculty() throws Exception {
        AboutActivity a = MoreFragmentTest.open("About the Board");
        View box = a.findViewById(R.id.stateBox);
        // The state box hides once the page has loaded.
        Wait.until(() -> !box.isShown());
        // Collects every text under the window's content view.
        List<String> shown = Wait.texts(a.findViewById(android.R.id.content));
        for (String s : new String[]{"1,84,500+", "420+", "Going national", "Graded path", "Honesty", "Smt. Leela Fernandes"})
            assertTrue(s, shown.contains(s));
    }

    @Test public void aboutRetriesAfterAFailureAndHidesAnEmptyFaculty() throws Exception {
        Wait.backendDown();
        AboutActivity a = MoreFragmentTest.open("About the Board");
        View box = a.findViewById(R.id.stateBox);
        // The first load fails and a retry button appears.
        Wait.until(() -> a.findViewById(R.id.stateRetry).isShown());
        Backend.start();
        // An empty faculty list is set before the retry, so the retried reply carries no faculty.
        Backend.data().put("faculty", new JSONArray());
        a.findViewById(R.id.stateRetry).performClick();
        // Waits for both the hidden state box and the hero picture, so the whole reply has been
        // applied.
        Wait.until(() -> !box.isShown() && ((ImageView) a.findViewById(R.id.heroImg)).getDrawable() != null);
        assertFalse(a.findViewById(R.id.facultyBox).isShown());
    }
}
