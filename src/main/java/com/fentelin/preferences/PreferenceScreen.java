/*
 * A Preference that uses a custom row layout and reads android:icon from its XML attributes. When
 * the row is bound, the icon appears in the row's icon view through a state list. The enabled
 * state shows the plain icon, and any other state shows the icon under a preferenceDisabledMask
 * colour layer. setIcon calls notifyChanged only when the icon actually changes, which triggers a
 * rebind.
 */
package com.fentelin.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fentelin.R;

public class PreferenceScreen extends Preference {
    private final Context context;
    private Drawable icon;

    public PreferenceScreen(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PreferenceScreen(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        setLayoutResource(R.layout.preference_row);
        // The attribute array has a single entry, so index 0 is android:icon. The result is null
        // when the XML sets no icon, and recycle() returns the TypedArray for reuse.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.icon}, defStyleAttr, 0);
        this.icon = attributes.getDrawable(0);
        attributes.recycle();
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void onBindView(View view) {
        super.onBindView(view);
        ImageView imageView = view.findViewById(android.R.id.icon);
        // Rows whose layout has no icon view, or preferences without an icon, are left unchanged.
        if (imageView != null && this.icon != null) {
            // LayerDrawable draws its layers in order, so the colour mask is painted over the
            // icon.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{this.icon, new ColorDrawable(this.context.getResources().getColor(R.color.preferenceDisabledMask))});
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The first matching state wins, so the enabled state must
            // come before the empty catch-all state.
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, this.icon);
            stateListDrawable.addState(new int[0], layerDrawable);
            imageView.setImageDrawable(stateListDrawable);
        }
    }

    public void setIcon(Drawable drawable) {
        // Null replacing null, or an equal drawable, is treated as no change. Null replacing an
        // icon, or a different drawable, updates the field and notifies.
        if ((drawable == null && this.icon != null) || (drawable != null && !drawable.equals(this.icon))) {
            this.icon = drawable;
            notifyChanged();
        }
    }
}
