/*
 * Builds the scrolling home screen and keeps it moving. onViewCreated wires every view and adapter
 * once and then calls load, which fetches "home" through Api and hands the result to bind, where
 * each section is refilled. Two repeating runnables on one main-thread handler advance the pagers
 * and scroll the disciplines strip; resume, pause, hide and view teardown start or stop them. Taps
 * go through quickAction, handleLink, tab and results, either to other activities or to the host
 * MainActivity. The fields contact, loadedOnce and statsAnimated carry state from one load to the
 * next.
 */
package com.rallera.schoolofart.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.adapter.Binders;
import com.rallera.schoolofart.adapter.JsonAdapter;
import com.rallera.schoolofart.net.Api;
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
import com.rallera.schoolofart.util.Dots;
import com.rallera.schoolofart.util.UI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home feed. */
public class HomeFragment extends Fragment {

    private SwipeRefreshLayout refresh;
    private NestedScrollView scroll;
    /**
     * Both pagers are advanced by autoSlide, so they stay null-checked there in case it runs
     * before the views are assigned.
     */
    private ViewPager2 hero, testiPager;
    private HorizontalScrollView discScroll;

    private JsonAdapter heroAdapter, noticeAdapter, courseAdapter, galleryAdapter,
            facultyAdapter, testiAdapter;

    /**
     * Bound to the main looper because both runnables touch views, which Android allows only on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts as an empty object so buildSocial can read keys even before any load succeeds; bind
     * replaces it on each load.
     */
    private JSONObject contact = new JSONObject();
    /**
     * loadedOnce picks how progress and errors are shown: a full-screen state panel before the
     * first success, and only the spinner or a toast after it. statsAnimated makes the count-up
     * animation run only on the first bind that has stats.
     */
    private boolean loadedOnce = false, statsAnimated = false;

    /**
     * Advances the hero and testimonial pagers by one page every 5.5 seconds and wraps past the
     * end. For example, with 3 slides on index 2, (2 + 1) % 3 gives 0. A pager with one item or
     * none is left alone.
     */
    private final Runnable autoSlide = new Runnable() {
        @Override public void run() {
            if (hero != null && heroAdapter != null && heroAdapter.getItemCount() > 1)
                hero.setCurrentItem((hero.getCurrentItem() + 1) % heroAdapter.getItemCount(), true);
            if (testiPager != null && testiAdapter != null && testiAdapter.getItemCount() > 1)
                testiPager.setCurrentItem((testiPager.getCurrentItem() + 1) % testiAdapter.getItemCount(), true);
            // Reposts itself, so the loop runs until stopAuto removes it.
            handler.postDelayed(this, 5500);
        }
    };

