/*
 * Builds, without showing, an AlertDialog from resource ids and listeners; the caller shows it.
 */
package app.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fentelin.R;

/**
 * The app's dialogs: a title, an icon tinted in the accent colour, a content view and up to two
 * buttons. A null button text leaves that button out.
 */
public class DialogBuilder {

    public static AlertDialog create(Context context, int titleId, int iconId, View view,
                                     CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                     CharSequence negativeText, DialogInterface.OnClickListener negativeListener,
                                     DialogInterface.OnCancelListener cancelListener,
                                     DialogInterface.OnDismissListener dismissListener) {
        // mutate gives this icon its own state, so the accent tint does not spread to other users
        // of the same drawable resource.
        Drawable icon = ContextCompat.getDrawable(context, iconId).mutate();
        icon.setTint(ContextCompat.getColor(context, R.color.colorAccent));
        // Any listener may be null. The cancel listener runs only when the dialog is cancelled,
        // for example by back or an outside touch, while the dismiss listener runs every time it
        // closes.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setIcon(icon)
                .setView(view)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setOnCancelListener(cancelListener)
                .setOnDismissListener(dismissListener)
                .create();
    }
}
