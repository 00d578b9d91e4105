// Stand-in for the Google Maps SDK class Marker (plain map, no tiles).
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Map;

/**
 * Only a few of the real Marker's methods; no getPosition, getTitle or showInfoWindow.
 */
public final class Marker {
    private final MarkerOptions state;
    private final Map<MarkerOptions, Marker> markers;
    private final View mapView;

    /** Made by GoogleMap.addMarker: state is the marker's own copy, kept in the map's markers. */
    public Marker(MarkerOptions state, Map<MarkerOptions, Marker> markers, View mapView) {
        this.state = state;
        this.markers = markers;
        this.mapView = mapView;
    }

    public String getSnippet() {
        return state.getSnippet();
    }

    public void setPosition(LatLng position) {
        state.position(position);
        mapView.invalidate();
    }

    public void setRotation(float rotation) {
        state.rotation(rotation);
        mapView.invalidate();
    }

    public void remove() {
        markers.remove(state);
        mapView.invalidate();
    }
}
