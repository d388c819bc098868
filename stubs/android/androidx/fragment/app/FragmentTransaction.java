// Stand-in for androidx.fragment.app.FragmentTransaction: wraps a framework FragmentTransaction. Custom
// animations are view animations (R.anim), played on the fragments' views after the commit.
package androidx.fragment.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Adds, shows and hides fragments; each keeps the animation set when it was added to the transaction. */
public class FragmentTransaction {
    private final android.app.FragmentTransaction tx;
    private final Map<Fragment, Integer> animations = new LinkedHashMap<>();
    private int enter, exit;

    FragmentTransaction(android.app.FragmentTransaction tx) {
        this.tx = tx;
    }

    /** View animations for the fragments added or shown (enter) and hidden (exit) from now on. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        this.enter = enter;
        this.exit = exit;
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        tx.add(containerViewId, fragment, tag);
        animations.put(fragment, enter);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        tx.show(fragment);
        animations.put(fragment, enter);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        tx.hide(fragment);
        animations.put(fragment, exit);
        return this;
    }

    public void commitNowAllowingStateLoss() {
        tx.commitNowAllowingStateLoss();
        for (Map.Entry<Fragment, Integer> e : animations.entrySet()) animate(e.getKey(), e.getValue());
    }

    /** Plays anim on the fragment's view. A hidden fragment's view stays on screen until its animation ends. */
    private static void animate(Fragment f, int anim) {
        View v = f.getView();
        if (anim == 0 || v == null) return;
        Animation a = AnimationUtils.loadAnimation(v.getContext(), anim);
        if (f.isHidden()) {
            v.setVisibility(View.VISIBLE);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    if (f.isHidden()) v.setVisibility(View.GONE);
                }
            });
        }
        v.startAnimation(a);
    }
}
