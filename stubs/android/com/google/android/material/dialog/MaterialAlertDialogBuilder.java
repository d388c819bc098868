// Stand-in for com.google.android.material.dialog.MaterialAlertDialogBuilder: the framework
// AlertDialog.Builder.
package com.google.android.material.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** Builds a framework AlertDialog. */
public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }
}
