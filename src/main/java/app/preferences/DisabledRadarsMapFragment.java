/*
 * Shows the radars the user has disabled as markers on a Google map, and lets a tapped marker's
 * radar be handed back to the host activity through VoiceSelectionListener. onCreateView inflates
 * the layout, starts the map asynchronously and shows an empty-state text instead of the map when
 * the database has no disabled radars. onMapReady loads the pin icons, places the camera,
 * registers the click and camera-move listeners and then calls loadVisibleRadars. That method
 * queues a VisibleRadarsTask for the visible bounds on AsyncExecutor. Each marker's snippet
 * carries the radar as JSON, which onMarkerClick parses into the info dialog.
 */
package app.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import com.fentelin.AsyncExecutor;
import com.fentelin.LocationHelper;
import com.fentelin.R;

import app.radar.model.Radar2;
import app.radar.ActivityHelper;
import app.radar.RadarDatabase;
import app.util.AppIcons;
import app.settings.VoiceSelectionListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DisabledRadarsMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /** Currently visible radars: KEY - lat/lon, VALUE - marker */
    public final Map<LatLng, Marker> markers = Collections.synchronizedMap(new HashMap<LatLng, Marker>());

    /** GoogleMap - the instance of the map */
    public GoogleMap googleMap;

    /** Map related UI */
    public MapView mapView;

    /** Root view of the fragment */
    public View rootView;

    /** Callback to the parent activity */
    public VoiceSelectionListener disabledRadarsListener;

    /** Bitmap descriptors used for map markers - disabled radars */
    public BitmapDescriptor fixedRadarPin, mobileRadarPin, trafficLightPin, trafficLightPhotoPin, sectionRadarPin, policeControlPin, dangerousPointPin, unknownRadarPin;

    /** Radar selected on the map */
    public Radar2 selectedRadar;
    /**
     * Dialog built by the latest onMarkerClick; the show-again handler cancels it through this
     * field.
     */
    public Dialog radarInfoDialog;
    /** Rounded zoom level of the last refresh */
    public int lastZoom;

    public static DisabledRadarsMapFragment newInstance(Radar2 radar) {
        DisabledRadarsMapFragment fragment = new DisabledRadarsMapFragment();
        return fragment;
    }

    /**
     * The host activity must implement VoiceSelectionListener; any other host fails here with
     * ClassCastException as soon as the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            disabledRadarsListener = (VoiceSelectionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DisabledRadarsInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_disabled_radars_map, container, false);
        mapView = rootView.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle forwarded to it, starting with the saved state
        // here; resume, pause and destroy are forwarded in the matching callbacks below.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // A failure to initialise Maps is only logged, and map setup carries on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady runs later with the map, so googleMap stays null until then.
        mapView.getMapAsync(this);

        // The database is read in onCreateView; with a null or empty result the map is hidden and
        // tvEmpty shown, although the async map request above still goes ahead.
        Radar2[] dbRadars = (new RadarDatabase(getActivity())).loadDisabledRadars();
        if (dbRadars == null || dbRadars.length <= 0) {
            mapView.setVisibility(View.GONE);
            rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        fixedRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_fixed_dis);
        mobileRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_mobile_dis);
        sectionRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_section_dis);
        trafficLightPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_dis);
        trafficLightPhotoPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_photo_dis);
        policeControlPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_police_control_dis);
        dangerousPointPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_dangerous_point_dis);
        unknownRadarPin = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_unknown_dis);

        // GoogleMap throws SecurityException here unless location permission has already been
        // granted.
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.setTrafficEnabled(false);
        this.googleMap.setOnMarkerClickListener(this);
        // Camera moves are passed to CameraMoveRefresher, which is given this fragment.
        this.googleMap.setOnCameraMoveListener(new CameraMoveRefresher(this));

        Location currentLocation = LocationHelper.lastLocation;
        if (currentLocation != null) {
            // A known last fix is shown at street-level zoom 15; otherwise the saved default point
            // is shown at the wider zoom 5.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The preferences hold coordinates as integer millionths of a degree; the default
            // 29000000 gives about 29.0 and 10000000 about 10.0, and a stored 48856600 would give
            // about 48.8566.
            double defaultMapLat = sp.getInt("DefaultMapLatitude", 29000000) * 0.000001f;
            double defaultMapLon = sp.getInt("DefaultMapLongitude", 10000000) * 0.000001f;

            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultMapLat, defaultMapLon), 5));
        }

        // Called once here so markers appear without waiting for the first camera move.
        loadVisibleRadars();
    }

    @Override
    public boolean onMarkerClick(Marker radarMarker) {
        // Returning false for a marker without a snippet leaves the click to the map's default
        // handling.
        if (radarMarker.getSnippet() == null) return false;

        View infoView = getActivity().getLayoutInflater().inflate(R.layout.radar_map_radar_info, null);

        selectedRadar = null;
        try {
            // The snippet is the radar serialised as JSON, so parsing it rebuilds the Radar2 shown
            // in the dialog.
            selectedRadar = new Radar2(new JSONObject(radarMarker.getSnippet()));
        } catch (JSONException e) {
            e.printStackTrace();
            // A marker whose snippet is not valid JSON consumes the click without showing a dialog.
            return true;
        }

        ((ImageView) infoView.findViewById(R.id.markerImage)).setImageResource(selectedRadar.getTypeImageResourceId());
        ((TextView) infoView.findViewById(R.id.markerTitle)).setText(selectedRadar.getTypeName(getActivity()));

        TextView tvShowAgain = infoView.findViewById(R.id.tvDontShow);
        tvShowAgain.setText(R.string.show_again);
        tvShowAgain.setCompoundDrawablesWithIntrinsicBounds(AppIcons.DrawableLoader.load(getActivity(),
                R.drawable.ic_visibility_black_24dp), null, null, null);
        // Tapping show-again closes the dialog and passes the selected radar to the host, with
        // null as the second argument.
        tvShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radarInfoDialog.cancel();
                disabledRadarsListener.onRadarSelected(selectedRadar, null);
            }
        });

        // Show/hide radar number
        if (selectedRadar.type == -1 || selectedRadar.speed > 0) {
            TextView markerNumber = infoView.findViewById(R.id.markerNumber);
            TextView markerNumberUnits = infoView.findViewById(R.id.markerNumberUnits);
            markerNumber.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/alarm_clock.ttf"));
            if (selectedRadar.type == -1) {
                markerNumber.setText(String.valueOf(selectedRadar.count));
                markerNumberUnits.setText(R.string.markerRadarUnits);
            } else {
                markerNumber.setText(String.valueOf(selectedRadar.speed));
                markerNumberUnits.setText(ActivityHelper.getUnits(ActivityHelper.getCountryLocale(selectedRadar.countryCode)));
            }
        } else {
            infoView.findViewById(R.id.markerNumberLayout).setVisibility(View.GONE);
        }

        // A new dialog is built on each click; back or a touch outside closes it.
        radarInfoDialog = new Dialog(getActivity());
        radarInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        radarInfoDialog.setCancelable(true);
        radarInfoDialog.setCanceledOnTouchOutside(true);
        radarInfoDialog.setContentView(infoView);
        radarInfoDialog.show();

        // True consumes the click, so the map does not open its own info window for the marker.
        return true;
    }

    /**
     * Maps a radar type code to a pin loaded in onMapReady, so it returns null before then; codes
     * 4, 41 and 42 share the section pin, and every code not listed, -1 included, gets the unknown
     * pin.
     */
    public BitmapDescriptor getMarkerIcon(Radar2 radar) {
        switch (radar.type) {
            case 1:
                return fixedRadarPin;
            case 5:
                return mobileRadarPin;
            case 4:
            case 41:
            case 42:
                return sectionRadarPin;
            case 2:
                return trafficLightPin;
            case 3:
                return trafficLightPhotoPin;
            case 9:
                return policeControlPin;
            case 10:
                return dangerousPointPin;
            default:
                return unknownRadarPin;
        }
    }

    public void loadVisibleRadars() {
        // Define params
        CameraPosition position = googleMap.getCameraPosition();
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        double spanLon = bounds.northeast.longitude - bounds.southwest.longitude;
        double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
        final int zoom = Math.round(position.zoom);

        // When the view crosses the 180° meridian the east edge is numerically smaller, e.g.
        // southwest 170 and northeast -170 give -340, and adding 360 yields the true span of 20.
        if (spanLon < 0) {
            spanLon += 360D;
        }

        // Markers are refreshed only when the rounded zoom differs from the previous call's; a
        // first call at zoom 15 refreshes, while a pan at the same zoom does not.
        boolean refreshMarkers = true;
        if (lastZoom == zoom) {
            refreshMarkers = false;
        }

        if (googleMap != null) {
            String tag = DisabledRadarsMapFragment.class.getSimpleName();
            // Queue the task under this fragment's tag
            AsyncExecutor.cancelTasks(tag);
            AsyncExecutor.PrioritizedTask task = new VisibleRadarsTask(this, googleMap.getProjection().getVisibleRegion().latLngBounds,
                    spanLon, spanLat, refreshMarkers);
            task.priority = 1;
            task.tag = tag;
            AsyncExecutor.taskQueue.add(task);
        }
        // Stored after queueing so the next call compares against this zoom.
        lastZoom = zoom;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached.
        disabledRadarsListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded because MapView does not follow the fragment lifecycle on its own.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map with the fragment's view.
        mapView.onDestroy();
        // the markers went with the map; a new view's map starts empty
        markers.clear();
    }
}
