// Stand-in for the payment SDK's fund source dialog: never shown here.
package com.elnerio.android.lib.b.c;

import android.app.AlertDialog;
import android.content.Context;

public class FundSourceDialog extends AlertDialog {
    public FundSourceDialog(Context context) {
        super(context);
    }

    public void setMode(int mode) {
    }

    public void deselect() {
    }
}
