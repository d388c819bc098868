// Stand-in for androidx.core.content.ContextCompat: the Context colour getters.
package androidx.core.content;

import android.content.Context;
import android.content.res.ColorStateList;

/** Colour look-ups through the context's theme. */
public final class ContextCompat {
    private ContextCompat() {}

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }
}
