/*
 * Shows an alert while a detected radar is approached. It restores the radar from its fragment
 * arguments, plays sounds chosen by the notification preferences, and follows location and
 * GPS-status updates through two listener fields. Each location fix updates the distance, wave and
 * bearing views and tracks the closest approach. The host is told through onRadarPassed once the
 * distance grows past that minimum or GPS stays off status 2 for 5 s. updateViews binds the view
 * fields to one of two layouts, so they are null until it has run. stopRadar, run when the view is
 * destroyed, may play a voice message and unregisters both listeners.
 */
package radar.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.fentelin.AsyncExecutor;
import com.fentelin.LocationHelper;
import com.fentelin.R;
import com.fentelin.RadarSoundManager;
import com.fentelin.view.RadarWavesView;
import com.fentelin.view.SpeedLimitView;

import com.google.gson.Gson;

import app.util.AppIcons;
import app.geo.GeoUtils;
import app.radar.model.Radar2;
import prefs.PreferenceStore;
import app.radar.ActivityHelper;

/**
 * The dialog that displays while the user is approaching a detected radar.
 * <p>It shows the distance and bearing to the radar and, when the radar has a speed limit,
 * the current speed next to the limit sign.</p>
 */
public class RadarDialogFragment extends Fragment {

    /**
     * Callbacks implemented by the host activity.
     */
    public interface RadarCallback {
        /**
         * Called from the location listener when the distance grows more than 10% past the closest
         * approach, and from the GPS check when the status is still not 2 after 5 s.
         */
        void onRadarPassed();
    }

    /**
     * Value of the radar's notification preference, parsed as an int, that enables the sound-set
     * checks in onCreateView and stopRadar.
     */
    public static final int defaultValue = 0;

    /* The inflated dialog layout and the part of it that is shown, depending on whether the
     * radar has a speed limit or not. */
    public View dialogView, activeLayout;

    // The host that is told when the radar has been passed.
    public RadarCallback callback;

    // The application preferences.
    public SharedPreferences preferences;

    // Store for the notification sound preferences.
    public PreferenceStore preferenceStore;

    // The radar associated with this dialog.
    public Radar2 radarBean;

    // Minimum distance that we have approached this radar at.
    public double closestDistance;

    // Child and nested Views to show details about the radar.
    public TextView speedView, distanceView, unitsView;
    public RadarWavesView wavesView;
    public ImageView bearingArrow;
    public SpeedLimitView speedLimitView;

