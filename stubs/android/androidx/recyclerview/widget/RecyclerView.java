// Stand-in for androidx.recyclerview.widget.RecyclerView: a view per item (no recycling) as its
// children, laid out as its LinearLayoutManager or GridLayoutManager says; it scrolls (drag and
// fling) when they overflow it and reports scrolling to listeners; data changes rebind the items.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/** A scrolling list or grid of adapter items. */
public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override public void onChanged() { sync(); }
    };
    private final OverScroller flinger;
    private final VelocityTracker velocity = VelocityTracker.obtain();
    private final int touchSlop, minFling, maxFling;
    private Adapter<?> adapter;
    private LinearLayoutManager layout;
    /** Length of the laid out items along the scroll axis, padding included. */
    private int length;
    private int last, downAcross;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flinger = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        // A new RecyclerView lays its items out as a vertical list with no layout manager set,
        // unlike the library, where a RecyclerView without a layout manager lays out and shows
        // nothing.
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        layout = manager;
        manager.recyclerView = this;
        scrollTo(0, 0);
        requestLayout();
    }

    public void setAdapter(Adapter<?> a) {
        if (adapter != null) adapter.unregisterAdapterDataObserver(observer);
        adapter = a;
        if (a != null) a.registerAdapterDataObserver(observer);
        holders.clear();
        sync();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /**
     * Brings the children in line with the adapter: the holder of each position is kept while its
     * view type stays, and is bound again.
     */
    private void sync() {
        // A holder and a view are made for every item at once, and all of them stay as children,
        // unlike the library, which only makes views for the items on screen and recycles them as
        // they scroll. The rebind happens right away inside the notify call, where the library
        // waits for the next layout.
        int n = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            int type = adapter.getItemViewType(i);
            if (i == holders.size()) holders.add(null);
            ViewHolder h = holders.get(i);
            if (h == null || h.type != type) holders.set(i, h = adapter.createViewHolder(this, type));
            adapter.bindViewHolder(h, i);
            if (getChildAt(i) != h.itemView) {
                if (h.itemView.getParent() != null) ((ViewGroup) h.itemView.getParent()).removeView(h.itemView);
                addView(h.itemView, i);
            }
        }
        holders.subList(n, holders.size()).clear();
        removeViews(n, getChildCount() - n);
    }

    private boolean vertical() {
        return layout.orientation == VERTICAL;
    }

    /** The last position whose view shows, at least in part. */
    int lastVisible() {
        int start = vertical() ? getScrollY() : getScrollX();
        int end = start + (vertical() ? getHeight() : getWidth());
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            if ((vertical() ? c.getTop() : c.getLeft()) < end && (vertical() ? c.getBottom() : c.getRight()) > start) return i;
        }
        return NO_POSITION;
    }

    /** Items of a vertical list or grid get the width of their column; the scroll axis is unbounded. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int span = layout.spans, pads = getPaddingLeft() + getPaddingRight();
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int column = span == 1 ? widthSpec : MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(widthSpec) - pads) / span + pads, MeasureSpec.EXACTLY);
        int cross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            if (vertical()) {
                measureChildWithMargins(c, column, 0, free, 0);
                cross = Math.max(cross, c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            } else {
                measureChildWithMargins(c, free, 0, heightSpec, 0);
                cross = Math.max(cross, c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        int along = flow(false);
        setMeasuredDimension(
                resolveSize(vertical() ? cross * span + pads : along, widthSpec),
                resolveSize(vertical() ? along : cross + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        length = flow(true);
        scrollAlong(0);
    }

    /**
     * Walks the items one after another along the scroll axis, in rows of span columns for a grid,
     * laying each out when asked; returns the length they take.
     */
    private int flow(boolean doLayout) {
        int span = layout.spans, column = (getWidth() - getPaddingLeft() - getPaddingRight()) / span;
        int pos = vertical() ? getPaddingTop() : getPaddingLeft(), line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            if (doLayout) {
                int x = (vertical() ? getPaddingLeft() + i % span * column : pos) + lp.leftMargin;
                int y = (vertical() ? pos : getPaddingTop()) + lp.topMargin;
                c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
            }
            line = Math.max(line, vertical() ? c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            if (i % span == span - 1 || i == getChildCount() - 1) {
                pos += line;
                line = 0;
            }
        }
        return pos + (vertical() ? getPaddingBottom() : getPaddingRight());
    }

    /** How far the items can scroll. */
    private int range() {
        return Math.max(0, length - (vertical() ? getHeight() : getWidth()));
    }

    private int scrollPos() {
        return vertical() ? getScrollY() : getScrollX();
    }

    /** Scrolls by d pixels along the axis, kept within the range. */
    private void scrollAlong(int d) {
        int to = Math.max(0, Math.min(scrollPos() + d, range()));
        if (vertical()) scrollTo(0, to);
        else scrollTo(to, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners only get onScrolled, and only when the scroll offset moves. The library also
        // reports scroll-state changes, and it calls onScrolled with zero deltas when the visible
        // range changes after a layout.
        for (OnScrollListener s : scrollListeners) s.onScrolled(this, l - oldl, t - oldt);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? length : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : length;
    }

    @Override
    public void computeScroll() {
        if (!flinger.computeScrollOffset()) return;
        scrollAlong(flinger.getCurrY() - scrollPos());
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return drag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        drag(e);
        return range() > 0;
    }

    /**
     * Follows a gesture: a move along the scroll axis past the touch slop drags the items with the
     * finger, and a fast release flings them. Returns whether a drag is under way.
     */
    private boolean drag(MotionEvent e) {
        int at = (int) (vertical() ? e.getY() : e.getX()), across = (int) (vertical() ? e.getX() : e.getY());
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) velocity.clear();
        velocity.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                flinger.forceFinished(true);
                last = at;
                downAcross = across;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(last - at) > touchSlop && Math.abs(last - at) > Math.abs(across - downAcross)
                        && range() > 0) {
                    dragging = true;
                    last = at;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollAlong(last - at);
                    last = at;
                }
                break;
            case MotionEvent.ACTION_UP:
                velocity.computeCurrentVelocity(1000, maxFling);
                float v = vertical() ? velocity.getYVelocity() : velocity.getXVelocity();
                if (dragging && Math.abs(v) > minFling) {
                    flinger.fling(0, scrollPos(), 0, (int) -v, 0, 0, 0, range());
                    postInvalidateOnAnimation();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** Items inflated with this view as parent get RecyclerView.LayoutParams. */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** Layout params of an item view, with margins. */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Holds the view of one item. */
    public abstract static class ViewHolder {
        public final View itemView;
        int type;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    /** Told when the adapter's data changes. */
    public abstract static class AdapterDataObserver {
        public abstract void onChanged();
    }

    /** Told when the items scroll, by dx and dy pixels. */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }

    /** Makes and binds the views of the items. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.type = viewType;
            return holder;
        }

        /** Binds a holder this adapter created. */
        @SuppressWarnings("unchecked")
        public final void bindViewHolder(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) { observers.add(observer); }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { observers.remove(observer); }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : observers) o.onChanged();
        }

        /**
         * Any single-item or range notice rebinds every item, with no item animation, unlike the
         * library, which updates only the positions named.
         */
        public final void notifyItemChanged(int position) { notifyDataSetChanged(); }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) { notifyDataSetChanged(); }
    }
}
