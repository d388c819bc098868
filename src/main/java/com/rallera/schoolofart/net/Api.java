/*
 * Sends JSON requests on a four-thread pool and posts every callback to the main thread. get first
 * delivers a disk-cached copy keyed by the MD5 of the full URL, then the network reply, which it
 * writes back to the cache. getFresh and post skip the cache. request turns HTTP status, the
 * body's "ok" flag and connection failures into one ApiException type. init must run first: until
 * it does, the cache is skipped and isOnline reports true.
 */
package com.rallera.schoolofart.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.rallera.schoolofart.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiny networking layer: JSON over HttpURLConnection, a cached stale-while-revalidate
 * GET (so screens open instantly from cache and refresh in the background), and an
 * asynchronous POST for form submissions.
 */
public final class Api {

    // The system property api.url, when set, points the app at another server (a device has none).
    private static final String BASE = System.getProperty("api.url", BuildConfig.API_URL);
    /**
     * Sent as the X-App-Key header on every request.
     */
    private static final String APP_KEY = BuildConfig.API_KEY;

    /**
     * Shared by all calls, so at most four requests run at once and later ones queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Holds the application context from init, so this static field keeps no activity alive.
     */
    private static Context app;

    private Api() {}

    public static void init(Context c) { app = c.getApplicationContext(); }

    /** A callback that may be delivered twice: first from cache (fromCache=true),
     *  then again once the network responds (fromCache=false). */
    public interface Callback {
        void onSuccess(JSONObject data, boolean fromCache);
        void onError(String message);
    }

    // ---------- public API ----------

    public static String url(String route, Map<String, String> params) {
        // The route travels as query parameter "r" on the base URL, and entries with null values
        // are dropped. Route "about" with no params yields BASE?r=about.
        Uri.Builder b = Uri.parse(BASE).buildUpon().appendQueryParameter("r", route);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) b.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return b.build().toString();
    }

    /** GET with cache: returns cached JSON immediately (if any), then network result. */
    public static void get(String route, Map<String, String> params, Callback cb) {
        // The built URL both addresses the request and keys the cache file. The same route and
        // params in the same order map to the same cache entry.
        final String u = url(route, params);
        final JSONObject cached = readCache(u);
        // The cache is read from disk on the calling thread. Delivery is posted, so the callback
        // runs after get returns.
        if (cached != null) MAIN.post(() -> cb.onSuccess(cached, true));

        POOL.execute(() -> {
            try {
                JSONObject j = request("GET", u, null);
                // The cache is overwritten only on success, so a failed refresh leaves the
                // previous copy in place.
                writeCache(u, j);
                MAIN.post(() -> cb.onSuccess(j, false));
            } catch (ApiException e) {
                // When cached data was already delivered, only errors reported by the
                // server are passed on.
                if (cached == null || e.fromServer) {
                    MAIN.post(() -> cb.onError(e.getMessage()));
                }
            }
        });
    }

    /** GET bypassing the cache—only the network result is delivered. */
    public static void getFresh(String route, Map<String, String> params, Callback cb) {
        // Neither reads nor writes the cache.
        final String u = url(route, params);
        POOL.execute(() -> {
            try {
                JSONObject j = request("GET", u, null);
                MAIN.post(() -> cb.onSuccess(j, false));
            } catch (ApiException e) {
                MAIN.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** POST JSON body; returns server JSON or an error. */
    public static void post(String route, JSONObject body, Callback cb) {
        final String u = url(route, null);
        POOL.execute(() -> {
            try {
                JSONObject j = request("POST", u, body.toString());
                MAIN.post(() -> cb.onSuccess(j, false));
            } catch (ApiException e) {
                MAIN.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Any exception, including a null app before init, makes this return true. request then
     * reports "Could not reach the server" rather than "offline".
     */
    public static boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    // ---------- internals ----------

    static final class ApiException extends Exception {
        /**
         * True when the server replied, even with an error or an unparsable body; false when no
         * reply was obtained.
         */
        final boolean fromServer;
        ApiException(String m, boolean fromServer) { super(m); this.fromServer = fromServer; }
    }

    private static JSONObject request(String method, String u, String body) throws ApiException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setRequestMethod(method);
            // Timeouts are 15 s to connect and 25 s to read. Exceeding either lands in the generic
            // catch below as a reach failure.
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-App-Key", APP_KEY);
            c.setRequestProperty("User-Agent", "MapleApp/1.0.0 (Android)");

            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count; "₹" alone counts as
                // 3 bytes.
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }

            int code = c.getResponseCode();
            // Status 400 and up is read from the error stream. A null stream becomes "", which
            // then fails JSON parsing.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : readAll(in);

            JSONObject j;
            try { j = new JSONObject(text); } catch (JSONException pe) {
                // An unparsable body with status 503 gives "Server error (503)…"; with status 200
                // it gives the generic unexpected-reply message.
                throw new ApiException(code >= 400 ? "Server error (" + code + "). Please try again later."
                        : "Unexpected reply from the server.", true);
            }
            // The body's "ok" flag overrides the HTTP status: a 200 reply with
            // {"ok":false,"error":"X"} fails with "X". With no flag, the status decides (below 400
            // succeeds).
            boolean ok = j.optBoolean("ok", code < 400);
            if (!ok) throw new ApiException(j.optString("error", "Something went wrong. Please try again."), true);
            return j;
        } catch (ApiException ae) {
            // Rethrown as is, so the catch-all below does not relabel server errors as
            // connectivity errors.
            throw ae;
        } catch (Exception e) {
            boolean online = isOnline();
            throw new ApiException(online ? "Could not reach the server. Please try again."
                    : "You are offline. Please check your internet connection.", false);
        } finally {
            // Runs on every path, including the thrown ones.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Buffers the whole stream in memory, closes it, then decodes it as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    // ---------- disk cache ----------

    private static File cacheFile(String u) {
        // Entries live under the app cache directory in "api", created on first use.
        File dir = new File(app.getCacheDir(), "api");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, md5(u) + ".json");
    }

    /**
     * A missing file, unreadable file or invalid JSON all count as no cache.
     */
    private static JSONObject readCache(String u) {
        if (app == null) return null;
        File f = cacheFile(u);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new JSONObject(readAll(in));
        } catch (Exception e) { return null; }
    }

    /**
     * Write failures are silently ignored; an existing entry is overwritten.
     */
    private static void writeCache(String u, JSONObject j) {
        if (app == null) return;
        try (FileOutputStream out = new FileOutputStream(cacheFile(u))) {
            out.write(j.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // "%02x" on a byte gives two lowercase hex digits even for negative bytes, so the name
            // is 32 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    // ---------- helpers for building param maps ----------

    /** Build a Map from alternating key, value pairs; a trailing unpaired key is ignored. */
    public static Map<String, String> params(String... kv) {
        // params("id","5","page") gives {id=5}. The LinkedHashMap keeps insertion order, which
        // keeps URLs and cache keys stable.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
