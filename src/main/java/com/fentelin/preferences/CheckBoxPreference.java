/*
 * Checkbox preference drawn with the app's preference_row layout that reads the android:icon
 * attribute from XML into the public icon field. setIcon keeps the drawable in that field and
 * calls notifyChanged only when a different object is passed, so setting the same drawable again
 * does nothing.
 */
package com.fentelin.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.fentelin.R;

public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {

    public Drawable icon;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0.
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_row);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.icon}, defStyle, 0);
        icon = a.getDrawable(0);
        // The styled-attribute array must be recycled after reading.
        a.recycle();
    }

    @Override
    public void setIcon(Drawable icon) {
        if (icon != this.icon) {
            this.icon = icon;
            notifyChanged();
        }
    }

}
