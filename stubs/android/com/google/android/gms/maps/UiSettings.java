// Stand-in for the Google Maps SDK class UiSettings (plain map, no tiles).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        // the plain map has no toolbar
    }
}
