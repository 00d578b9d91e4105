/*
 * Decides for each radar whether to alert, with the checks in order: the notify setting and a
 * recent cancel first, then distance, then direction.
 */
package detection;

import com.google.android.gms.maps.model.LatLng;

import app.geo.GeoUtils;
import app.radar.model.Radar2;

/**
 * The alert filter of the detection loop. A radar alerts unless its type's notify setting is off
 * (2), it was cancelled within the window, or it lies out of place: farther than the alert
 * distance (the loop's first search radius, 100 m plus 30 s at the speed given) or, when moving,
 * behind (more than 90 degrees off the heading).
 */
public class TaskFactory {

    // The caller passes 7; nothing in the code says what it selects, so it changes no rule.
    public TaskFactory(int value) {
    }

    public boolean shouldAlert(Radar2 radar, LatLng position, double bearing, double speed, Long cancelTime, int notifyMode, long cancelWindow) {
        if (notifyMode == 2) {
            return false;
        }
        // Both times are in milliseconds: a cancel 10 s ago with a 30000 ms window suppresses the
        // alert.
        if (cancelTime != null && System.currentTimeMillis() - cancelTime < cancelWindow) {
            return false;
        }
        // At 20 m/s the limit is 100 + 600 = 700 m.
        if (distance(radar, position, bearing) > 100 + 30 * speed) {
            return false;
        }
        // A heading of 350 toward a radar at bearing 10 gives an offset of 340, folded to 20, so
        // the radar counts as ahead.
        double offset = Math.abs(GeoUtils.bearingBetween(position, radar.position) - bearing) % 360;
        // When speed is 0 or less, any direction alerts.
        return speed <= 0 || Math.min(offset, 360 - offset) <= 90;
    }

    public double distance(Radar2 radar, LatLng position, double bearing) {
        return GeoUtils.distanceBetween(position, radar.position);
    }
}