    /**
     * Scrolls the disciplines strip 1 px every 22 ms, about 45 px a second.
     */
    private final Runnable marquee = new Runnable() {
        @Override public void run() {
            if (discScroll != null && discScroll.getChildCount() > 0) {
                View child = discScroll.getChildAt(0);
                int max = child.getWidth() - discScroll.getWidth();
                // Scrolls only when the content is wider than the viewport. With a viewport of 800
                // and content of 700, max is -100 and the strip stays still.
                if (max > 0) {
                    int x = discScroll.getScrollX() + 1;
                    // buildDisciplines adds the list twice, so half the content width is where the
                    // second copy starts. Jumping back to 0 there shows the same items, which
                    // makes the loop look seamless. With a child width of 2000, x climbs to 1000
                    // and then resets to 0.
                    if (x >= child.getWidth() / 2) x = 0;
                    discScroll.scrollTo(x, 0);
                }
            }
            handler.postDelayed(this, 22);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle s) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_home, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        refresh = v.findViewById(R.id.refresh);
        scroll = v.findViewById(R.id.scroll);
        hero = v.findViewById(R.id.hero);
        testiPager = v.findViewById(R.id.testiPager);
        discScroll = v.findViewById(R.id.discScroll);
        refresh.setColorSchemeResources(R.color.green_d, R.color.lime_d);
        // Pull-to-refresh runs the same load used on first display; its success or error callbacks
        // clear the spinner.
        refresh.setOnRefreshListener(this::load);

        heroAdapter = new JsonAdapter(R.layout.item_hero, (iv, o, p) -> {
            UI.img(iv.findViewById(R.id.img), UI.s(o, "image"));
            UI.text(iv.findViewById(R.id.badge), UI.s(o, "badge"));
            ((TextView) iv.findViewById(R.id.title)).setText(UI.s(o, "title"));
            UI.text(iv.findViewById(R.id.subtitle), UI.s(o, "subtitle"));
            String bt = UI.s(o, "btn_text");
            // The hero button falls back to "Explore" when the slide gives no btn_text. A tap goes
            // to handleLink with the slide's btn_link.
            UI.text(iv.findViewById(R.id.btn), UI.empty(bt) ? "Explore" : bt);
        }).onClick((o, p) -> handleLink(UI.s(o, "btn_link")));
        hero.setAdapter(heroAdapter);
        // Keeps one neighbouring page on each side laid out, so the scale and fade effect is
        // already applied when a swipe begins.
        hero.setOffscreenPageLimit(1);
        hero.setPageTransformer((page, pos) -> {
            // pos is the page's offset from the centre in page widths. The centred page (pos 0)
            // draws at full size and opacity. A neighbour at pos 1 draws at scale 0.94 and alpha
            // 0.70.
            float s = 1f - Math.abs(pos) * 0.06f;
            page.setScaleY(s);
            page.setAlpha(1f - Math.abs(pos) * 0.30f);
        });

        // quick grid
        RecyclerView q = v.findViewById(R.id.quickGrid);
        q.setLayoutManager(new GridLayoutManager(getContext(), 4));
        JsonAdapter quickAdapter = new JsonAdapter(R.layout.item_quick, (iv, o, p) -> {
            ((ImageView) iv.findViewById(R.id.icon)).setImageResource(o.optInt("icon"));
            ((TextView) iv.findViewById(R.id.label)).setText(UI.s(o, "label"));
            // Only the first tile (Results) gets the lime background with an ink-tinted icon;
            // every other tile gets a white background with a green icon.
            iv.findViewById(R.id.iconBox).setBackgroundResource(
                    p == 0 ? R.drawable.bg_icon_lime : R.drawable.bg_round_white);
            UI.tint(iv.findViewById(R.id.icon),
                    p == 0 ? R.color.ink : R.color.green_d);
        }).onClick((o, p) -> quickAction(UI.s(o, "key")));
        // The quick grid and the steps row are filled from local data here and never from the
        // server, so load leaves them untouched.
        quickAdapter.set(quickItems());
        q.setAdapter(quickAdapter);

        RecyclerView n = v.findViewById(R.id.noticeList);
        n.setLayoutManager(new LinearLayoutManager(getContext()));
        noticeAdapter = new JsonAdapter(R.layout.item_notice, Binders::notice)
                .onClick((o, p) -> NoticeDetailActivity.open(requireContext(), o));
        n.setAdapter(noticeAdapter);

        courseAdapter = new JsonAdapter(R.layout.item_course_h, Binders::course)
                .onClick((o, p) -> CourseDetailActivity.open(requireContext(), o));
        horizontal(v.findViewById(R.id.courseRow), courseAdapter);

        // The viewer gets the whole gallery list and the tapped position, so it can page through
        // the same photos.
        galleryAdapter = new JsonAdapter(R.layout.item_gallery_h, Binders::gallery)
                .onClick((o, p) -> PhotoViewerActivity.open(
                        requireContext(), galleryAdapter.items(), p));
        horizontal(v.findViewById(R.id.galleryRow), galleryAdapter);

        // Faculty and testimonial items have no click handler.
        facultyAdapter = new JsonAdapter(R.layout.item_faculty_h, Binders::faculty);
        horizontal(v.findViewById(R.id.facultyRow), facultyAdapter);

        testiAdapter = new JsonAdapter(R.layout.item_testimonial, Binders::testimonial);
        testiPager.setAdapter(testiAdapter);

        // Steps — static content
        JsonAdapter step = new JsonAdapter(R.layout.item_step, (iv, o, p) -> {
            ((TextView) iv.findViewById(R.id.num)).setText(String.format(Locale.US, "%02d", p + 1));
            ((ImageView) iv.findViewById(R.id.icon)).setImageResource(o.optInt("icon"));
            ((TextView) iv.findViewById(R.id.title)).setText(UI.s(o, "title"));
            ((TextView) iv.findViewById(R.id.text)).setText(UI.s(o, "text"));
        });
        // The step number comes from the position, not the data: positions 0 to 3 show "01" to
        // "04".
        step.set(stepItems());
        horizontal(v.findViewById(R.id.stepRow), step);

        // buttons
        v.findViewById(R.id.btnBell).setOnClickListener(x ->
                startActivity(new Intent(getContext(), NoticesActivity.class)));
        v.findViewById(R.id.btnAllNotices).setOnClickListener(x ->
                startActivity(new Intent(getContext(), NoticesActivity.class)));
        v.findViewById(R.id.btnAllCourses).setOnClickListener(x -> tab(R.id.nav_courses));
        v.findViewById(R.id.btnAllGallery).setOnClickListener(x ->
                startActivity(new Intent(getContext(), GalleryActivity.class)));
        v.findViewById(R.id.btnAbout).setOnClickListener(x ->
                startActivity(new Intent(getContext(), AboutActivity.class)));
        v.findViewById(R.id.btnStudentZone).setOnClickListener(x -> results("student"));
        v.findViewById(R.id.btnInstructorZone).setOnClickListener(x -> results("instructor"));
        v.findViewById(R.id.btnRegister).setOnClickListener(x ->
                startActivity(new Intent(getContext(), AdmissionActivity.class)));
        // Routes through tab, which does nothing unless the host activity is MainActivity.
        v.findViewById(R.id.btnOpenCentre).setOnClickListener(x -> tab(R.id.nav_affiliation));

        ((TextView) v.findViewById(R.id.copyright)).setText(
                "© " + Calendar.getInstance().get(Calendar.YEAR)
                        + " Meadowbrook Creative Academy\nAll rights reserved");
        // Called last, after every adapter exists, because bind writes into all of them.
        load();
    }

