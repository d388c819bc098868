// Stand-in for com.bumptech.glide.request.transition.Transition: the type a target is handed.
package com.bumptech.glide.request.transition;

/** How a resource is shown; the stand-in passes none (null). */
public interface Transition<R> {
}
