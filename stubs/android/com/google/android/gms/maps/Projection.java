// Stand-in for the Google Maps SDK class Projection (plain map, no tiles): Web Mercator, 256-dp tiles, bearing applied, tilt not drawn.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double sin;
    private final double cos;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerX = mercatorX(camera.target.longitude);
        centerY = mercatorY(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        sin = Math.sin(b);
        cos = Math.cos(b);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
    }

    /** World coordinates (0..1 across the world, not wrapped) of a point on the view. */
    private double[] world(double x, double y) {
        double dx = x - width / 2.0, dy = y - height / 2.0;
        return new double[] {centerX + (dx * cos - dy * sin) / worldSize, centerY + (dx * sin + dy * cos) / worldSize};
    }

    private static LatLng toLatLng(double[] w) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * w[1])))), w[0] * 360.0 - 180.0);
    }

    /**
     * Package-private and float-based here; the real Projection has public methods that take and
     * return a Point in whole pixels.
     */
    LatLng fromScreenLocation(float x, float y) {
        return toLatLng(world(x, y));
    }

    PointF toScreenLocation(LatLng point) {
        double wx = (mercatorX(point.longitude) - centerX) * worldSize;
        wx -= worldSize * Math.rint(wx / worldSize); // the nearest copy of the world
        double wy = (mercatorY(point.latitude) - centerY) * worldSize;
        return new PointF((float) (width / 2.0 + wx * cos + wy * sin), (float) (height / 2.0 - wx * sin + wy * cos));
    }

    /**
     * Only the bounds are filled; the real region also gives the four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        double[][] corners = {world(0, height), world(width, height), world(0, 0), world(width, 0)};
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] c : corners) {
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]);
            maxY = Math.max(maxY, c[1]);
        }
        double south = toLatLng(new double[] {0, maxY}).latitude, north = toLatLng(new double[] {0, minY}).latitude;
        LatLngBounds bounds = maxX - minX >= 1.0
                ? new LatLngBounds(new LatLng(south, -180.0), new LatLng(north, Math.nextDown(180.0)))
                : new LatLngBounds(toLatLng(new double[] {minX, maxY}), toLatLng(new double[] {maxX, minY}));
        return new VisibleRegion(bounds);
    }
}
