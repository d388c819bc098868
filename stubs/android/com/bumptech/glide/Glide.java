// Stand-in for com.bumptech.glide.Glide: the entry point that starts image loads.
package com.bumptech.glide;

import android.app.Activity;
import android.view.View;

/** Starts loads for an activity or a view's context. */
public final class Glide {
    private Glide() {}

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }
}
