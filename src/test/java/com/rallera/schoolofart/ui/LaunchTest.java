/*
 * Starts the app the way a device does, from the splash screen to MainActivity, and checks the
 * shell with and without the stub backend. Without a backend, the loading screens tried here end
 * on an error with a retry button, and each bottom-nav item shows its own fragment, found by tag.
 * With a backend, the home tab shows titles taken from the backend's own data.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallera.schoolofart.App;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;
import com.rallera.schoolofart.ui.fragments.AffiliationFragment;
import com.rallera.schoolofart.ui.fragments.CoursesFragment;
import com.rallera.schoolofart.ui.fragments.HomeFragment;
import com.rallera.schoolofart.ui.fragments.MoreFragment;
import com.rallera.schoolofart.ui.fragments.ResultsFragment;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches the app as a device does: Splash, then after 2.1 s MainActivity. */
    private static MainActivity launch() {
        // Robolectric must have created the app's App class as the application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper 2100 ms runs the splash screen's delayed step without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test public void withoutBackendTheTabsOpenAndLoadingScreensOfferRetry() {
        Wait.backendDown();
        MainActivity main = launch();
        View home = tab(main, "home").getView();
        // Home's load fails and ends on its error state.
        Wait.until(() -> home.findViewById(R.id.stateError).isShown());
        assertTrue(home.findViewById(R.id.stateRetry).isShown());

        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // The three arrays are parallel: item i must show a fragment tagged tags[i] of class
        // kinds[i].
        int[] items = {R.id.nav_courses, R.id.nav_results, R.id.nav_affiliation, R.id.nav_more};
        String[] tags = {"courses", "results", "affiliation", "more"};
        Class<?>[] kinds = {CoursesFragment.class, ResultsFragment.class, AffiliationFragment.class, MoreFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            Fragment f = tab(main, tags[i]);
            assertTrue(kinds[i].isInstance(f));
            assertTrue(f.isVisible());
        }
        // Switching tabs keeps the home fragment rather than replacing it.
        assertTrue(tab(main, "home") instanceof HomeFragment);
        View courses = tab(main, "courses").getView();
        // Courses is now hidden behind More, so isShown would be false; getVisibility reads only
        // the error view's own flag.
        Wait.until(() -> courses.findViewById(R.id.stateError).getVisibility() == View.VISIBLE);
        assertTrue(courses.findViewById(R.id.stateRetry).getVisibility() == View.VISIBLE);
    }

    @Test public void homeShowsTheFeedFromTheBackend() throws Exception {
        // The backend is started here rather than in a shared setup, because the first test needs
        // it down.
        Backend.start();
        Backend.reset();
        // The expected titles come from the same data the stub serves.
        JSONObject data = Backend.data();
        MainActivity main = launch();
        View v = tab(main, "home").getView();
        Wait.loaded(v);
        List<String> shown = Wait.texts(v);
        assertTrue(shown.contains(data.getJSONObject("home").getJSONArray("slides").getJSONObject(0).getString("title")));
        assertTrue(shown.contains(data.getJSONArray("notices").getJSONObject(0).getString("title")));
        assertTrue(shown.contains(data.getJSONArray("courses").getJSONObject(0).getString("title")));
    }

    private static Fragment tab(MainActivity main, String tag) {
        // Each tab's fragment is registered under its tag.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
