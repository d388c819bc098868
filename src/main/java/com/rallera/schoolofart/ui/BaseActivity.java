package com.rallera.schoolofart.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.UI;
import com.google.android.material.appbar.MaterialToolbar;

/** Shared chrome: toolbar setup and the loading/error states. All views
 *  are optional — an activity only gets a state box if its layout has one. */
public abstract class BaseActivity extends AppCompatActivity {

    protected void setupToolbar(String title, String subtitle) {
        MaterialToolbar tb = findViewById(R.id.toolbar);
        // For layouts without a toolbar, this is a no-op.
        if (tb == null) return;
        tb.setTitle(title);
        // An empty subtitle leaves the toolbar's existing subtitle untouched.
        if (!UI.empty(subtitle)) tb.setSubtitle(subtitle);
        tb.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
    }

    /** Drive the shared state box. loading=true shows a spinner;
     *  error!=null shows the retry panel; otherwise the box is hidden. */
    protected void state(boolean loading, String error, Runnable retry) {
        View box = findViewById(R.id.stateBox);
        if (box == null) return;
        View progress = findViewById(R.id.stateProgress);
        View errBox = findViewById(R.id.stateError);
        TextView msg = findViewById(R.id.stateMessage);
        View btn = findViewById(R.id.stateRetry);

        UI.show(box, loading || error != null);
        UI.show(progress, loading);
        // Loading wins over an error, so the retry panel only shows when loading is false.
        UI.show(errBox, !loading && error != null);
        if (msg != null && error != null) msg.setText(error);
        // The click handler is replaced on every call. A null retry leaves the button doing
        // nothing.
        if (btn != null) btn.setOnClickListener(v -> {
            if (retry != null) retry.run();
        });
    }

    /**
     * Async callbacks check this before touching views.
     */
    protected boolean alive() {
        return UI.alive(this);
    }
}
