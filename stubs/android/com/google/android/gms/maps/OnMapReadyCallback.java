// Stand-in for the Google Maps SDK interface OnMapReadyCallback (plain map, no tiles).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
