// Stand-in for com.bumptech.glide.RequestManager: makes a request for a URL.
package com.bumptech.glide;

import android.content.Context;

/** Makes image requests in one context. */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(context, url);
    }
}