    private void horizontal(RecyclerView r, JsonAdapter a) {
        r.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        r.setAdapter(a);
    }

    /**
     * Has no effect if the view has not been created yet.
     */
    public void scrollTop() { if (scroll != null) scroll.smoothScrollTo(0, 0); }

    // ---- data ----
    private void load() {
        View v = getView();
        // Also guards the retry button and refresh paths, which can fire after the view is gone.
        if (v == null) return;
        // Before the first success, the full-screen state box shows a progress bar. On later
        // reloads it stays hidden and only the swipe spinner shows.
        if (!loadedOnce) { v.findViewById(R.id.stateBox).setVisibility(View.VISIBLE);
            v.findViewById(R.id.stateProgress).setVisibility(View.VISIBLE);
            v.findViewById(R.id.stateError).setVisibility(View.GONE); }
        Api.get("home", null, new Api.Callback() {
            @Override public void onSuccess(JSONObject d, boolean cached) {
                // The callback may arrive after the fragment is detached or its view destroyed, so
                // it returns before touching any views.
                if (!isAdded() || getView() == null) return;
                // A cached delivery leaves the refresh spinner running; only a non-cached success
                // or an error stops it.
                if (!cached) refresh.setRefreshing(false);
                loadedOnce = true;
                getView().findViewById(R.id.stateBox).setVisibility(View.GONE);
                bind(d);
            }
            @Override public void onError(String msg) {
                if (!isAdded() || getView() == null) return;
                refresh.setRefreshing(false);
                // Before any success, the error goes in the state panel with a retry button that
                // calls load again. After data has been shown once, the failure is only a toast
                // and the existing content stays.
                if (!loadedOnce) { View r = getView();
                    r.findViewById(R.id.stateProgress).setVisibility(View.GONE);
                    r.findViewById(R.id.stateError).setVisibility(View.VISIBLE);
                    ((TextView) r.findViewById(R.id.stateMessage)).setText(msg);
                    r.findViewById(R.id.stateRetry).setOnClickListener(x -> load()); }
                else UI.toast(getContext(), msg);
            }
        });
    }

