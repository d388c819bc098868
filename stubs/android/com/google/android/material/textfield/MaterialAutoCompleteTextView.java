// Stand-in for com.google.android.material.textfield.MaterialAutoCompleteTextView: the framework
// AutoCompleteTextView used as a dropdown menu.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** A dropdown field: a tap opens the list. */
public class MaterialAutoCompleteTextView extends AutoCompleteTextView {
    public MaterialAutoCompleteTextView(Context context) {
        super(context);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        if (getAdapter() != null) showDropDown();
        return super.performClick();
    }
}
