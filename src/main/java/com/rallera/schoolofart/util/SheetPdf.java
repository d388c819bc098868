/*
 * Draws a result table from JSON rows onto landscape pages of 842 × 595 points, the A4 size turned
 * sideways, and writes the PDF into the shared directory. A do-while loop starts a page, draws the
 * board and sheet header on page one only, then a column header, as many rows as fit and a footer,
 * and it repeats while rows remain, so an empty row list still gives one page. Column titles, keys
 * and widths come from the parallel arrays, scaled to the page width. clip cuts each cell to its
 * column with an ellipsis.
 */
package com.rallera.schoolofart.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import androidx.core.content.res.ResourcesCompat;

import com.rallera.schoolofart.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/** Renders a result sheet as a landscape PDF, paging through all rows. */
public final class SheetPdf {
    private SheetPdf() {}

    /**
     * HEAD, KEYS and W are parallel arrays. Index h gives a column's title, JSON key and relative
     * width, so all three must keep the same length and order. Indices 2, 6 and 9 and the columns
     * from 6 on are also used below.
     */
    private static final String[] HEAD = {"S.No.", "Roll No.", "Name of the Student", "Father's Name",
            "Exam Appeared", "Subject", "Theory", "Oral", "Pract.", "Total", "Topper", "Division", "Distinction"};
    /**
     * Each key is read from a row through UI.s to fill the column with the same index.
     */
    private static final String[] KEYS = {"cert_no", "roll_no", "name", "father", "exam", "subject",
            "theory", "oral", "practical", "total", "topper", "division", "distinction"};
    /**
     * The widths add up to 802, exactly the 802 points between L and RT.
     */
    private static final float[] W = {36, 58, 118, 104, 84, 70, 40, 36, 40, 40, 50, 58, 68};

    public static File make(Context c, JSONObject board, JSONObject sheet, List<JSONObject> rows,
                            String generated, String fileName) throws IOException {
        // L and RT are the table's left and right edges, and ROW is the height of one data row.
        final int PW = 842, PH = 595, L = 20, RT = 822, ROW = 17;
        float sum = 0; for (float w : W) sum += w;
        // With the widths as they stand, k = 802 / 802 = 1, so each width is in points; changing
        // any width rescales every column to keep the table 802 points wide.
        float k = (RT - L) / sum;
        Typeface reg = ResourcesCompat.getFont(c, R.font.poppins_regular);
        Typeface bold = ResourcesCompat.getFont(c, R.font.poppins_bold);
        Typeface serif = ResourcesCompat.getFont(c, R.font.lora_semibold);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint line = new Paint();
        line.setColor(Color.parseColor("#D5DACB")); line.setStrokeWidth(0.6f);
        Paint fill = new Paint(); fill.setStyle(Paint.Style.FILL);
        // The logo may fail to decode, and it is drawn only when non-null.
        Bitmap logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_circle);

