// Stand-in for the Google Maps SDK class MapView (plain map, no tiles): draws marker icons on a plain background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final GradientDrawable defaultIcon = new GradientDrawable();
    private float lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        int size = Math.round(20 * getResources().getDisplayMetrics().density);
        // A red dot stands in for the real map's default pin icon.
        defaultIcon.setShape(GradientDrawable.OVAL);
        defaultIcon.setColor(0xFFD93025);
        defaultIcon.setSize(size, size);
    }

    /**
     * These lifecycle calls do nothing here and the map works without them; the real view needs
     * each one forwarded from its host, starting with onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.cameraMoved(); // the visible region changed
    }

    private Drawable icon(MarkerOptions m) {
        return m.getIcon() != null ? m.getIcon().toDrawable(getResources()) : defaultIcon;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E6DF);
        Projection projection = map.getProjection();
        float bearing = map.getCameraPosition().bearing;
        for (MarkerOptions m : new ArrayList<>(map.markers.keySet())) {
            PointF p = projection.toScreenLocation(m.getPosition());
            Drawable d = icon(m);
            int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
            int left = Math.round(p.x - m.getAnchorU() * w), top = Math.round(p.y - m.getAnchorV() * h);
            canvas.save();
            canvas.rotate(m.isFlat() ? m.getRotation() - bearing : m.getRotation(), p.x, p.y);
            d.setBounds(left, top, left + w, top + h);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Only a one-finger drag and a tap are handled; the real map also zooms by pinch, rotates and
     * flings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
                dragging = true;
                CameraPosition camera = map.getCameraPosition();
                map.setCamera(new CameraPosition(map.getProjection().fromScreenLocation(getWidth() / 2f - dx, getHeight() / 2f - dy),
                        camera.zoom, camera.tilt, camera.bearing));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) tap(event.getX(), event.getY());
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        List<MarkerOptions> shown = new ArrayList<>(map.markers.keySet());
        for (int i = shown.size() - 1; i >= 0; i--) {
            MarkerOptions m = shown.get(i);
            PointF p = projection.toScreenLocation(m.getPosition());
            Drawable d = icon(m);
            float left = p.x - m.getAnchorU() * d.getIntrinsicWidth(), top = p.y - m.getAnchorV() * d.getIntrinsicHeight();
            if (x >= left && x <= left + d.getIntrinsicWidth() && y >= top && y <= top + d.getIntrinsicHeight()) {
                Marker marker = map.markers.get(m);
                if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                    // default behaviour: centre the camera on the marker
                    CameraPosition camera = map.getCameraPosition();
                    // The real map's default also opens the marker's info window; here the camera
                    // only moves.
                    map.setCamera(new CameraPosition(m.getPosition(), camera.zoom, camera.tilt, camera.bearing));
                }
                return;
            }
        }
    }
}
