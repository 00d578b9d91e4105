// Stand-in for the Google Maps SDK class BitmapDescriptor (plain map, no tiles).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * toDrawable exists only in this stub; the real descriptor is opaque.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private Drawable drawable;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The image the map view draws for a marker. */
    public Drawable toDrawable(Resources res) {
        if (drawable == null) {
            drawable = bitmap != null ? new BitmapDrawable(res, bitmap) : res.getDrawable(resourceId, null);
        }
        return drawable;
    }
}
