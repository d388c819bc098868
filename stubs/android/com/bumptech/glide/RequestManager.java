// Stand-in for com.bumptech.glide.RequestManager: makes a request for a URL.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.request.target.CustomTarget;

/** Makes image requests in one context. */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(context, url);
    }

    /** Cancels the target's load, if any, so that nothing more lands in it. */
    public void clear(CustomTarget<?> target) {
        RequestBuilder request = (RequestBuilder) target.getRequest();
        if (request != null) request.clear(target);
    }
}
