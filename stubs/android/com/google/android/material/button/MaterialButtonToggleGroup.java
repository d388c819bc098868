// Stand-in for com.google.android.material.button.MaterialButtonToggleGroup: a LinearLayout of
// buttons with one checked at a time (the checked button is marked selected).
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Buttons in a row; tapping one checks it and unchecks the one checked before. */
public class MaterialButtonToggleGroup extends LinearLayout {
    /** Told about each button that becomes checked or unchecked. */
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final List<OnButtonCheckedListener> listeners = new ArrayList<>();
    private int checkedId = View.NO_ID;

    public MaterialButtonToggleGroup(Context context) {
        this(context, null);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // app:checkedButton names the button checked from the start, without telling listeners.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("checkedButton".equals(attrs.getAttributeName(i)))
                checkedId = attrs.getAttributeResourceValue(i, View.NO_ID);
        }
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    /** Checks the button with this id; checking the checked button again changes nothing. */
    public void check(int id) {
        if (id == checkedId) return;
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View button = getChildAt(i);
            boolean on = button.getId() == id;
            if (button.isSelected() == on) continue;
            button.setSelected(on);
            for (OnButtonCheckedListener l : listeners) l.onButtonChecked(this, button.getId(), on);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setSelected(child.getId() == checkedId);
        child.setOnClickListener(v -> check(v.getId()));
    }
}
