// Stand-in for the device's PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric
// lacks: each page gets a canvas on a bitmap of its size, and writeTo writes a valid PDF with the
// finished pages at their sizes (blank, as the host draws nothing a PDF could hold).
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfWriter {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(),
                Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
    }

    /** Catalog, page tree, one page object per finished page, and the cross-reference table. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("");
        for (PdfDocument.PageInfo p : pages) {
            kids.append(objs.size() + 1).append(" 0 R ");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + p.getPageWidth() + " "
                    + p.getPageHeight() + "] /Resources << >> >>");
        }
        objs.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
