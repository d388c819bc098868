// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: says how RecyclerView lays out its
// items (a vertical or horizontal line) and finds the last visible one.
package androidx.recyclerview.widget;

import android.content.Context;

/** Lays items out in one line, or in rows of spans columns (GridLayoutManager). */
public class LinearLayoutManager {
    final int orientation;
    final int spans;
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
        this(RecyclerView.VERTICAL, 1);
    }

    /** Reverse layouts are not supported. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this(orientation, 1);
        if (reverseLayout) throw new UnsupportedOperationException("reverse layout");
    }

    LinearLayoutManager(int orientation, int spans) {
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        this.orientation = orientation;
        this.spans = spans;
    }

    /** The adapter position of the last item shown, at least in part; NO_POSITION when none. */
    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.lastVisible();
    }
}
