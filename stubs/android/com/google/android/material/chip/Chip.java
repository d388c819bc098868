// Stand-in for com.google.android.material.chip.Chip: a CheckBox drawn as a pill whose fill and
// outline follow colour state lists.
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** A pill-shaped checkable label. Inside a ChipGroup, checking it unchecks the others. */
public class Chip extends CheckBox {
    private final GradientDrawable pill = new GradientDrawable();
    private final Drawable checkedIcon;
    private ColorStateList strokeColor;
    private float strokeWidth;
    private boolean checkable;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedIcon = getButtonDrawable();
        // GradientDrawable clamps the radius to half the height, which makes the pill ends.
        pill.setCornerRadius(10000f);
        setBackground(pill);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** Shows or hides the check mark beside the text. */
    public void setCheckedIconVisible(boolean visible) {
        setButtonDrawable(visible ? checkedIcon : null);
    }

    public void setChipBackgroundColorResource(int resId) {
        pill.setColor(getContext().getColorStateList(resId));
    }

    public void setChipStrokeColorResource(int resId) {
        strokeColor = getContext().getColorStateList(resId);
        pill.setStroke(Math.round(strokeWidth), strokeColor);
    }

    public void setChipStrokeWidth(float width) {
        strokeWidth = width;
        pill.setStroke(Math.round(width), strokeColor);
    }

    /** A tap checks a checkable chip; in a ChipGroup the checked chip stays checked. */
    @Override
    public void toggle() {
        if (checkable && !(isChecked() && getParent() instanceof ChipGroup)) super.toggle();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (checked && getParent() instanceof ChipGroup) ((ChipGroup) getParent()).uncheckOthers(this);
    }
}
