// Stand-in for the payment SDK's PayPal dialog: never shown here.
package com.elnerio.android.lib.b.c;

import android.app.AlertDialog;
import android.content.Context;

public class PayPalDialog extends AlertDialog {
    public PayPalDialog(Context context) {
        super(context);
    }

    public void setMode(int mode) {
    }
}
