// Stand-in for androidx.recyclerview.widget.ConcatAdapter: shows the items of several adapters one
// after the other, each adapter's view types kept apart.
package androidx.recyclerview.widget;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The items of its adapters in order. */
public final class ConcatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RecyclerView.Adapter<?>> adapters;
    /** Each view type of this adapter is an adapter and one of its own view types. */
    private final List<RecyclerView.Adapter<?>> typeAdapters = new ArrayList<>();
    private final List<Integer> typeLocal = new ArrayList<>();

    @SafeVarargs
    public ConcatAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder>... adapters) {
        this.adapters = Arrays.asList(adapters);
        // Any change in one of the adapters is passed on as a whole-data change, unlike the
        // library's ConcatAdapter, which forwards item changes, insertions and removals shifted to
        // their position in the combined list.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
        };
        for (RecyclerView.Adapter<?> a : adapters) a.registerAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        int n = 0;
        for (RecyclerView.Adapter<?> a : adapters) n += a.getItemCount();
        return n;
    }

    @Override
    public int getItemViewType(int position) {
        for (RecyclerView.Adapter<?> a : adapters) {
            if (position < a.getItemCount()) {
                int local = a.getItemViewType(position);
                for (int t = 0; t < typeAdapters.size(); t++) {
                    if (typeAdapters.get(t) == a && typeLocal.get(t) == local) return t;
                }
                typeAdapters.add(a);
                typeLocal.add(local);
                return typeAdapters.size() - 1;
            }
            position -= a.getItemCount();
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typeAdapters.get(viewType).createViewHolder(parent, typeLocal.get(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (RecyclerView.Adapter<?> a : adapters) {
            if (position < a.getItemCount()) {
                a.bindViewHolder(holder, position);
                return;
            }
            position -= a.getItemCount();
        }
        throw new IndexOutOfBoundsException("position " + position);
    }
}
