/*
 * Turns views into a PDF, sends a PDF to the system print service, copies a file into a downloads
 * location and opens it in a viewer app. pdf snapshots each view into its own page and writes the
 * document into the directory UI.sharedDir returns. print and saveToDownloads both read a file
 * back through the shared copy helper. saveToDownloads returns a content Uri for openUri, and it
 * returns null instead of throwing on failure, so callers must check the result before opening it.
 */
package com.rallera.schoolofart.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** PDF generation, printing and save-to-Downloads. */
public final class Export {
    private Export() {}

    /** One page per view; the view is scaled to the page width. */
    public static File pdf(Context c, List<View> views, String fileName) throws IOException {
        PdfDocument doc = new PdfDocument();
        // Pages are 595 points wide with an 18-point margin on every side, and each page's height
        // follows its scaled view.
        final int PW = 595, M = 18;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int no = 1;
        for (View v : views) {
            Bitmap b = UI.snapshot(v);
            // The snapshot is scaled to fit the 559 points between the margins; e.g. a 1118 px
            // wide, 2000 px tall bitmap scales by 0.5, giving a page 1000 + 36 = 1036 points high.
            float scale = (PW - M * 2f) / b.getWidth();
            int pageH = Math.round(b.getHeight() * scale) + M * 2;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PW, pageH, no++).create();
            PdfDocument.Page page = doc.startPage(info);
            Canvas cv = page.getCanvas();
            cv.drawColor(Color.WHITE);
            // save and restore keep the translate and scale limited to this page's drawing.
            cv.save();
            cv.translate(M, M);
            cv.scale(scale, scale);
            cv.drawBitmap(b, 0, 0, p);
            cv.restore();
            doc.finishPage(page);
            // Each snapshot is recycled once drawn, so the loop holds only one bitmap at a time.
            b.recycle();
        }
        File f = new File(UI.sharedDir(c), fileName);
        // The document is closed whether or not writing succeeds, and an IOException from creating
        // or writing the file still reaches the caller.
        try (FileOutputStream out = new FileOutputStream(f)) { doc.writeTo(out); }
        finally { doc.close(); }
        return f;
    }

    /** Prints the given PDF on A4 through the system print service. */
    public static void print(Context c, File pdf, String jobName) {
        PrintManager pm = (PrintManager) c.getSystemService(Context.PRINT_SERVICE);
        // Without a print manager the user gets a toast and no job is queued.
        if (pm == null) { UI.toast(c, "Printing is not available on this device"); return; }
        pm.print(jobName, new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs,
                                           CancellationSignal cancellation, LayoutResultCallback callback,
                                           Bundle extras) {
                // Layout reports a document with no page count and true for a changed layout, so
                // the print service reads the page count from the written PDF.
                if (cancellation.isCanceled()) { callback.onLayoutCancelled(); return; }
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                          CancellationSignal cancellation, WriteResultCallback callback) {
                // The requested page ranges are ignored: the whole PDF is copied and all pages are
                // reported as written, and any exception goes to onWriteFailed.
                try (InputStream in = new FileInputStream(pdf);
                     OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                    copy(in, out);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) { callback.onWriteFailed(e.getMessage()); }
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    /** Saves a copy to the public Downloads folder (Android 10+) or app storage. */
    public static Uri saveToDownloads(Context c, File src, String mime) {
        try {
            // On Android 10 (API 29) and later the file goes through MediaStore into a subfolder
            // of the public Downloads. Earlier versions write to the app-specific Downloads
            // directory and expose the file through FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = c.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, src.getName());
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/Maple Grove Academy");
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // If MediaStore refuses the insert, nothing is written and null is returned.
                if (uri == null) return null;
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = cr.openOutputStream(uri)) {
                    if (out == null) throw new IOException("No output stream");
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy removes the entry just inserted, so no empty or partial file stays.
                    cr.delete(uri, null, null);
                    return null;
                }
                return uri;
            } else {
                File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // This directory is null when external storage is not available.
                if (dir == null) return null;
                File dst = new File(dir, src.getName());
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                    copy(in, out);
                }
                // FileProvider throws unless a provider with this authority, the package name plus
                // ".files", covers the directory; the outer catch turns that into null.
                return FileProvider.getUriForFile(c, c.getPackageName() + ".files", dst);
            }
        } catch (Exception e) { return null; }
    }

    public static void openUri(Context c, Uri uri, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mime);
            // NEW_TASK lets a non-activity context start the viewer, and the read grant lets it
            // open a content Uri it does not own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
        } catch (Exception e) {
            // When no app can open the type, the user is only told the file was saved.
            UI.toast(c, "Saved to Downloads");
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // The copy runs in 16 KB chunks until read returns no bytes; closing both streams is left
        // to the caller.
        byte[] buf = new byte[16384];
        int r;
        while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
    }
}
