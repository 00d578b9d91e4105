/*
 * Spherical-earth geometry on LatLng values, all converting degrees to radians and using
 * EARTH_RADIUS. computeOffset projects a point along a great circle, distanceBetween applies the
 * haversine formula, and bearingBetween gives the starting course. The toast method has nothing to
 * do with the geometry.
 */
package app.geo;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

/**
 * Positions on a sphere of the earth's mean radius, and the toast helper.
 */
public class GeoUtils {

    /**
     * Mean earth radius in metres, shared by the offset and distance formulas.
     */
    public static final double EARTH_RADIUS = 6371009.0;

    /**
     * The point distance metres from from, heading degrees clockwise from north.
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        // Angular distance in radians: 6371.009 m gives 0.001 rad.
        double angle = distance / EARTH_RADIUS;
        double course = Math.toRadians(heading);
        double lat1 = Math.toRadians(from.latitude);
        double lng1 = Math.toRadians(from.longitude);
        double sinLat2 = Math.sin(lat1) * Math.cos(angle) + Math.cos(lat1) * Math.sin(angle) * Math.cos(course);
        double lng2 = lng1 + Math.atan2(Math.sin(course) * Math.sin(angle) * Math.cos(lat1), Math.cos(angle) - Math.sin(lat1) * sinLat2);
        return new LatLng(Math.toDegrees(Math.asin(sinLat2)), Math.toDegrees(lng2));
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinHalfLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double h = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLng * sinHalfLng;
        // Math.min caps a rounding result just above 1, so asin always gets an argument in range.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * Initial bearing from from to to, degrees clockwise from north in [0, 360).
     */
    public static double bearingBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 yields (-180, 180]; adding 360 and taking the remainder maps -90 to 270 and leaves
        // 90 as 90.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
