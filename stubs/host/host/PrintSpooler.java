// Stand-in for the device's print spooler behind android.print.PrintManager.print, which Robolectric
// lacks: runs the adapter's onStart, onLayout and onWrite into cache/print/JOBNAME.pdf (removed when
// the write fails), then onFinish.
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {

    /** The spooled file is the result; no print job is tracked, so this returns null. */
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print");
        File out = new File(dir, name + ".pdf");
        CancellationSignal cancel = new CancellationSignal();
        boolean[] done = {false, false};
        adapter.onStart();
        adapter.onLayout(null, attributes, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { done[0] = true; }
        }, new Bundle());
        if (done[0] && (dir.isDirectory() || dir.mkdirs()) && (!out.exists() || out.delete())) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, cancel,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFinished(PageRange[] pages) { done[1] = true; }
                        });
            } catch (IOException ignored) {
                // An unwritable spool file counts as a failed write.
            }
            if (!done[1]) out.delete();
        }
        adapter.onFinish();
        return null;
    }
}
