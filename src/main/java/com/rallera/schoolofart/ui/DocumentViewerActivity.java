/*
 * Shows a PDF or an image fetched from a URL. onCreate starts one background job that downloads
 * the file to a shared folder and decodes it into bitmaps: rendered PDF pages, or one downsampled
 * image. It then posts to the main thread, which records the file, fills the page list and builds
 * a pager of zoomable pages. The file field stays null until this succeeds, so the toolbar's share
 * and download actions refuse to act before then. When the save extra is set, saving starts as
 * soon as the document is shown. onDestroy stops the background thread.
 */
package com.rallera.schoolofart.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.BuildConfig;
import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.Export;
import com.rallera.schoolofart.util.UI;
import com.rallera.schoolofart.view.ZoomImageView;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image or a PDF INSIDE the app — no browser, no other app.
 * PDFs are rendered page by page (at most 30) with Android's built-in {@link PdfRenderer},
 * and each page can be zoomed.
 *
 * Intent extras:
 *   url        — direct file URL
 *   title      — toolbar title
 *   pdf        — true for a PDF, false for an image
 *   name       — filename to save as ("...pdf" / "...jpg")
 *   save       — true: download to Downloads immediately
 */
public class DocumentViewerActivity extends AppCompatActivity {

    public static void open(Context c, String url, String title, boolean pdf, String fileName, boolean save) {
        Intent i = new Intent(c, DocumentViewerActivity.class);
        i.putExtra("url", url).putExtra("title", title).putExtra("pdf", pdf)
         .putExtra("name", fileName).putExtra("save", save);
        c.startActivity(i);
    }

    /**
     * A single worker thread runs the one download-and-decode job. onDestroy shuts it down with an
     * interrupt.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled and read only on the main thread, inside the posted runnable and the pager adapter.
     */
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * Null until download and decoding both succeed. The menu handler and saveNow() rely on it
     * being set.
     */
    private File file;
    private String mime;
    private boolean pdf;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_document);
        String url = getIntent().getStringExtra("url");
        pdf = getIntent().getBooleanExtra("pdf", false);
        String name = getIntent().getStringExtra("name");
        // Any non-PDF document is labelled JPEG for sharing and saving, whatever its real format.
        mime = pdf ? "application/pdf" : "image/jpeg";
        boolean save = getIntent().getBooleanExtra("save", false);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setTitle(getIntent().getStringExtra("title"));
        tb.setTitleTextColor(Color.WHITE);
        tb.setNavigationOnClickListener(v -> finish());
        tb.setOnMenuItemClickListener(item -> {
            if (file == null) { UI.toast(this, "Please wait — still loading"); return true; }
            if (item.getItemId() == R.id.action_share) UI.shareFile(this, file, mime, null);
            else if (item.getItemId() == R.id.action_download) saveNow();
            return true;
        });

        io.execute(() -> {
            try {
                // A missing name falls back to "document". FileOutputStream truncates any earlier
                // file of the same name.
                File target = new File(UI.sharedDir(this), name == null ? "document" : name);
                download(url, target);
                List<Bitmap> decoded = new ArrayList<>();
                // The target is twice the screen width, capped at 2000. A 720px screen gives 1440,
                // and a 1080px screen is capped at 2000.
                int targetWidth = Math.min(2000, getResources().getDisplayMetrics().widthPixels * 2);

                if (pdf) {
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer pr = new PdfRenderer(fd)) {
                        int n = Math.min(pr.getPageCount(), 30);
                        // All n pages are held at once, so past four pages the width shrinks to keep
                        // their memory that of four full pages. Example: 30 pages at 2000 become 730.
                        if (n > 4) targetWidth = (int) (targetWidth * Math.sqrt(4.0 / n));
                        for (int i = 0; i < n; i++) {
                            // Each page is closed by try-with-resources before the next opens, as
                            // PdfRenderer allows only one open page at a time.
                            try (PdfRenderer.Page page = pr.openPage(i)) {
                                // Keeps the page's aspect ratio. A 595×842 page at width 2000
                                // gives a height of 2830.
                                int h = Math.round(targetWidth * (page.getHeight() / (float) page.getWidth()));
                                Bitmap bm = Bitmap.createBitmap(targetWidth, h, Bitmap.Config.ARGB_8888);
                                new Canvas(bm).drawColor(Color.WHITE); // PDFs can be transparent
                                page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                decoded.add(bm);
                            }
                        }
                    }
                } else {
                    // Downsample big images so a 4000px photo doesn't blow the memory
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, this pass reads only the dimensions into bounds
                    // and allocates no pixels.
                    BitmapFactory.decodeFile(target.getAbsolutePath(), bounds);
                    int sample = 1;
                    while (bounds.outWidth / (sample * 2) >= targetWidth) sample *= 2;
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inSampleSize = sample;
                    Bitmap bm = BitmapFactory.decodeFile(target.getAbsolutePath(), decode);
                    // decodeFile returns null for data it cannot decode, and this sends that case
                    // to the error path.
                    if (bm == null) throw new IOException("Not an image");
                    decoded.add(bm);
                }

                // Results reach the UI only through the main thread, and are dropped if the
                // activity is already finishing or destroyed.
                main.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    file = target;
                    pages.addAll(decoded);
                    show();
                    if (save) saveNow();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    TextView err = findViewById(R.id.error);
                    err.setVisibility(View.VISIBLE);
                    err.setText("Could not open this document.\nThe link may have expired — please look it up again.");
                });
            }
        });
    }

    /**
     * Sends the build's API key in the X-App-Key header. It waits 15 seconds to connect and 30
     * seconds per read, and treats status 400 or above as an error.
     */
    private void download(String url, File to) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("X-App-Key", BuildConfig.API_KEY);
        try {
            if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } finally {
            // Runs on both success and error, so the connection is always released.
            conn.disconnect();
        }
    }

    private void show() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        ViewPager2 pager = findViewById(R.id.pager);
        TextView pageNo = findViewById(R.id.pageNo);

        // One pager item per page bitmap. Each item is a ZoomImageView, so every page zooms on its
        // own.
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zoom_page, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough
                // here.
                return new RecyclerView.ViewHolder(v) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
                ((ZoomImageView) h.itemView).setImageBitmap(pages.get(pos));
            }
            @Override public int getItemCount() { return pages.size(); }
        });

        // The counter appears only for more than one page and shows 1-based numbers, such as "3 /
        // 12".
        if (pages.size() > 1) {
            pageNo.setVisibility(View.VISIBLE);
            pageNo.setText("1 / " + pages.size());
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override public void onPageSelected(int position) {
                    pageNo.setText((position + 1) + " / " + pages.size());
                }
            });
        }
    }

    private void saveNow() {
        // If the copy to Downloads returns no Uri, the user is offered the share sheet instead.
        Uri uri = Export.saveToDownloads(this, file, mime);
        if (uri != null) UI.toast(this, "Saved to Downloads / Lakeview Drawing Academy");
        else UI.shareFile(this, file, mime, null);
    }

    /**
     * shutdownNow interrupts a running download, and the posted callbacks also check isDestroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
