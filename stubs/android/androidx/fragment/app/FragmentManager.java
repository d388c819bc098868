// Stand-in for androidx.fragment.app.FragmentManager: wraps the activity's framework FragmentManager.
package androidx.fragment.app;

/** Finds fragments and starts transactions on the framework fragment manager. */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment f = manager.findFragmentByTag(tag);
        return f instanceof Fragment ? (Fragment) f : null;
    }
}
