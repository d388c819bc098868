/*
 * Checks the course detail screen against the stub backend's course data. It covers what the
 * screen shows, how it falls back on missing fields, how fee and level text are parsed, and which
 * intents the Register and Share buttons start. Every test opens the screen through the same
 * static entry a course list uses, so the intent extras match the app's own.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {

    /**
     * Starting and then resetting the stub backend restores its data before each test, because
     * tests edit Backend.data() in place.
     */
    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Opens the course as a course list's tap does. */
    private static CourseDetailActivity open(JSONObject course) {
        // A bare activity stands in as the caller. Its shadow records the intent that
        // CourseDetailActivity.open starts, and that recorded intent then builds the detail
        // screen.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        CourseDetailActivity.open(list, course);
        return Robolectric.buildActivity(CourseDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        // Wait.texts gathers the texts inside the view as a list, and toString renders it as "[a,
        // b]". That is why every expectation below is bracketed.
        return Wait.texts(a.findViewById(id)).toString();
    }

    @Test public void showsTheCourseAndOffersRegisterAndShare() throws Exception {
        // the first course as the courses reply gives it; its image under a URL no other test loaded
        JSONObject c = new JSONObject(Backend.data().getJSONArray("courses").getJSONObject(0).toString());
        // Putting the course's relative image path in place of the script path of api.url gives an
        // absolute image URL on the stub server. The query suffix makes it differ from the plain
        // image URL.
        c.put("image", System.getProperty("api.url").replace("api/index.php", c.getString("image") + "?detail"));
        CourseDetailActivity a = open(c);
        Toolbar bar = a.findViewById(R.id.toolbar);
        assertEquals("Drawing Grade Examinations", bar.getTitle().toString());
        assertEquals("Drawing", bar.getSubtitle().toString());
        assertEquals("[DRAWING]", text(a, R.id.cat));
        assertEquals("[Drawing Grade Examinations]", text(a, R.id.title));
        assertEquals("[Pencil and charcoal drawing in graded levels.]", text(a, R.id.shortDesc));
        assertEquals("[1 year per level]", text(a, R.id.duration));
        assertEquals("[₹650]", text(a, R.id.fee));
        assertEquals("[Object drawing, memory drawing and design.]", text(a, R.id.desc));
        // Each level contributes its number, its name and, when present, its topics joined by a
        // spaced middle dot.
        assertEquals("[1, Prarambhik, Lines  ·  Shapes, 2, Praveshika, Still life, 3, Madhyama, Perspective]",
                text(a, R.id.levelsList));
        ImageView img = a.findViewById(R.id.img);
        Wait.until(() -> img.getDrawable() instanceof TransitionDrawable); // the photo faded in

        // The admission screen must receive the course id as an int extra; getIntExtra's default
        // of 0 makes a missing extra fail the check.
        a.findViewById(R.id.btnRegister).performClick();
        Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(AdmissionActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals(1, reg.getIntExtra("course_id", 0));

        a.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent.startsWith("Drawing Grade Examinations"));
        // The shared text opens with the title and ends with the course's link on its own line.
        assertTrue(sent.endsWith("\nhttps://lakeview-arts.example/courses/drawing"));
    }

    @Test public void emptyFieldsFallBackAndFeesAndLevelsAreParsed() throws Exception {
        // For this fourth course the assertions expect fallbacks: CENTER_INSIDE scaling for the
        // picture, "Graded" as the duration, and hidden fee and level boxes.
        CourseDetailActivity a = open(Backend.data().getJSONArray("courses").getJSONObject(3));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, ((ImageView) a.findViewById(R.id.img)).getScaleType());
        assertEquals("[Graded]", text(a, R.id.duration));
        assertEquals(View.GONE, a.findViewById(R.id.feeBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.levelsBox).getVisibility());
        assertEquals("[Traditional Warli and Madhubani patterns.]", text(a, R.id.desc));

        // A fee of 124999.5 rounds up to 125000 and is shown with Indian digit grouping as
        // 1,25,000. The HTML description is reduced to its plain text.
        a = open(new JSONObject().put("title", "Sketching").put("fee", 124999.5)
                .put("description", "<p>Line <b>and</b> tone</p>")
                .put("levels", "Level 1 - (Sketching) (Shading)\r\nLevel 2: (Colour)|(Portfolio);Diploma"));
        // Levels split on line breaks, pipes and semicolons. "Level 1 - (Sketching) (Shading)"
        // gives the name Level 1 with two topics, and "(Portfolio)" on its own becomes a level
        // named Portfolio.
        assertEquals("[₹1,25,000]", text(a, R.id.fee));
        assertEquals("[Line and tone]", text(a, R.id.desc));
        assertEquals("[1, Level 1, Sketching  ·  Shading, 2, Level 2, Colour, 3, Portfolio, 4, Diploma]",
                text(a, R.id.levelsList));

        // Commas also separate levels, and the spaces after them are dropped.
        a = open(new JSONObject().put("levels", "Basic, Intermediate, Experienced"));
        assertEquals("[1, Basic, 2, Intermediate, 3, Experienced]", text(a, R.id.levelsList));
    }
}
