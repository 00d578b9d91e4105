// Stand-in for the payment SDK's SecurityDialog: never shown here.
package com.elnerio.android.lib.b.c;

import android.app.AlertDialog;
import android.content.Context;

public class SecurityDialog extends AlertDialog {
    public SecurityDialog(Context context) {
        super(context);
    }
}
