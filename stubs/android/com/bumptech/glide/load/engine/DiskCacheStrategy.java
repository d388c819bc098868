// Stand-in for com.bumptech.glide.load.engine.DiskCacheStrategy: the one strategy the app names.
package com.bumptech.glide.load.engine;

/** How loaded images would be kept on disk; the stand-in keeps none. */
public enum DiskCacheStrategy {
    AUTOMATIC
}
