// Stand-in for com.google.android.material.chip.ChipGroup: a row of chips, one checked at a time.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of chips with single selection. */
public class ChipGroup extends LinearLayout {
    public ChipGroup(Context context) {
        super(context);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called by a chip that became checked. */
    void uncheckOthers(Chip checked) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != checked && child instanceof Chip) ((Chip) child).setChecked(false);
        }
    }

    /** Chips added without layout params get a gap after them. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        LayoutParams params = super.generateDefaultLayoutParams();
        params.setMarginEnd(Math.round(8 * getResources().getDisplayMetrics().density));
        return params;
    }
}
