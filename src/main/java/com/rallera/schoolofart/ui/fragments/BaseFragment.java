package com.rallera.schoolofart.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.util.UI;

/**
 * Common plumbing for every tab fragment: a guard against touching views once the fragment
 * has been destroyed (network callbacks outlive the view), and one shared way to show
 * loading / error / data states.
 */
public abstract class BaseFragment extends Fragment {

    /** True only while the fragment is attached AND its view still exists. */
    protected boolean ok() {
        // After onDestroyView the fragment can still be added while getView() is null, so both
        // checks are needed.
        return isAdded() && getView() != null;
    }

    /** Shows either a spinner, an inline error with retry, or nothing, inside R.id.stateBox. */
    protected void state(boolean loading, String error, Runnable retry) {
        final View v = getView();
        if (v == null) return;
        View box = v.findViewById(R.id.stateBox);
        // Layouts without a state box are left untouched.
        if (box == null) return;
        UI.show(box, loading || error != null);
        UI.show(v.findViewById(R.id.stateProgress), loading);
        UI.show(v.findViewById(R.id.stateError), !loading && error != null);
        TextView msg = v.findViewById(R.id.stateMessage);
        if (msg != null && error != null) msg.setText(error);
        View btn = v.findViewById(R.id.stateRetry);
        // The listener is replaced on every call. A null retry makes the button do nothing.
        if (btn != null) btn.setOnClickListener(x -> {
            if (retry != null) retry.run();
        });
    }
}