    /**
     * The host context must implement RadarCallback; any other context makes the cast fail, and a
     * ClassCastException is thrown with the context's name.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if the Activity implements the provided callbacks before assigning it as a
        // listener.
        try {
            callback = (RadarCallback) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement WelcomeInterface");
        }
    }

    /**
     * Both arguments must be present. A missing "radar_location" array fails at bytes.length, and
     * its bytes must be a marshalled LatLng.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferenceStore = new PreferenceStore(getActivity());

        // Restore the radar from the fragment arguments.
        radarBean = new Gson().fromJson(getArguments().getString("radar_bean"), Radar2.class);

        byte[] bytes = getArguments().getByteArray("radar_location");
        // unmarshall leaves the read position at the end of the data. That is why the parcel is
        // rewound before reading, and recycle returns it to the pool afterwards.
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0); // Rewind before reading the parcel.
        LatLng radarLocation = LatLng.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The position comes from the parcel and replaces whatever Gson filled in, so the distance
        // checks use the marshalled LatLng.
        radarBean.position = radarLocation;
        // Starting at Double.MAX_VALUE makes closestDistance * 1.1f infinite, so the first fix can
        // never count as passing the radar.
        closestDistance = Double.MAX_VALUE;
    }

    /**
     * The view fields are still null on first creation, so the seeding call below only sets
     * closestDistance and the proximity interval. updateViews runs last because it binds the
     * fields to the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.radar_detected_dialog, viewGroup, false);

        // Pass the onLocationChanged callback the last known location to init variables.
        locationListener.onLocationChanged(LocationHelper.lastLocation);

        // Fire up the radar detected sound effects!
        RadarSoundManager soundManager = RadarSoundManager.getInstance(getActivity());
        // All three sounds are enabled first. Only when the notification preference parses to
        // defaultValue does the sound set below override them and start the detection sounds;
        // otherwise proximity stays stopped.
        soundManager.chimeEnabled = true;
        soundManager.beepEnabled = true;
        soundManager.voiceEnabled = true;
        soundManager.stopProximity();

        // A missing preference falls back to the radar's default notification value, converted to
        // a string so that parseInt handles both cases the same way.
        if (Integer.parseInt(preferences.getString(
                radarBean.getNotificationPreferenceKey(), String.valueOf(radarBean.getDefaultNotificationPreference()))) == defaultValue) {
            if (preferenceStore.getStringSet(radarBean.getNotificationSoundPreferenceKey()).contains("detection")) {
                soundManager.beepEnabled = true;
            } else {
                soundManager.beepEnabled = false;
            }
            // Only the "proximity" option starts the repeating chime at 1000. Later location fixes
            // change its interval through setProximityInterval.
            if (preferenceStore.getStringSet(radarBean.getNotificationSoundPreferenceKey()).contains("proximity")) {
                soundManager.chimeEnabled = true;
                soundManager.startProximity(1000);
            } else {
                soundManager.chimeEnabled = false;
            }
            if (preferenceStore.getStringSet(radarBean.getNotificationSoundPreferenceKey()).contains("voice")) {
                soundManager.voiceEnabled = true;
            } else {
                soundManager.voiceEnabled = false;
            }
            soundManager.onRadarDetected(radarBean);
        }
        // Listeners are registered here and removed both in stopRadar, which onDestroyView calls,
        // and again in onDetach.
        LocationHelper.addGpsListener(gpsStatusListener);
        LocationHelper.requestLocation(500L, 5.0f, locationListener);

        updateViews();

        return dialogView;
    }

    /**
     * The view is gone at this point, so the radar is stopped: the pass message may play,
     * proximity stops and listeners are removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRadar();
    }

    /**
     * Clearing callback means a GPS check that is still posted will fail on a null callback; its
     * catch block absorbs that.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Remove the callback listener.
        callback = null;

        LocationHelper.removeGpsListener(gpsStatusListener);
        LocationHelper.removeLocationListener(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The "just passed" voice plays only if the closest approach went under 40 and the same
     * preference and "voice" checks as in onCreateView pass. Proximity sounds stop and listeners
     * are removed either way.
     */
    public final void stopRadar() {
        if (radarBean != null) {
            // Play the driving by voice message if we've passed the radar.
            if (closestDistance < 40.0) {
                if (Integer.parseInt(preferences.getString(
                        radarBean.getNotificationPreferenceKey(), String.valueOf(radarBean.getDefaultNotificationPreference()))) == defaultValue) {
                    if (preferenceStore.getStringSet(radarBean.getNotificationSoundPreferenceKey()).contains("voice")) {
                        RadarSoundManager soundManager = RadarSoundManager.getInstance(getActivity());
                        soundManager.playVoice("just_passed_camera.aac", soundManager.voicePlayerListener);
                    }
                }
            }
        }

        // Stop the proximity sounds.
        RadarSoundManager.getInstance(getActivity()).stopProximity();

        LocationHelper.removeGpsListener(gpsStatusListener);
        LocationHelper.removeLocationListener(locationListener);
    }

