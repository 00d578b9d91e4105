/*
 * Static helpers that hand resource lookups to ContextCompat, which picks the right platform call
 * for the running API level.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Colours and drawables of the app's resources, in the context's theme.
 */
public class AppIcons {

    public static class DrawableLoader {
        public static Drawable load(Context context, int id) {
            return ContextCompat.getDrawable(context, id);
        }
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