        PdfDocument doc = new PdfDocument();
        // i is the next row to draw and carries over between pages; no is the page number used in
        // PageInfo and the footer.
        int i = 0, no = 1;
        do {
            PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(PW, PH, no).create());
            Canvas cv = page.getCanvas();
            cv.drawColor(Color.WHITE);
            float y = 20;
            // Page one's header pushes the table down: y goes 20 → 80 → 92 → 104, then 114 if
            // counts exist, then 120.
            if (no == 1) {
                if (logo != null) cv.drawBitmap(logo, null, new RectF(L, y, L + 48, y + 48), p);
                p.setTypeface(serif); p.setTextSize(16); p.setColor(Color.parseColor("#2C7A31"));
                cv.drawText(UI.s(board, "name"), L + 58, y + 18, p);
                p.setTypeface(reg); p.setTextSize(8.5f); p.setColor(Color.parseColor("#5F6B59"));
                cv.drawText(UI.s(board, "address"), L + 58, y + 31, p);
                p.setTypeface(bold); p.setTextSize(9.5f); p.setColor(Color.parseColor("#0A1207"));
                String regno = UI.s(sheet, "registered_no");
                cv.drawText("Result Sheet of " + UI.s(sheet, "exam_title")
                                + "  ·  Academic Year – " + UI.s(sheet, "academic_year")
                                + (UI.empty(regno) ? "" : "  ·  Registered No.: " + regno),
                        L + 58, y + 45, p);
                y += 60;
                p.setTypeface(reg); p.setTextSize(8.5f); p.setColor(Color.parseColor("#1A1F16"));
                cv.drawText("Institute: " + UI.s(sheet, "institute") + "     Centre Place: "
                        + dash(UI.s(sheet, "centre_place")), L, y, p);
                y += 12;
                cv.drawText("Centre Superintendent: " + dash(UI.s(sheet, "superintendent"))
                        + "     District / State: " + UI.s(sheet, "district") + ", "
                        + UI.s(sheet, "state"), L, y, p);
                y += 12;
                // Counts are optional, and any missing number prints as 0 through optInt.
                JSONObject cn = sheet.optJSONObject("counts");
                if (cn != null) {
                    p.setTypeface(bold);
                    String t = "Certificates: " + cn.optInt("certificates")
                            + "    Topper Certificates: " + cn.optInt("toppers")
                            + "    Gold Medals: " + cn.optInt("gold")
                            + "    Absent: " + cn.optInt("absent")
                            + "    Total Students: " + cn.optInt("total");
                    cv.drawText(t, L, y, p); y += 10;
                }
                y += 6;
            }
            // table header
            fill.setColor(Color.parseColor("#0A1207"));
            // The header band is ROW + 2 = 19 points tall, and the data rows start right below it.
            cv.drawRect(L, y, RT, y + ROW + 2, fill);
            p.setTypeface(bold); p.setTextSize(7.5f); p.setColor(Color.parseColor("#C6F03C"));
            float x = L;
            for (int h = 0; h < HEAD.length; h++) {
                // Each title is clipped to its column width less 4 points and drawn 3 points in
                // from the column's left edge.
                cv.drawText(clip(p, HEAD[h], W[h] * k - 4), x + 3, y + 12, p);
                x += W[h] * k;
            }
            y += ROW + 2;
            p.setTypeface(reg); p.setTextSize(7.5f);
            int zebra = 0;
            // A row is drawn only while its bottom stays above PH − 34 = 561, keeping the footer
            // area clear. Later pages start rows at y = 39 and fit 30 rows; page one with counts
            // starts at 139 and fits 24.
            while (i < rows.size() && y + ROW < PH - 34) {
                JSONObject r = rows.get(i);
                // zebra restarts on every page, so each page's first row is plain and every second
                // row gets the light band.
                if ((zebra++ % 2) == 1) {
                    fill.setColor(Color.parseColor("#F2F4EA"));
                    cv.drawRect(L, y, RT, y + ROW, fill);
                }
                boolean absent = r.optBoolean("absent");
                x = L;
                for (int h = 0; h < KEYS.length; h++) {
                    String val = UI.s(r, KEYS[h]);
                    // For absent rows the mark columns 6 to 9 change: Theory shows "AB" and Oral,
                    // Pract. and Total are blank. Every column from 6 on, including Topper,
                    // Division and Distinction, is drawn in red.
                    if (absent && h >= 6 && h <= 9) val = (h == 6) ? "AB" : "";
                    p.setColor(absent && h >= 6 ? Color.parseColor("#D64541") : Color.parseColor("#1A1F16"));
                    // Name and Total are bold, and all other cells use the regular face.
                    p.setTypeface(h == 2 || h == 9 ? bold : reg);
                    cv.drawText(clip(p, val, W[h] * k - 4), x + 3, y + 12, p);
                    x += W[h] * k;
                }
                cv.drawLine(L, y + ROW, RT, y + ROW, line);
                y += ROW; i++;
            }
            // footer
            p.setTypeface(reg); p.setTextSize(7f); p.setColor(Color.parseColor("#8A9683"));
            // The footer sits 16 points above the bottom edge, below the 561-point limit on rows.
            cv.drawText("Generated on " + generated + " · Maple Grove Academy app · Page " + no,
                    L, PH - 16, p);
            doc.finishPage(page);
            no++;
        } while (i < rows.size());
        File f = new File(UI.sharedDir(c), fileName);
        // The document is closed even when writing fails, and the IOException still propagates.
        try (FileOutputStream out = new FileOutputStream(f)) { doc.writeTo(out); }
        finally { doc.close(); }
        return f;
    }

    /**
     * Values that UI.empty reports as empty print as an em dash.
     */
    private static String dash(String s) { return UI.empty(s) ? "—" : s; }

    /**
     * Null becomes "", and text that fits is returned unchanged; otherwise breakText counts the
     * characters that fit in the width left after the ellipsis, and the ellipsis is appended to
     * them.
     */
    private static String clip(Paint p, String s, float max) {
        if (s == null) return "";
        if (p.measureText(s) <= max) return s;
        int n = p.breakText(s, true, max - p.measureText("…"), null);
        return s.substring(0, Math.max(0, n)) + "…";
    }
}
