// Stand-in for androidx.appcompat.app.AppCompatActivity: a framework Activity with the support
// fragment manager and a Back dispatcher that the system Back goes through.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;

import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentManager;

/** Activity base of the app's screens. */
public class AppCompatActivity extends Activity {
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(this::finish);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppCompatDelegate.apply(this);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }
}
