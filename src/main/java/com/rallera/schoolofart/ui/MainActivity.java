/*
 * Hosts five tab fragments in one container and switches among them with the bottom navigation
 * bar. showTab hides every other known tab fragment, adds the target under its tag on first use or
 * shows it again, and records it in `current`, which is saved so a recreated activity reopens the
 * same tab. goResults stores a zone in `pendingZone`, and showTab hands it to the Results fragment
 * once that tab is showing, then clears it. Back from any other tab returns to Home, and back on
 * Home finishes.
 */
package com.rallera.schoolofart.ui;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.ui.fragments.AffiliationFragment;
import com.rallera.schoolofart.ui.fragments.CoursesFragment;
import com.rallera.schoolofart.ui.fragments.HomeFragment;
import com.rallera.schoolofart.ui.fragments.MoreFragment;
import com.rallera.schoolofart.ui.fragments.ResultsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom-navigation shell. Tabs are hidden/shown fragments, so their state
 * survives tab switches. A pending zone for Results is queued and delivered
 * when that tab is shown.
 */
public class MainActivity extends AppCompatActivity {
    private BottomNavigationView nav;
    /**
     * These strings are both the tab names and the fragment tags; showTab hides only fragments
     * found under them.
     */
    private final String[] tags = {"home", "courses", "results", "affiliation", "more"};
    private String current = "home";
    /**
     * A zone waiting to be delivered to Results; null when nothing is queued.
     */
    private String pendingZone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        nav = findViewById(R.id.bottomNav);

        // After recreation the fragment manager has restored the tagged fragments, so showTab
        // finds and shows them rather than adding duplicates.
        if (savedInstanceState != null)
            current = savedInstanceState.getString("tab", "home");
        showTab(current);

        // Each selection goes through showTab; returning true lets the bar mark the item as
        // selected.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) showTab("home");
            else if (id == R.id.nav_courses) showTab("courses");
            else if (id == R.id.nav_results) showTab("results");
            else if (id == R.id.nav_affiliation) showTab("affiliation");
            else if (id == R.id.nav_more) showTab("more");
            return true;
        });
        // Re-tapping Home scrolls it to the top
        nav.setOnItemReselectedListener(item -> {
            // Only Home reacts to reselection; reselecting any other tab does nothing.
            Fragment f = getSupportFragmentManager().findFragmentByTag(current);
            if (f instanceof HomeFragment) ((HomeFragment) f).scrollTop();
        });

        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        // Selecting Home fires the selection listener, which runs showTab("home").
                        if (!"home".equals(current)) nav.setSelectedItemId(R.id.nav_home);
                        else finish();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", current);
    }

    private Fragment create(String tag) {
        switch (tag) {
            case "courses": return new CoursesFragment();
            case "results": return new ResultsFragment();
            case "affiliation": return new AffiliationFragment();
            case "more": return new MoreFragment();
            // Any tag not matched above, including "home", gets a HomeFragment.
            default: return new HomeFragment();
        }
    }

    private void showTab(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Fade in and out are used for each show, hide and add in this transaction.
        tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        for (String t : tags) {
            Fragment f = fm.findFragmentByTag(t);
            if (f != null && !t.equals(tag)) tx.hide(f);
        }
        Fragment target = fm.findFragmentByTag(tag);
        // A tab fragment is created only on its first visit and reused afterwards.
        if (target == null) tx.add(R.id.container, create(tag), tag);
        else tx.show(target);
        // The transaction runs synchronously so the Results fragment exists for the lookup below,
        // and allowing state loss lets it run after state has been saved.
        tx.commitNowAllowingStateLoss();
        current = tag;

        // The queued zone is cleared once Results is shown, even if the fragment found is not a
        // ResultsFragment.
        if ("results".equals(tag) && pendingZone != null) {
            Fragment f = fm.findFragmentByTag("results");
            if (f instanceof ResultsFragment) ((ResultsFragment) f).preselectZone(pendingZone);
            pendingZone = null;
        }
    }

    // ---- navigation API for child fragments

    /** Switch to a bottom-nav tab. */
    public void goTab(int navId) { nav.setSelectedItemId(navId); }

    /** Jump to Results and pre-select a zone. */
    public void goResults(String zone) {
        // Queued rather than sent directly, because the Results fragment may not exist until its
        // tab is first shown.
        pendingZone = zone;
        // Already on Results, selecting the same item would count as a reselection and not reach
        // showTab, so showTab is called directly to deliver the zone; otherwise selecting the item
        // leads to showTab through the listener.
        if ("results".equals(current)) showTab("results");
        else nav.setSelectedItemId(R.id.nav_results);
    }
}
