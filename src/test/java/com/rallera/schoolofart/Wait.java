package com.rallera.schoolofart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallera.schoolofart.net.Api;
import com.rallera.schoolofart.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import backend.Backend;

/** Test helpers: replies and images arrive from worker threads, so tests run the main looper until a condition holds. */
public final class Wait {
    private Wait() {}

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Stops the backend for a test of its absence. The app's request threads outlive a test, so a
     * reply that the test before asked for may land in this test's cache: it is let land, then dropped.
     */
    public static void backendDown() {
        Backend.stop();
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(Wait::inApi));
        File[] cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "api").listFiles();
        if (cached != null) for (File f : cached) f.delete();
    }

    private static boolean inApi(StackTraceElement[] stack) {
        for (StackTraceElement e : stack) if (e.getClassName().startsWith(Api.class.getName())) return true;
        return false;
    }

    /** A server on a free local port that answers every request with body once hold is released; returns its URL. */
    public static String serve(byte[] body, CountDownLatch hold) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** Waits until the screen under v has hidden its loading and error box. */
    public static void loaded(View v) {
        until(() -> v.findViewById(R.id.stateBox).getVisibility() == View.GONE);
    }

    /** Starts the app's MainActivity, taps the bottom tab navId and returns its fragment's view. */
    public static View tab(int navId, String tag) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(navId);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** As a user picks: taps the dropdown, then the item with this text in its list. */
    public static void pick(View root, int id, String item) {
        AutoCompleteTextView dd = root.findViewById(id);
        if (!dd.isEnabled()) throw new AssertionError("dropdown disabled");
        dd.performClick();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(items.getItem(i))) list.performItemClick(items.getView(i, null, list), i, i);
        if (!item.equals(dd.getText().toString())) throw new AssertionError("no item " + item);
    }

    /** The texts of the shown TextViews under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
