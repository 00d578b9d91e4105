package detection;

import com.google.android.gms.maps.model.LatLng;

import app.geo.GeoUtils;
import app.radar.model.Radar2;

/**
 * The alert filter of the detection loop. The checks it applies are the bits of the mask it is
 * made with: 1 the type's notify setting (2 is off), 2 a cancel within the window, 4 the radar's
 * place: within the alert distance (100 m plus 30 s at the speed given) and, when moving, ahead
 * (at most 90 degrees off the heading).
 */
public class TaskFactory {

    public final int checks;

    public TaskFactory(int checks) {
        this.checks = checks;
    }

    public boolean shouldAlert(Radar2 radar, LatLng position, double bearing, double speed, Long cancelTime, int notifyMode, long cancelWindow) {
        if ((checks & 1) != 0 && notifyMode == 2) {
            return false;
        }
        if ((checks & 2) != 0 && cancelTime != null && System.currentTimeMillis() - cancelTime < cancelWindow) {
            return false;
        }
        if ((checks & 4) != 0) {
            if (distance(radar, position, bearing) > 100 + 30 * speed) {
                return false;
            }
            double offset = Math.abs(GeoUtils.bearingBetween(position, radar.position) - bearing) % 360;
            return speed <= 0 || Math.min(offset, 360 - offset) <= 90;
        }
        return true;
    }

    public double distance(Radar2 radar, LatLng position, double bearing) {
        return GeoUtils.distanceBetween(position, radar.position);
    }
}
