/*
 * Handles the end of billing client setup. If the activity is still open, it checks the result,
 * initialises Google Maps only when the check passes, and then starts detection and GPS either
 * way. A billing disconnect is ignored.
 */
package app.radar;

import app.billing.BillingCallback;
import app.billing.BillingHelper;
import com.android.billingclient.api.BillingResult;

import com.google.android.gms.maps.MapsInitializer;
import com.fentelin.RadarMapActivity;

public class MapInitCallback implements BillingCallback {
    public final RadarMapActivity activity;

    public MapInitCallback(RadarMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        // Returning here leaves gpsState unchanged and skips startDetectionAndGps when the
        // activity is closing.
        if(activity.isFinishing()) return;

        // gpsState ends at 2 on either branch. Maps are initialised only when isResultOk returns
        // true, but detection always starts.
        activity.gpsState = 1;
        if (BillingHelper.isResultOk(activity, result, true)) {
            MapsInitializer.initialize(activity.getApplicationContext());
            activity.gpsState = 2;
        } else {
            activity.gpsState = 2;
        }
        activity.startDetectionAndGps();
    }

    @Override
    public void onBillingDisconnected() {

    }
}
