/*
 * Drives the document viewer with intents taken from the affiliation result screen's cards, and
 * checks page display, saving to Downloads, sharing, zoom and load failure. Saving goes through
 * MediaStore. Each test therefore reads the content resolver's insert statements and collects the
 * written bytes in a stream registered for the first Downloads row. Files come from the stub
 * backend, or from a one-off server when a test needs a file of its own.
 */
package com.rallera.schoolofart.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {
    /**
     * Receives whatever the viewer writes to the first Downloads entry. JUnit creates a new test
     * object for each method, so every test starts with an empty stream.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

    @Before public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Opens the viewer from the first person's card of a result; what it saves lands in {@link #saved}. */
    private DocumentViewerActivity open(String doc, int button) {
        // The result screen is built for the requested document kind with fixed lookup values.
        AffiliationResultActivity r = AffiliationResultActivityTest.result("Maharashtra", doc, "AFF/MH/014", "AFF-4410");
        ActivityController<DocumentViewerActivity> c = Robolectric.buildActivity(DocumentViewerActivity.class,
                AffiliationResultActivityTest.tap(r, 0, button));
        // Robolectric numbers inserted rows from 1, so the viewer's first save goes to this URI.
        Uri first = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        shadowOf(c.get().getContentResolver()).registerOutputStream(first, saved);
        return c.setup().get();
    }

    /**
     * Runs a toolbar menu item as a tap would, without opening the menu.
     */
    private static void action(DocumentViewerActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Lists every MediaStore insert the viewer made, in order; an empty list means nothing was
     * saved.
     */
    private static List<ShadowContentResolver.InsertStatement> inserts(DocumentViewerActivity a) {
        return shadowOf(a.getContentResolver()).getInsertStatements();
    }

    @Test public void aDownloadedCertificateShowsItsPagesIsSavedAndShared() throws Exception {
        DocumentViewerActivity a = open("cert", R.id.btnDownload);
        ViewPager2 pager = a.findViewById(R.id.pager);
        TextView no = a.findViewById(R.id.pageNo);
        // The stub PDF has two pages, and each becomes one pager child.
        Wait.until(() -> pager.getChildCount() == 2);
        assertEquals("1 / 2", no.getText().toString());
        // Passing false skips the smooth scroll, so the page label updates at once.
        pager.setCurrentItem(1, false);
        assertEquals("2 / 2", no.getText().toString());

        byte[] pdf = Files.readAllBytes(Paths.get("stubs/backend/files/document.pdf"));
        // The display name joins the person's name and the document kind with hyphens.
        assertEquals("Smt-Meera-Kulkarni-Affiliation-Certificate.pdf", inserts(a).get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertArrayEquals(pdf, saved.toByteArray());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Downloads"));

        action(a, R.id.action_share);
        // Share starts a chooser that wraps the send intent.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the shared URI back shows that the stream carries the whole file.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    /**
     * 360 by 640 dp at xxhdpi, which is three times mdpi, makes a 1080 by 1920 pixel screen.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aThirtyPageCircularOnAFullHdPhoneKeepsItsPagesWithinFourFullPagesOfMemory() throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Builds thirty page objects, each with the same 595 by 842 point MediaBox and no drawing
        // content.
        for (int i = 1; i <= 30; i++) pdf.append(i).append(" 0 obj << /Type /Page /MediaBox [0 0 595 842] >> endobj\n");
        // ISO-8859-1 maps each character to one byte. A latch already at zero lets the server
        // answer at once.
        String url = Wait.serve(pdf.toString().getBytes("ISO-8859-1"), new CountDownLatch(0));
        Backend.data().getJSONObject("affiliation").getJSONArray("centres").getJSONObject(0)
                .getJSONArray("people").getJSONObject(0).put("certificate", url + "circular.pdf");
        DocumentViewerActivity a = open("cert", R.id.btnOpen);
        ViewPager2 pager = a.findViewById(R.id.pager);
        Wait.until(() -> pager.getChildCount() == 30);
        assertEquals("1 / 30", ((TextView) a.findViewById(R.id.pageNo)).getText().toString());
        long bytes = 0;
        // Sums the pixel memory of all thirty page bitmaps, counting four bytes a pixel.
        for (int i = 0; i < 30; i++) {
            Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
            bytes += 4L * page.getWidth() * page.getHeight();
        }
        // The bound is 4 pages × 4 bytes × 2000 × 2830 pixels = 90,560,000 bytes, so the thirty
        // pages must average at most about 3 MB each.
        assertTrue(bytes + " bytes", bytes <= 4 * 4L * 2000 * 2830);
    }

    @Test public void anImageIsOnePageThatZoomsOnADoubleTapAndSavesOnDownload() {
        DocumentViewerActivity a = open("id", R.id.btnOpen);
        ViewPager2 pager = a.findViewById(R.id.pager);
        // Waiting for a nonzero width ensures the page is laid out, so its image matrix holds the
        // fitted scale.
        Wait.until(() -> pager.getChildCount() == 1 && pager.getChildAt(0).getWidth() > 0);
        // With a single page, the page counter is hidden.
        assertFalse(a.findViewById(R.id.pageNo).isShown());
        // Opening, unlike the download button, saves nothing.
        assertTrue(inserts(a).isEmpty());

        ImageView page = (ImageView) pager.getChildAt(0);
        assertEquals(86, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        float fit = scale(page);
        // Two taps 150 ms apart at (100, 100), each lifted 50 ms after it lands, form a double
        // tap.
        for (long t : new long[]{0, 150}) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // The double tap zooms to 2.5 times the fitted scale, within 0.01.
        assertEquals(fit * 2.5f, scale(page), 0.01f);

        action(a, R.id.action_download);
        // The download is recorded with the JPEG MIME type.
        assertEquals("image/jpeg", inserts(a).get(0).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
    }

    @Test public void aFailingLinkShowsTheErrorAndTheActionsWaitForAFile() throws Exception {
        // Points the ID card at a path the stub backend does not serve, so the load fails.
        Backend.data().getJSONObject("affiliation").getJSONArray("centres").getJSONObject(0)
                .getJSONArray("people").getJSONObject(0).put("id_card", "files/gone.png");
        DocumentViewerActivity a = open("id", R.id.btnDownload);
        TextView err = a.findViewById(R.id.error);
        Wait.until(err::isShown);
        assertTrue(err.getText().toString().startsWith("Could not open this document."));
        action(a, R.id.action_share);
        action(a, R.id.action_download);
        // Only the latest toast is read, so this checks the download action's message. The two
        // assertions below show that share started nothing and download saved nothing.
        assertEquals("Please wait — still loading", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(inserts(a).isEmpty());
    }

    /**
     * Reads the horizontal scale factor from the ImageView's 3×3 image matrix.
     */
    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }
}
