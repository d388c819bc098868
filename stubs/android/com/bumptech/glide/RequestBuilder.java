// Stand-in for com.bumptech.glide.RequestBuilder: shows the placeholder, downloads and decodes the
// image off the main thread, then shows it (or the error drawable) on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One image load: its options, then into() runs it. */
public class RequestBuilder {
    /** Daemon threads, so pending loads never keep the process alive. */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "image-loader");
        t.setDaemon(true);
        return t;
    });
    /** Recently decoded images by URL, so a view bound again shows its image at once. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(24);

    private final Context context;
    private final String url;
    private int placeholder;
    private int error;
    private int fadeMs;
    private ImageView.ScaleType scaleType;

    RequestBuilder(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** Accepted; images are kept only in the small memory cache. */
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    /** Shown while loading: a drawable or colour resource. */
    public RequestBuilder placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    /** Shown when the load fails: a drawable or colour resource. */
    public RequestBuilder error(int resId) {
        error = resId;
        return this;
    }

    public RequestBuilder transition(DrawableTransitionOptions options) {
        fadeMs = options.duration;
        return this;
    }

    public RequestBuilder centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public RequestBuilder fitCenter() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    /** Loads into the view, first clearing the load it was given before (kept in its tag). */
    public void into(ImageView view) {
        if (scaleType != null) view.setScaleType(scaleType);
        if (view.getTag() instanceof CustomTarget) new RequestManager(context).clear((CustomTarget<?>) view.getTag());
        view.setTag(into(new CustomTarget<Drawable>() {
            private boolean waited;

            @Override public void onLoadStarted(Drawable placeholder) {
                waited = true;
                view.setImageDrawable(placeholder);
            }

            @Override public void onResourceReady(Drawable d, Transition<? super Drawable> t) {
                if (waited && fadeMs > 0) {
                    Drawable from = view.getDrawable();
                    TransitionDrawable fade = new TransitionDrawable(
                            new Drawable[]{from != null ? from : new ColorDrawable(0), d});
                    fade.setCrossFadeEnabled(true);
                    fade.startTransition(fadeMs);
                    d = fade;
                }
                view.setImageDrawable(d);
            }

            @Override public void onLoadFailed(Drawable errorDrawable) {
                view.setImageDrawable(errorDrawable);
            }

            @Override public void onLoadCleared(Drawable placeholder) {
                view.setImageDrawable(placeholder);
            }
        }));
    }

    /**
     * Loads into the target and returns it: the placeholder first unless cached, then the image or
     * the error, unless the target is cleared first.
     */
    public CustomTarget<Drawable> into(CustomTarget<Drawable> target) {
        target.setRequest(this);
        Bitmap cached = url == null ? null : CACHE.get(url);
        if (cached != null) {
            target.onResourceReady(new BitmapDrawable(context.getResources(), cached), null);
            return target;
        }
        target.onLoadStarted(drawable(placeholder));
        Handler main = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            Bitmap bitmap = fetch();
            main.post(() -> {
                if (target.getRequest() != this) return;
                if (bitmap == null) {
                    target.onLoadFailed(drawable(error));
                    return;
                }
                CACHE.put(url, bitmap);
                target.onResourceReady(new BitmapDrawable(context.getResources(), bitmap), null);
            });
        });
        return target;
    }

    /** Stops delivering into the target, which drops its drawable for the placeholder. */
    void clear(CustomTarget<?> target) {
        target.setRequest(null);
        target.onLoadCleared(drawable(placeholder));
    }

    /** Downloads (http, https) or opens (file, content) the URL and decodes it; null on failure. */
    private Bitmap fetch() {
        if (url == null || url.isEmpty()) return null;
        try {
            InputStream in;
            if (url.startsWith("http")) {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = context.getContentResolver().openInputStream(Uri.parse(url));
            }
            try (InputStream s = in) {
                return BitmapFactory.decodeStream(s);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A colour resource loads as a ColorDrawable; 0 means none. */
    private Drawable drawable(int resId) {
        return resId == 0 ? null : context.getDrawable(resId);
    }
}
