// Stand-in for com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions: a cross-fade.
package com.bumptech.glide.load.resource.drawable;

/** Fades a loaded image in over the placeholder. */
public final class DrawableTransitionOptions {
    /** Fade length in milliseconds. */
    public final int duration;

    private DrawableTransitionOptions(int duration) {
        this.duration = duration;
    }

    public static DrawableTransitionOptions withCrossFade(int duration) {
        return new DrawableTransitionOptions(duration);
    }
}
