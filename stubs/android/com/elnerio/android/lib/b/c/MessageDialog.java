// Stand-in for the payment SDK's message dialog: its title, its text and an OK button.
package com.elnerio.android.lib.b.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog extends AlertDialog {
    public MessageDialog(Context context, String title, String message, boolean cancelable,
            DialogInterface.OnClickListener okListener, boolean unused) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(cancelable);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), okListener);
    }
}
