package app.radar;

import android.view.ViewTreeObserver;

import com.fentelin.RadarMapActivity;

/**
 * Listener stores the map height in dp when layout of the map happens
 */
public class MapHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final RadarMapActivity activity;

    public MapHeightListener(RadarMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if(activity.mapFragment.getView()!=null) {
            // Converts pixels to dp: 1920 px at density 3.0 gives 640. This is skipped while the
            // map view does not exist yet.
            activity.distanceScale=(int)((float)activity.mapFragment.getView().getHeight()/ activity.getResources().getDisplayMetrics().density);
        }
    }
}