    private void bind(JSONObject d) {
        View v = getView();
        if (v == null) return;
        // Replaced on every bind, so buildSocial at the end reads this response's contact block.
        // bind must keep that order.
        contact = d.optJSONObject("contact") != null ? d.optJSONObject("contact") : new JSONObject();

        heroAdapter.set(d.optJSONArray("slides"));
        // Called after the adapter is refilled so the dot count matches the new slide count.
        Dots.attach(v.findViewById(R.id.heroDots), hero, heroAdapter.getItemCount(), false);

        String ticker = UI.s(d, "ticker");
        View tickerBox = v.findViewById(R.id.tickerBox);
        TextView tickerTv = v.findViewById(R.id.ticker);
        if (UI.empty(ticker)) tickerBox.setVisibility(View.GONE);
        else {
            tickerBox.setVisibility(View.VISIBLE);
            // The server ticker text is followed by two fixed slogans separated by spacer marks.
            // An empty ticker hides the whole box instead.
            tickerTv.setText(ticker + "     ✦     Admissions open at affiliated centres across India"
                    + "     ✦     New centre affiliations invited");
            // If the layout gives this view marquee ellipsizing, the text only scrolls while the
            // view is selected.
            tickerTv.setSelected(true);
        }

        JSONObject st = d.optJSONObject("stats");
        if (st != null) {
            TextView y = v.findViewById(R.id.statYears), s = v.findViewById(R.id.statStudents),
                    c = v.findViewById(R.id.statCentres), sw = v.findViewById(R.id.statStates);
            // The first bind animates the four counters. Later binds, such as a pull-to-refresh,
            // write the final values at once. There, students and centres go through UI.indian,
            // years gets a "+" and states is shown bare. Missing keys read as 0 through optInt.
            if (!statsAnimated) {
                statsAnimated = true;
                UI.countUp(y, st.optInt("years"), "+");
                UI.countUp(s, st.optInt("students"), "+");
                UI.countUp(c, st.optInt("centres"), "+");
                UI.countUp(sw, st.optInt("states"), "");
            } else {
                y.setText(st.optInt("years") + "+");
                s.setText(UI.indian(st.optInt("students")) + "+");
                c.setText(UI.indian(st.optInt("centres")) + "+");
                sw.setText(String.valueOf(st.optInt("states")));
            }
        }

        // notices + bell dot
        JSONArray notices = d.optJSONArray("notices");
        noticeAdapter.set(notices);
        // The empty-state message shows when the server sends no notices array or an empty one.
        UI.show(v.findViewById(R.id.noNotices), notices == null || notices.length() == 0);
        boolean anyUrgent = false;
        for (JSONObject n : UI.list(notices)) if (n.optBoolean("urgent")) anyUrgent = true;
        // The bell dot shows when any notice is urgent or when the list has at least one entry.
        UI.show(v.findViewById(R.id.bellDot), anyUrgent
                || (notices != null && notices.length() > 0));

        // disciplines — repeated twice so the marquee never runs dry
        buildDisciplines(v, d.optJSONArray("disciplines"));

        courseAdapter.set(d.optJSONArray("courses"));
        galleryAdapter.set(d.optJSONArray("gallery"));
        JSONArray testi = d.optJSONArray("testimonials");
        testiAdapter.set(testi);
        // The testimonial and faculty sections are hidden as a whole when their arrays are missing
        // or empty, not shown with an empty pager or row.
        UI.show(v.findViewById(R.id.testiBox), testi != null && testi.length() > 0);
        Dots.attach(v.findViewById(R.id.testiDots), testiPager, testiAdapter.getItemCount(), false);

        JSONArray fac = d.optJSONArray("faculty");
        facultyAdapter.set(fac);
        UI.show(v.findViewById(R.id.facultyBox), fac != null && fac.length() > 0);

        // Runs last so it reads the contact value set at the top of this method.
        buildSocial(v);
    }

