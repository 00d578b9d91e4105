// Stand-in for the payment SDK's dismiss listener: closing a message closes the checkout screen.
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnDismissListener {
    private final Activity activity;

    public DismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
