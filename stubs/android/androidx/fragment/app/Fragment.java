// Stand-in for androidx.fragment.app.Fragment: the framework Fragment plus the require* getters.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/** A framework fragment whose require* getters throw when the value is missing. */
public class Fragment extends android.app.Fragment {

    public final Context requireContext() {
        Context c = getContext();
        if (c == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return c;
    }

    public final Activity requireActivity() {
        Activity a = getActivity();
        if (a == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return a;
    }

    public final View requireView() {
        View v = getView();
        if (v == null) throw new IllegalStateException("Fragment " + this + " did not return a View.");
        return v;
    }
}
