/*
 * Builds one small dot per pager page inside a LinearLayout and keeps the active dot in step with
 * a ViewPager2. attach clears old dots, removes the callback it stored earlier in the box's tag,
 * creates the dots and registers a page-change callback that calls select. select restyles every
 * child by its position, so calling attach again replaces the callback rather than adding a second
 * one.
 */
package com.rallera.schoolofart.util;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.rallera.schoolofart.R;

/** Draws pager dots in a LinearLayout and tracks the ViewPager2 position. */
public final class Dots {
    private Dots() {}

    public static void attach(LinearLayout box, ViewPager2 pager, int count, boolean onDark) {
        box.removeAllViews();
        // The tag holds the callback from a previous attach; without unregistering it, an old
        // callback would keep restyling this box.
        Object old = box.getTag();
        if (old instanceof ViewPager2.OnPageChangeCallback)
            pager.unregisterOnPageChangeCallback((ViewPager2.OnPageChangeCallback) old);
        box.setTag(null);
        // With zero or one page the box stays empty and untagged, and no callback is registered.
        if (count < 2) return;
        // Dot size is 7 dp in pixels, and each side margin is half of it by integer division, e.g.
        // 21 px gives 10 px margins.
        int h = UI.dp(box.getContext(), 7);
        for (int i = 0; i < count; i++) {
            View dot = new View(box.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(h, h);
            lp.setMargins(h / 2, 0, h / 2, 0);
            dot.setLayoutParams(lp);
            box.addView(dot);
        }
        select(box, 0, onDark);
        ViewPager2.OnPageChangeCallback cb = new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) { select(box, position, onDark); }
        };
        pager.registerOnPageChangeCallback(cb);
        box.setTag(cb);
        // The pager may already be on a later page; its current item is used only when it is below
        // count, otherwise the first dot is active.
        select(box, pager.getCurrentItem() < count ? pager.getCurrentItem() : 0, onDark);
    }

    /**
     * The dot at pos gets three times the width, e.g. 21 px becomes 63 px, and the others go back
     * to h; onDark picks the light drawables, otherwise the dark ones. A pos outside the child
     * range leaves every dot inactive.
     */
    private static void select(LinearLayout box, int pos, boolean onDark) {
        int h = UI.dp(box.getContext(), 7);
        for (int i = 0; i < box.getChildCount(); i++) {
            View dot = box.getChildAt(i);
            boolean active = i == pos;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
            lp.width = active ? h * 3 : h;
            dot.setLayoutParams(lp);
            if (onDark) dot.setBackgroundResource(active ? R.drawable.bg_dot_active : R.drawable.bg_dot);
            else dot.setBackgroundResource(active ? R.drawable.bg_dot_dark_active : R.drawable.bg_dot_dark);
        }
    }
}
