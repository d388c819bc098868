// Stand-in for androidx.appcompat.app.AppCompatDelegate: the app-wide night mode, applied to each
// AppCompatActivity as it is attached.
package androidx.appcompat.app;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

/** Holds the default night mode. */
public final class AppCompatDelegate {
    public static final int MODE_NIGHT_NO = 1;
    private static int mode = -1; // follow the system

    private AppCompatDelegate() {}

    /** Sets the night mode of the activities created from now on. */
    public static void setDefaultNightMode(int nightMode) {
        mode = nightMode;
    }

    /** Overrides the activity's night bits when the light theme is forced; called from attachBaseContext. */
    static void apply(ContextThemeWrapper activity) {
        if (mode != MODE_NIGHT_NO) return;
        Configuration c = new Configuration();
        c.uiMode = Configuration.UI_MODE_NIGHT_NO;
        activity.applyOverrideConfiguration(c);
    }
}
