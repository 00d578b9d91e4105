package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public class TextAppearanceResources {

		public static ColorStateList getColorStateList (
				Context context,TypedArray a,int index) {
        // Prefers a color list loaded through AppCompatResources. It falls back to the array's own
        // value when there is no resource id or the loader returns null.
        if (a.hasValue (index)) {
            int id = a.getResourceId (index,0);
		            if (id != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList (context,id);
                if (colors != null) {
                    return colors;
                }
            }
        }

				return a.getColorStateList (index);
    }

    public static ColorStateList getColorStateList (
				Context context,TintTypedArray a,int index) {
				// Same lookup order as the TypedArray overload, with the final fallback taken from
				// a.getColorStateList(index).
				if (a.hasValue (index)) {
            int id = a.getResourceId (index,0);
						if (id != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList (context,id);
                if (colors != null) {
                    return colors;
                }
            }
        }
			return a.getColorStateList (index);
    }

		public static Drawable getDrawable (Context context,TypedArray a,
				int index) {
				// Same order as for colors: a drawable from AppCompatResources first, and the
				// TypedArray value when there is no id or null is returned.
				if (a.hasValue (index)) {
            int id = a.getResourceId (index,0);
            if (id != 0) {
		                Drawable drawable = AppCompatResources.getDrawable (context,id);
						            if (drawable != null) {
                    return drawable;
                }
            }
        }

				return a.getDrawable (index);
		}

    public static boolean isFontScaleLarge (Context context) {
			// The threshold is inclusive, so a font scale of exactly 1.3 counts as large.
			return context.getResources ( ).getConfiguration () .fontScale >= 1.3f;
    }

    public static boolean isFontScaleExtraLarge (Context context) {
				// Also inclusive: 2.0 counts as extra large, so every extra-large scale is large
				// too.
				return context.getResources ( ).getConfiguration ( ) .fontScale >= 2.0f;
    }
}
