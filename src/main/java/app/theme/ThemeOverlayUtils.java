/*
 * Wraps a context in the theme overlay named by the materialThemeOverlay attribute, then reapplies
 * the view's own theme attribute on top of it, so the view-level theme takes precedence over the
 * overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.fentelin.R;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayUtils {

    public static final int[] themeAttrs = {
            android.R.attr.theme, R.attr.theme
    };

    public static final int[] overlayAttrs = {
            R.attr.materialThemeOverlay
    };


    public static Context wrapWithThemeOverlay(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(set, overlayAttrs, defStyleAttr, defStyleRes);
        int themeOverlayId = ta.getResourceId(0, 0);
        ta.recycle();

        // No wrapping is done when the context is already a wrapper for this same overlay, so
        // repeated calls don't stack wrappers.
        boolean hasThemeOverlay = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;

        // With an overlay id of 0, the context is returned unchanged.
        if ((themeOverlayId != 0) && !hasThemeOverlay) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, themeOverlayId);
            ta = context.obtainStyledAttributes(set, themeAttrs);
            int themeId = ta.getResourceId(0, 0);
            int appThemeId = ta.getResourceId(1, 0);
            ta.recycle();

            // android:theme wins; the app theme attribute is used only when the platform one is 0.
            int result = themeId != 0 ? themeId : appThemeId;

            if (result != 0) {
                themeWrapper.getTheme().applyStyle(result, true);
            }
            return themeWrapper;
        } else {
            return context;
        }
    }

}
