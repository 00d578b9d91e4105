// Stand-in for the Google Maps SDK class GoogleMap (plain map, no tiles): keeps the camera, markers and listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private boolean movePending;
    final Map<MarkerOptions, Marker> markers = new LinkedHashMap<>();
    OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
    }

    /** The plain map has no animation: the camera goes to its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)),
                position.tilt, position.bearing);
        view.invalidate();
        cameraMoved();
    }

    void cameraMoved() {
        if (movePending) return;
        movePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                movePending = false;
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        MarkerOptions state = new MarkerOptions().position(options.getPosition()).snippet(options.getSnippet())
                .icon(options.getIcon()).anchor(options.getAnchorU(), options.getAnchorV())
                .rotation(options.getRotation()).flat(options.isFlat());
        Marker marker = new Marker(state, markers, view);
        markers.put(state, marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No permission check here; the real map throws SecurityException without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // the plain map has no location layer
    }

    public void setTrafficEnabled(boolean enabled) {
        // the plain map has no traffic layer
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
