// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical LinearLayout that
// shows a hint label above its EditText and an error line below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Hint label, the EditText, then the error line; the EditText follows the box's enabled state. */
public class TextInputLayout extends LinearLayout {
    private final TextView hint;
    private final TextView error;
    private EditText editText;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        hint = new TextView(context);
        error = new TextView(context);
        error.setTextColor(0xFFB3261E);
        addView(hint);
        addView(error);
        // Attributes in ascending id order, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.enabled, android.R.attr.hint});
        setEnabled(a.getBoolean(0, true));
        setHint(a.getText(1));
        a.recycle();
        setError(null);
    }

    /** The EditText goes between the hint and the error line. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            editText = (EditText) child;
            editText.setEnabled(isEnabled());
            index = 1;
        }
        super.addView(child, index, params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) editText.setEnabled(enabled);
    }

    public void setHint(CharSequence text) {
        hint.setText(text);
        hint.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** Shows the error under the field; null or empty clears it. */
    public void setError(CharSequence text) {
        error.setText(text);
        error.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
