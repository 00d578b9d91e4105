// Stand-in for the payment SDK's ConfirmDialog: never shown here.
package com.elnerio.android.lib.b.c;

import android.app.AlertDialog;
import android.content.Context;

public class ConfirmDialog extends AlertDialog {
    public ConfirmDialog(Context context) {
        super(context);
    }
}