    private void buildDisciplines(View v, JSONArray arr) {
        LinearLayout row = v.findViewById(R.id.discRow);
        // Old views are removed first so repeated loads do not pile up copies.
        row.removeAllViews();
        List<String> list = UI.strings(arr);
        // With no disciplines the row stays empty. The marquee then finds no width to scroll and
        // does nothing.
        if (list.isEmpty()) return;
        // Two passes over the same list give the marquee's wrap point at half the width.
        for (int rep = 0; rep < 2; rep++) {
            for (String d : list) {
                TextView t = new TextView(getContext());
                t.setText("✦   " + d);
                t.setTextColor(UI.color(requireContext(), R.color.white));
                t.setTextSize(15);
                t.setTypeface(ResourcesCompat
                        .getFont(requireContext(), R.font.lora_italic));
                // The padding is in dp, converted through UI.dp, so spacing stays the same across
                // screen densities.
                t.setPadding(UI.dp(requireContext(), 14), 0, UI.dp(requireContext(), 14), 0);
                row.addView(t);
            }
        }
    }

    private void buildSocial(View v) {
        LinearLayout row = v.findViewById(R.id.socialRow);
        row.removeAllViews();
        // Each entry is a label and a target. The WhatsApp number gets a "wa:" prefix so the click
        // handler can tell it apart from a web link. An empty number stays empty so the entry is
        // skipped.
        String[][] links = {
                {"Facebook", UI.s(contact, "facebook")},
                {"Instagram", UI.s(contact, "instagram")},
                {"YouTube", UI.s(contact, "youtube")},
                {"WhatsApp", UI.empty(UI.s(contact, "whatsapp")) ? "" : "wa:" + UI.s(contact, "whatsapp")}
        };
        for (String[] l : links) {
            // Links that are empty or just "#" get no pill.
            if (UI.empty(l[1]) || "#".equals(l[1])) continue;
            TextView t = new TextView(getContext());
            t.setText(l[0]);
            t.setTextSize(12);
            t.setTypeface(ResourcesCompat
                    .getFont(requireContext(), R.font.poppins_medium));
            UI.pill(t, l[0], R.color.green_tint, R.color.green_d);
            int ph = UI.dp(requireContext(), 12), pv = UI.dp(requireContext(), 6);
            t.setPadding(ph, pv, ph, pv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(UI.dp(requireContext(), 4), 0, UI.dp(requireContext(), 4), 0);
            t.setLayoutParams(lp);
            // Copied to a local so each listener keeps its own target.
            String url = l[1];
            t.setOnClickListener(x -> {
                // For WhatsApp the "wa:" prefix is stripped off and a fixed greeting about
                // examinations is passed along. Every other target is opened through UI.open.
                if (url.startsWith("wa:")) UI.whatsapp(requireContext(), url.substring(3),
                        "Hello, I would like to know more about the examinations.");
                else UI.open(requireContext(), url);
            });
            row.addView(t);
        }
    }

    // ---- actions ----
    private List<JSONObject> quickItems() {
        List<JSONObject> l = new ArrayList<>();
        // Each row holds a key for quickAction, a label and an icon resource. Row order sets grid
        // order, and row 0 gets the highlighted style in the binder.
        Object[][] d = {
                {"results", "Results", R.drawable.ic_trophy},
                {"affiliation", "Affiliation", R.drawable.ic_badge},
                {"register", "Register", R.drawable.ic_person_add},
                {"courses", "Courses", R.drawable.ic_palette},
                {"notices", "Notices", R.drawable.ic_campaign},
                {"gallery", "Gallery", R.drawable.ic_gallery},
                {"centres", "Centres", R.drawable.ic_centre},
                {"contact", "Contact", R.drawable.ic_chat}
        };
        // A row whose put throws a JSONException is dropped, leaving the list shorter.
        for (Object[] x : d) try {
            l.add(new JSONObject().put("key", x[0]).put("label", x[1]).put("icon", x[2]));
        } catch (JSONException ignored) {}
        return l;
    }

    private List<JSONObject> stepItems() {
        List<JSONObject> l = new ArrayList<>();
        // Rows hold title, text and icon. The step number comes from the position in the list.
        Object[][] d = {
                {"Register", "Enrol through any affiliated centre or apply directly online. Choose your discipline and grade level.", R.drawable.ic_person_add},
                {"Prepare", "Follow the official graded syllabus with your teacher — theory modules plus supervised practical work.", R.drawable.ic_book},
                {"Appear", "Sit the theory paper and perform the live practical before the board's empanelled examiner panel.", R.drawable.ic_doc},
                {"Get Certified", "Receive your marks-sheet and board-sealed certificate, and progress to the next grade level.", R.drawable.ic_verified}
        };
        for (Object[] x : d) try {
            l.add(new JSONObject().put("title", x[0]).put("text", x[1]).put("icon", x[2]));
        } catch (JSONException ignored) {}
        return l;
    }

    private void quickAction(String key) {
        // Keys come only from quickItems. A key with no case does nothing. Results passes a null
        // zone, while the zone buttons pass "student" or "instructor".
        switch (key) {
            case "results": results(null); break;
            case "affiliation": tab(R.id.nav_affiliation); break;
            case "register": startActivity(new Intent(getContext(),
                    AdmissionActivity.class)); break;
            case "courses": tab(R.id.nav_courses); break;
            case "notices": startActivity(new Intent(getContext(),
                    NoticesActivity.class)); break;
            case "gallery": startActivity(new Intent(getContext(),
                    GalleryActivity.class)); break;
            case "centres": startActivity(new Intent(getContext(),
                    CentresActivity.class)); break;
            case "contact": startActivity(new Intent(getContext(),
                    ContactActivity.class)); break;
        }
    }

    private void handleLink(String link) {
        String l = link == null ? "" : link.toLowerCase(Locale.US);
        if (l.contains("result")) results(null);
        else if (l.contains("course")) tab(R.id.nav_courses);
        else if (l.contains("affiliation")) tab(R.id.nav_affiliation);
        else if (l.contains("gallery")) startActivity(new Intent(getContext(),
                GalleryActivity.class));
        else if (l.contains("contact") || l.contains("admission") || l.contains("register"))
            startActivity(new Intent(getContext(),
                    AdmissionActivity.class));
        else if (l.contains("about")) startActivity(new Intent(getContext(),
                AboutActivity.class));
        else if (l.startsWith("http")) UI.open(requireContext(), link);
        else tab(R.id.nav_courses);
    }

    private void tab(int id) {
        // Tab switching and results are handled by MainActivity. Hosted anywhere else, these calls
        // do nothing.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).goTab(id);
    }

    private void results(String zone) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).goResults(zone);
    }

    // ---- loops ----
    private void startAuto() {
        // Pending posts are removed first so calling this twice cannot start a second copy of each
        // loop. A second copy would double the slide and scroll speed.
        handler.removeCallbacks(autoSlide);
        handler.removeCallbacks(marquee);
        handler.postDelayed(autoSlide, 5500);
        // The first slide change waits the full 5.5 seconds. The marquee starts after 0.6 seconds,
        // giving the strip time to be laid out.
        handler.postDelayed(marquee, 600);
    }

    private void stopAuto() {
        handler.removeCallbacks(autoSlide);
        handler.removeCallbacks(marquee);
    }

    /**
     * A hidden fragment can still be resumed, for example when it sits behind another tab. The
     * isHidden check keeps its loops from running while it is off screen.
     */
    @Override public void onResume() { super.onResume(); if (!isHidden()) startAuto(); }
    @Override public void onPause() { super.onPause(); stopAuto(); }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers tab switches, where this fragment is hidden or shown without being paused.
        if (hidden) stopAuto(); else startAuto();
    }

    /**
     * The loops are stopped before the view goes away, because both of them read the pager and
     * scroll views.
     */
    @Override public void onDestroyView() { stopAuto(); super.onDestroyView(); }
}
