// Stand-in for com.bumptech.glide.request.target.CustomTarget: where a load delivers its drawables.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

/** Receives the placeholder, then the loaded resource or the error drawable. */
public abstract class CustomTarget<Z> {
    private Object request;

    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

    public abstract void onLoadCleared(Drawable placeholder);

    public void onLoadStarted(Drawable placeholder) {}

    public void onLoadFailed(Drawable errorDrawable) {}

    /** The load that delivers into this target, or null once it is cleared. */
    public void setRequest(Object request) {
        this.request = request;
    }

    public Object getRequest() {
        return request;
    }
}
