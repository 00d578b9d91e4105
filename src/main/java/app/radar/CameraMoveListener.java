/*
 * Passes every camera move of the Google map to the stored activity as updateCamera(false). The
 * activity reference is fixed at construction and is never checked for null.
 */
package app.radar;

import com.google.android.gms.maps.GoogleMap;
import com.fentelin.RadarMapActivity;

/**
 * Listener launches {@link RadarMapActivity#updateCamera(boolean)} method
 * when camera movement happens
 */
public class CameraMoveListener implements GoogleMap.OnCameraMoveListener {
    public final RadarMapActivity activity;

    public CameraMoveListener(RadarMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraMove() {
        activity.updateCamera(false);
    }
}
