/*
 * Static helpers shared across screens for Android view binding, intents, sharing, date and number
 * formatting, small animations and JSON reading. Most view and intent helpers first screen input
 * with empty(), which treats null, blank and the literal text "null" alike, so missing server
 * fields hide a view or fall back to the logo image. Intent launchers catch
 * ActivityNotFoundException and fall back to a toast or, for maps, a web link through open().
 * Sharing a view as an image runs snapshot, then saveBitmap into the folder from sharedDir, then
 * shareFile. JSON helpers return empty lists or empty strings instead of null.
 */
package com.rallera.schoolofart.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.NumberFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.rallera.schoolofart.R;
import com.google.android.material.chip.Chip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UI {
    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private UI() {}

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest int; for
     * example 18 at density 2.75 gives 49.5, which rounds to 50.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static int color(Context c, int id) {
        return ContextCompat.getColor(c, id);
    }

    /**
     * True only for a non-null activity that is neither finishing nor destroyed; img and imgFit
     * use it to skip Glide loads into a dead screen.
     */
    public static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void toast(Context c, String msg) {
        if (c != null) Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(View v, boolean yes) {
        if (v != null) v.setVisibility(yes ? View.VISIBLE : View.GONE);
    }

    /**
     * Whitespace-only strings count as empty through trim, but "null" is matched exactly, so "
     * null " or "NULL" are not empty.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    /**
     * Hides the view for empty values so the layout collapses around it; otherwise it is made
     * visible with surrounding whitespace trimmed.
     */
    public static void text(TextView view, String value) {
        if (view == null) return;
        if (empty(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(value.trim());
        }
    }

    public static void img(ImageView view, String value) {
        if (view == null) return;
        Context context = view.getContext();
        // Views hosted by a finishing or destroyed activity are left untouched.
        if (context instanceof Activity && !alive((Activity) context)) return;
        // Empty URLs skip Glide and show the logo directly, the same drawable used when a load
        // fails.
        if (empty(value)) {
            view.setImageResource(R.drawable.logo_circle);
            return;
        }
        Glide.with(view).load(value)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.color.cream_2)
                .error(R.drawable.logo_circle)
                .transition(DrawableTransitionOptions.withCrossFade(260))
                .centerCrop()
                .into(view);
    }

    /**
     * Unlike img there is no empty check and no disk-cache strategy, and fitCenter shows the whole
     * image instead of cropping it.
     */
    public static void imgFit(ImageView view, String value) {
        if (view == null) return;
        Context context = view.getContext();
        if (context instanceof Activity && !alive((Activity) context)) return;
        Glide.with(view).load(value)
                .placeholder(R.color.cream_2)
                .error(R.drawable.logo_circle)
                .transition(DrawableTransitionOptions.withCrossFade(260))
                .fitCenter()
                .into(view);
    }

    public static void open(Context c, String raw) {
        if (empty(raw)) return;
        String url = raw.trim();
        // Values starting with # or / are treated as site-relative and joined to a fixed site
        // base; a leading # first gets a slash, so "#fees" becomes base + "/#fees".
        if (url.startsWith("#") || url.startsWith("/")) {
            url = "https://www.studio-portal.example" + (url.startsWith("/") ? url : "/" + url);
        }
        if (!url.startsWith("http")) url = "https://" + url;
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast(c, "No app found to open this link");
        }
    }

    public static void call(Context c, String phone) {
        if (empty(phone)) return;
        // Spaces, dashes and brackets are dropped and a leading plus is kept; ACTION_DIAL only
        // opens the dialer prefilled, so no call permission is needed.
        String clean = phone.replaceAll("[^0-9+]", "");
        try {
            c.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clean)));
        } catch (ActivityNotFoundException e) {
            toast(c, "No phone app found");
        }
    }

    public static void whatsapp(Context c, String phone, String message) {
        // A null phone becomes an empty string, and every non-digit, including a plus, is removed,
        // so after stripping only a bare ten-digit number gets the prefix below.
        String n = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        // Ten-digit numbers get the Indian country code.
        if (n.length() == 10) n = "91" + n;
        String url = "https://wa.me/" + n + (empty(message) ? "" : "?text=" + Uri.encode(message));
        // The message is URL-encoded and appended only when non-empty, and routing through open
        // gives the same toast when no app handles the link.
        open(c, url);
    }

    public static void email(Context c, String address, String subject) {
        if (empty(address)) return;
        // SENDTO with a mailto URI limits the choice to email apps; the subject extra is added
        // only when non-empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.trim()));
        if (!empty(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(c, "No email app found");
        }
    }

    public static void map(Context c, String address) {
        if (empty(address)) return;
        // A geo URI at 0,0 with a query asks a maps app to search the encoded address; if none
        // handles it, the same query is opened as a web maps link through open.
        Uri geo = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (ActivityNotFoundException e) {
            open(c, "https://maps.google.com/?q=" + Uri.encode(address));
        }
    }

    public static void shareText(Context c, String text) {
        // Wrapped in a chooser titled "Share via", so the user picks the target app each time.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        c.startActivity(Intent.createChooser(share, "Share via"));
    }

    public static void copy(Context c, String label, String value) {
        ClipboardManager cb = (ClipboardManager)
                c.getSystemService(Context.CLIPBOARD_SERVICE);
        // The "Copied" toast shows only when the clipboard service was obtained; label is the clip
        // description and value the copied text.
        if (cb != null) {
            cb.setPrimaryClip(ClipData.newPlainText(label, value));
            toast(c, "Copied");
        }
    }

    public static void shareFile(Context c, File file, String mime, String caption) {
        // getUriForFile throws IllegalArgumentException for files outside the provider's
        // configured paths; the read grant flag lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".files", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mime);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        if (!empty(caption)) share.putExtra(Intent.EXTRA_TEXT, caption);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(share, "Share"));
    }

    public static File sharedDir(Context c) {
        // Lives under the app cache directory, so the system may clear it; it is recreated on the
        // next call.
        File dir = new File(c.getCacheDir(), "shared");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static Bitmap snapshot(View view) {
        // Sizes are clamped to at least 1 because createBitmap rejects a zero width or height,
        // which a view reports before layout.
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill first so transparent parts of the view come out white in the saved PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    public static File saveBitmap(Context c, Bitmap bitmap, String name) throws IOException {
        // Overwrites any same-named file in the shared folder; PNG is lossless, so the quality
        // argument of 100 has no effect, and try-with-resources closes the stream even if compress
        // throws.
        File file = new File(sharedDir(c), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Accepts the yyyy-MM-dd pattern; any failure, including a null argument, yields null, which
     * each caller below maps to its own fallback.
     */
    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String day(String date) {
        // Two-digit day of month, or "--" when the input does not parse.
        Date d = parse(date);
        return d == null ? "--" : new SimpleDateFormat("dd", Locale.US).format(d);
    }

    public static String month(String date) {
        // Three-letter English month in upper case, or an empty string on bad input.
        Date d = parse(date);
        return d == null ? "" : new SimpleDateFormat("MMM", Locale.US).format(d).toUpperCase(Locale.US);
    }

    public static String niceDate(String date) {
        // Falls back to the raw input when it does not parse, or "" for null, so unexpected
        // formats still show something.
        Date d = parse(date);
        return d == null ? (date == null ? "" : date)
                : new SimpleDateFormat("dd MMM yyyy", Locale.US).format(d);
    }

    /**
     * Groups digits in the Indian style, so 1234567 becomes 12,34,567; if the ICU formatter
     * throws, the plain digits are returned.
     */
    public static String indian(long n) {
        try {
            return NumberFormat.getIntegerInstance(new Locale("en", "IN")).format(n);
        } catch (Exception e) {
            return String.valueOf(n);
        }
    }

    public static String cap(String value) {
        if (empty(value)) return "";
        // Uppercases only the first character and keeps the rest; leading spaces are not trimmed,
        // so " art" comes back unchanged.
        return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
    }

    /**
     * Animates from 0 to target over 1.6 seconds with a decelerating curve, formatting each frame
     * through indian plus the suffix; target 1500 with "+" ends on "1,500+".
     */
    public static void countUp(TextView view, int target, String suffix) {
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.setDuration(1600);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(a -> view.setText(indian((int) a.getAnimatedValue()) + suffix));
        animator.start();
    }

    public static void rise(View view, int index) {
        if (view == null) return;
        // Start state is set before animating so the view does not flash at its final position.
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 18));
        // Delay is 60 ms per index, capped at index 8, so long lists wait at most 480 ms.
        view.animate().alpha(1f).translationY(0f)
                .setStartDelay(Math.min(index, 8) * 60L)
                .setDuration(420)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }

    public static void typePill(TextView view, String type) {
        // Type is lower-cased for matching, so "EXAM" and "exam" style the same; empty shows
        // NOTICE and unknown types show their own name, both with the default colours.
        String t = empty(type) ? "notice" : type.toLowerCase(Locale.US);
        int bg, fg;
        switch (t) {
            case "exam":
                bg = R.color.saffron_tint; fg = R.color.saffron; break;
            case "result":
                bg = R.color.green_tint; fg = R.color.green_d; break;
            case "event":
                bg = R.color.blue_tint; fg = R.color.blue; break;
            default:
                bg = R.color.lime_tint; fg = R.color.ink; break;
        }
        pill(view, t.toUpperCase(Locale.US), bg, fg);
    }

    /**
     * bg and fg are colour resource ids, not colour values; a 100dp radius exceeds half the height
     * of a normal text pill, so its ends are fully rounded; the view is also forced visible,
     * undoing a GONE set by text().
     */
    public static void pill(TextView view, String label, int bg, int fg) {
        Context c = view.getContext();
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(c, 100));
        shape.setColor(color(c, bg));
        view.setBackground(shape);
        view.setTextColor(color(c, fg));
        view.setText(label);
        view.setVisibility(View.VISIBLE);
    }

    public static void tint(ImageView view, int colorId) {
        view.setImageTintList(ColorStateList.valueOf(color(view.getContext(), colorId)));
    }

    public static void divisionPill(TextView view, String division, boolean absent) {
        String d = division == null ? "" : division.toLowerCase(Locale.US);
        // The absent flag or an "ab"/"absent" division, in any case, wins over every later check.
        if (absent || d.equals("ab") || d.equals("absent")) {
            pill(view, "ABSENT", R.color.red_tint, R.color.red);
            return;
        }
        if (TextUtils.isEmpty(d)) {
            pill(view, "—", R.color.cream_2, R.color.muted);
            return;
        }
        // Matching is by substring on the lower-cased text while the pill shows the original
        // spelling; "fail" is tested before "first", so "failed first attempt" is styled as a
        // failure.
        if (d.contains("fail")) {
            pill(view, division, R.color.red_tint, R.color.red);
        } else if (d.contains("first") || d.contains("1st") || d.contains("distinction")) {
            pill(view, division, R.color.green_tint, R.color.green_d);
        } else {
            pill(view, division, R.color.gold_tint, R.color.ink);
        }
    }

    public static Chip chip(Context c, String label) {
        Chip chip = new Chip(c);
        chip.setText(label);
        chip.setCheckable(true);
        // With no check icon, selection can only be shown through the chip_bg and chip_text colour
        // resources.
        chip.setCheckedIconVisible(false);
        chip.setChipBackgroundColorResource(R.color.chip_bg);
        chip.setTextColor(ContextCompat.getColorStateList(c, R.color.chip_text));
        chip.setChipStrokeColorResource(R.color.line_strong);
        chip.setChipStrokeWidth(dp(c, 1));
        return chip;
    }

    public static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects are skipped, so the result may be shorter than the
            // array.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) out.add(obj);
        }
        return out;
    }

    public static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        // Keeps every index; a JSON null comes back as the text "null", which empty() treats as
        // empty.
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    public static String s(JSONObject object, String name) {
        // isNull covers both a missing key and an explicit JSON null, so neither returns the text
        // "null".
        if (object == null || object.isNull(name)) return "";
        return clean(object.optString(name, ""));
    }

    // Turns literal escape sequences in server text into real line breaks and spaces.
    public static String clean(String value) {
        // Order matters: the literal \r\n pair is replaced before single \n and \r, so it becomes
        // one line break instead of two; literal \t becomes a single space.
        if (value == null) return "";
        return value
                .replace("\\r\\n", "\n")
                .replace("\\n", "\n")
                .replace("\\r", "\n")
                .replace("\\t", " ");
    }
}
