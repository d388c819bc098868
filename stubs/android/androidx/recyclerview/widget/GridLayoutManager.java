// Stand-in for androidx.recyclerview.widget.GridLayoutManager: vertical rows of spanCount equal
// columns.
package androidx.recyclerview.widget;

import android.content.Context;

/** Lays items out in rows of spanCount columns. */
public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(RecyclerView.VERTICAL, spanCount);
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
    }
}
