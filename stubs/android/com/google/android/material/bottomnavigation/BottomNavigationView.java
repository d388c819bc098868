// Stand-in for com.google.android.material.bottomnavigation.BottomNavigationView: a row with one
// tappable icon-and-title cell per item of the layout's app:menu.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Bottom tabs from a menu resource; the first item starts selected. The selected item is saved with
 * the view hierarchy and restored without telling the listener.
 */
public class BottomNavigationView extends LinearLayout {
    /** Asked when another item is chosen; returning true selects it. */
    public interface OnItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    /** Told when the selected item is chosen again. */
    public interface OnItemReselectedListener {
        void onNavigationItemReselected(MenuItem item);
    }

    private final Menu menu;
    private int selectedId = View.NO_ID;
    private OnItemSelectedListener selectedListener;
    private OnItemReselectedListener reselectedListener;

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A PopupMenu is the public way to get an empty framework Menu to inflate into.
        menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView cell = new TextView(context);
            cell.setText(item.getTitle());
            cell.setGravity(Gravity.CENTER);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            cell.setOnClickListener(v -> setSelectedItemId(item.getItemId()));
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        if (menu.size() > 0) select(menu.getItem(0).getItemId());
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnItemReselectedListener(OnItemReselectedListener listener) {
        reselectedListener = listener;
    }

    /** Chooses the item as a tap does. */
    public void setSelectedItemId(int id) {
        MenuItem item = menu.findItem(id);
        if (item == null) return;
        if (id == selectedId) {
            if (reselectedListener != null) reselectedListener.onNavigationItemReselected(item);
        } else if (selectedListener == null || selectedListener.onNavigationItemSelected(item)) {
            select(id);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("view", super.onSaveInstanceState());
        state.putInt("selected", selectedId);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle saved = (Bundle) state;
        super.onRestoreInstanceState(saved.getParcelable("view"));
        select(saved.getInt("selected"));
    }

    private void select(int id) {
        selectedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            boolean on = menu.getItem(i).getItemId() == id;
            getChildAt(i).setSelected(on);
            getChildAt(i).setAlpha(on ? 1f : 0.6f);
        }
    }
}