    /**
     * Handles each fix from requestLocation and the seeding call from onCreateView. A null
     * location, which the seeding call can pass, is ignored.
     */
    public LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
        /**
         * Called whenever there is a new location detected.
         * @param location the location that was detected.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return ;

            if (speedView != null) {
                if (location.hasSpeed()) {
                    double speed = ActivityHelper.convertSpeed(location.getSpeed());
                    speedView.setText(String.valueOf(Math.round(speed)));
                    // The colour uses the unrounded speed. With a limit of 50, a speed of 50.3
                    // shows "50" but turns red.
                    speedView.setTextColor(AppIcons.getColor(getActivity(), radarBean != null && speed > radarBean.speed ? R.color.red : R.color.darkGray));
                }
            }
            if (radarBean != null) {
                LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // Example: closest approach 100, new distance 111 > 110, so the host is told and
                // nothing else updates. At 108 the fix is within the 10% buffer and the views
                // update.
                double distance = GeoUtils.distanceBetween(currentLocation, radarBean.position);

                // If we're now going farther away from the radar, tell the Activity that we have
                // passed the radar.
                if (distance > closestDistance * 1.1f) { // Allow a 10% buffer.
                    callback.onRadarPassed();
                    return ;
                }

                // closestDistance only ever decreases, so a fix at 105 after 100 changes nothing
                // here.
                if (distance < closestDistance) closestDistance = distance;

                if (distanceView != null)
                    distanceView.setText(ActivityHelper.formatDistance(distance));
                if (wavesView != null)
                    wavesView.setVisibility(View.VISIBLE);

                // The interval grows linearly with distance: 0 gives 200, 250 gives 900, 1000
                // gives 3000. Every band below sets it the same way; only the wave count and
                // colour differ.
                int proximityInterval = (int) ((float) distance / 1000.0f * 2800.0f + 200.0f);
                if (distance < 300.0) {
                    RadarSoundManager.getInstance(getActivity()).setProximityInterval(proximityInterval);
                    if (wavesView != null) {
                        wavesView.setWaveCount(3);
                        wavesView.setColor(0xFFDE2600);
                    }
                } else if (distance < 600.0) {
                    RadarSoundManager.getInstance(getActivity()).setProximityInterval(proximityInterval);
                    if (wavesView != null) {
                        wavesView.setWaveCount(2);
                        wavesView.setColor(0xFFFFFF00);
                    }
                } else {
                    RadarSoundManager.getInstance(getActivity()).setProximityInterval(proximityInterval);
                    if (wavesView != null) {
                        wavesView.setWaveCount(1);
                        wavesView.setColor(0xFF00FF00);
                    }
                }

                if (bearingArrow != null && location.hasBearing()) {
                    bearingArrow.setVisibility(View.VISIBLE);

                    // The arrow points at the radar relative to the direction of travel. A bearing
                    // of 90 to the radar while heading 30 gives a rotation of 60.
                    float arrowRotation = (float)(GeoUtils.bearingBetween(currentLocation, radarBean.position)) - location.getBearing();
                    // Cancelling first lets the new 300 ms animation start from the arrow's
                    // current angle instead of queuing behind an older one.
                    bearingArrow.animate().cancel();
                    bearingArrow.animate().rotation(arrowRotation).setDuration(300L).start();
                }
            }
        }
    };

    public LocationHelper.GpsStatusCallback gpsStatusListener = new LocationHelper.GpsStatusCallback() {
        @Override
        public void onGpsStatusChanged(int status) {
            // Each change to a status other than 2 posts its own delayed check, so several changes
            // can queue several checks.
            if (status != 2) {

                // If the GPS status is still not 2 after 5s, tell the host.
                AsyncExecutor.mainHandler.postDelayed(new AsyncExecutor.PrioritizedTask() {
                    @Override
                    public void run() {
                        // The status is read again when the check runs, so recovering to 2 within
                        // the 5 s cancels the effect.
                        if (LocationHelper.gpsStatus != 2) {
                            try {
                                // onDetach sets callback to null, so a check that fires after that
                                // throws, and the exception is swallowed here.
                                callback.onRadarPassed();
                            } catch (Exception e) {
                            }
                        }
                    }
                }, 5000L);
            }
            // Refreshes the views for every status change, including the change back to 2.
            updateViews();
        }
    };

    /**
     * Rebinds the view fields to the layout chosen by the speed limit. State is copied from the
     * previously bound views, and visibility is set from the GPS status. Any exception, for
     * example a null activity, is printed and swallowed.
     */
    public final void updateViews() {
        try {
            // The old references and the GPS status are captured first because the fields are
            // reassigned below, and their text, colours, visibility and rotation are copied to the
            // new views.
            TextView oldSpeedView = speedView;
            TextView oldDistanceView = distanceView;
            RadarWavesView oldWavesView = wavesView;
            ImageView oldBearingArrow = bearingArrow;
            int oldGpsStatus = LocationHelper.gpsStatus;

            Typeface alarmClockTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alarm_clock.ttf");

            activeLayout = dialogView;

            // A limit above 0 uses the layout with the speed and limit sign. Otherwise the
            // speed-related fields are nulled, which the location listener checks before writing
            // speed.
            if (radarBean.speed > 0) {
                dialogView.findViewById(R.id.radarDialogLayoutWithoutSpeed).setVisibility(View.GONE);
                activeLayout = dialogView.findViewById(R.id.radarDialogLayoutWithSpeed);

                speedLimitView = (SpeedLimitView) dialogView.findViewById(R.id.speedLimitText);
                speedView = (TextView) activeLayout.findViewById(R.id.speedText);
                speedView.setTypeface(alarmClockTypeface);
                if (oldSpeedView != null) {
                    speedView.setText(oldSpeedView.getText());
                    speedView.setTextColor(oldSpeedView.getTextColors());
                }
                unitsView = (TextView) activeLayout.findViewById(R.id.textUnits);
                unitsView.setTypeface(alarmClockTypeface);

                speedLimitView.setVisibility(View.VISIBLE);
                speedLimitView.setText(String.valueOf(radarBean.speed));

                String countryCode = radarBean.countryCode;
                speedLimitView.setSignBackgroundColor(0xFFFFFFFF);
                speedLimitView.setSignTextColor(0xFF000000);
                // A country code of "us" selects sign shape 1 with a thin 0.1 black rim and
                // speed-limit text. Any other code uses shape 0 with a 0.21 rim and no text.
                if ("us".contentEquals(countryCode)) {
                    speedLimitView.setSignRimColor(0xFF000000);
                    speedLimitView.setSignShape(1);
                    speedLimitView.setSignRimWidth(0.1f);
                    speedLimitView.setSignUseSpeedLimitText(true);
                } else {
                    speedLimitView.setSignRimColor(0xFFC20600);
                    speedLimitView.setSignShape(0);
                    speedLimitView.setSignRimWidth(0.21f);
                    speedLimitView.setSignUseSpeedLimitText(false);
                }

                unitsView.setText(ActivityHelper.getSpeedUnits());
            } else {
                dialogView.findViewById(R.id.radarDialogLayoutWithSpeed).setVisibility(View.GONE);
                // activeLayout still holds dialogView here, so this finds the layout without speed
                // inside the dialog.
                activeLayout = activeLayout.findViewById(R.id.radarDialogLayoutWithoutSpeed);

                speedLimitView = null;
                speedView = null;
                unitsView = null;
            }
            activeLayout.setVisibility(View.VISIBLE);
            ((ImageView)activeLayout.findViewById(R.id.radarTypeImage)).setImageResource(radarBean.getTypeImageResourceId());

            distanceView = (TextView) activeLayout.findViewById(R.id.distanceText);
            if (oldDistanceView != null) {
                distanceView.setText(oldDistanceView.getText());
            }

            wavesView = (RadarWavesView)activeLayout.findViewById(R.id.radarWavesView);
            if (oldWavesView != null) {
                wavesView.setVisibility(oldWavesView.getVisibility());
                wavesView.setWaveCount(oldWavesView.getWaveCount());
                wavesView.setColor(oldWavesView.getColor());
            }
            bearingArrow = (ImageView)activeLayout.findViewById(R.id.radarBearingArrow);
            if (oldBearingArrow != null) {
                bearingArrow.setVisibility(oldBearingArrow.getVisibility());
                bearingArrow.setRotation(oldBearingArrow.getRotation());
            }
            TextView noGpsText = (TextView) activeLayout.findViewById(R.id.noGpsText);
            // With status 2, distance, arrow and speed are shown and the no-GPS text is hidden.
            // The old views are set the same way so both stay in step.
            if (oldGpsStatus == 2) {
                distanceView.setVisibility(View.VISIBLE);
                if (oldDistanceView != null) oldDistanceView.setVisibility(View.VISIBLE);
                bearingArrow.setVisibility(View.VISIBLE);
                if (oldBearingArrow != null) oldBearingArrow.setVisibility(View.VISIBLE);

                if (speedView != null) speedView.setVisibility(View.VISIBLE);
                if (oldSpeedView != null) oldSpeedView.setVisibility(View.VISIBLE);
                if (unitsView != null) unitsView.setVisibility(View.VISIBLE);

                if (noGpsText != null) noGpsText.setVisibility(View.GONE);

            } else {
                // Distance is GONE, taking no space, while the arrow, speed and units are
                // INVISIBLE and keep their space. The no-GPS text shows in their place.
                distanceView.setVisibility(View.GONE);
                if (oldDistanceView != null) oldDistanceView.setVisibility(View.GONE);
                bearingArrow.setVisibility(View.INVISIBLE);
                if (oldBearingArrow != null) oldBearingArrow.setVisibility(View.INVISIBLE);

                if (speedView != null) speedView.setVisibility(View.INVISIBLE);
                if (oldSpeedView != null) oldSpeedView.setVisibility(View.INVISIBLE);
                if (unitsView != null) unitsView.setVisibility(View.INVISIBLE);

                if (noGpsText != null) noGpsText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
