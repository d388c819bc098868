// Stand-in for androidx.core.content.res.ResourcesCompat: font resources through Resources.getFont.
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

/** Loads font resources. */
public final class ResourcesCompat {
    private ResourcesCompat() {}

    public static Typeface getFont(Context context, int id) {
        return context.getResources().getFont(id);
    }
}
