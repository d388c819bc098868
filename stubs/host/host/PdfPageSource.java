// Stand-in for the device's PDF engine behind android.graphics.pdf.PdfRenderer (its PdfProcessor),
// which Robolectric lacks: reads the page count and page sizes (MediaBox) from the file; pages
// render blank.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Scans the raw file text with regular expressions, so unlike the device engine it lists pages in
 * file order, not page-tree order, and misses pages inside compressed object streams.
 */
@Implements(PdfProcessor.class)
public class PdfPageSource {
    private static final Pattern OBJ = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    /** Width and height of each page, in points. */
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__() {}

    /** Reads the file without closing it (PdfRenderer owns the descriptor). */
    @Implementation
    protected void create(ParcelFileDescriptor in, LoadParams params) throws IOException {
        @SuppressWarnings("resource")
        String text = new String(new FileInputStream(in.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF file");
        Matcher inherited = BOX.matcher(text);
        // Pages lacking a MediaBox take the file's first one, not their page tree's inherited box.
        int[] fallback = inherited.find() ? size(inherited) : null;
        for (Matcher m = OBJ.matcher(text); m.find(); ) {
            if (!PAGE.matcher(m.group(1)).find()) continue;
            Matcher box = BOX.matcher(m.group(1));
            int[] s = box.find() ? size(box) : fallback;
            if (s == null) throw new IOException("Page without a MediaBox");
            sizes.add(s);
        }
        if (sizes.isEmpty()) throw new IOException("No pages in the PDF file");
    }

    private static int[] size(Matcher m) {
        return new int[]{Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))};
    }

    @Implementation
    protected int getNumPages() { return sizes.size(); }

    @Implementation
    protected int getPageWidth(int page) { return sizes.get(page)[0]; }

    @Implementation
    protected int getPageHeight(int page) { return sizes.get(page)[1]; }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
                              boolean renderFormFields) {}

    @Implementation
    protected void retainPage(int page) {}

    @Implementation
    protected void releasePage(int page) {}

    @Implementation
    protected void ensurePdfDestroyed() {}
}
