// Stand-in for androidx.activity.OnBackPressedCallback: a Back handler for OnBackPressedDispatcher.
package androidx.activity;

/** Handles Back while enabled. */
public abstract class OnBackPressedCallback {
    private final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() { return enabled; }

    public abstract void handleOnBackPressed();
}
