// Stand-in for androidx.activity.OnBackPressedDispatcher: hands Back to the last added enabled
// callback, else runs the fallback (the activity finishes).
package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Dispatches Back to the callbacks, newest first. */
public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The owner is the activity this dispatcher belongs to; a destroyed owner adds nothing. */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        if (!owner.isDestroyed()) callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
