/*
 * Loads the radars inside the given map bounds, widened by the paddings, from RadarDatabase and
 * brings the fragment's markers map and GoogleMap in line with them. run queries, works out which
 * pins to drop and which to add, then posts a second task under the fragment's class name that
 * clears the map or removes stale markers and adds the new ones. The markers map, keyed by
 * position, is shared with that task and the fragment. With clearExisting set, or when no queried
 * position already has a marker, everything is cleared and all queried radars are re-added; when
 * markers is empty, they are simply added.
 */
package app.preferences;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fentelin.AsyncExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.radar.model.Radar2;
import app.radar.RadarDatabase;
import app.geo.CoordinateFormatter;

public class VisibleRadarsTask extends AsyncExecutor.PrioritizedTask {

    /**
     * When true, run clears the map and markers whenever markers is not empty, instead of diffing.
     */
    public final boolean clearExisting;
    /**
     * Degrees added beyond each edge of bounds, so radars just outside the view are loaded too.
     */
    public final double latPadding;
    public final double lngPadding;
    public final LatLngBounds bounds;
    public final DisabledRadarsMapFragment mapFragment;


    public VisibleRadarsTask(DisabledRadarsMapFragment mapFragment, LatLngBounds bounds, double latPadding, double lngPadding, boolean clearExisting) {
        this.mapFragment = mapFragment;
        this.bounds = bounds;
        this.latPadding = latPadding;
        this.lngPadding = lngPadding;
        this.clearExisting = clearExisting;
    }

    @Override
    public void run() {
        FragmentActivity activity = this.mapFragment.getActivity();

        LatLng southwest = this.bounds.southwest;
        // With a southwest latitude of 40.0 and latPadding 0.1, minLat is 39.9.
        double minLat = southwest.latitude - this.latPadding;
        double minLng = southwest.longitude - this.lngPadding;
        LatLng northeast = this.bounds.northeast;
        double maxLat = northeast.latitude + this.latPadding;
        double maxLng = northeast.longitude + this.lngPadding;

        Log.d("RadarLayers", String.format("getHideRadars(%f, %f, %f, %f)", minLat, minLng, maxLat, maxLng));
        long t0 = System.currentTimeMillis();
        RadarDatabase db = new RadarDatabase(activity);
        // When minLng is not below maxLng, the longitude range wraps past 180 (for example 170 to
        // -170), so the out-of-bounds clause is used instead, on the gap from maxLng to minLng.
        final boolean lngAscending = minLng < maxLng;
        String whereBounds = lngAscending ? RadarDatabase.WHERE_IN_BOUNDS_ENABLED : RadarDatabase.WHERE_OUT_BOUNDS_ENABLED;
        final String minLatStr = CoordinateFormatter.format(minLat, 1E06);
        final String maxLatStr = CoordinateFormatter.format(maxLat, 1E06);
        // Sorted so the third bind argument is the smaller longitude: with minLng 174.5 and maxLng
        // -174.5, the query gets -174.5, then 174.5.
        final String minLngStr = CoordinateFormatter.format(Math.min(minLng, maxLng), 1E06);
        final String maxLngStr = CoordinateFormatter.format(Math.max(minLng, maxLng), 1E06);

        // Bind order is min lat, max lat, min lng, max lng, then the string "0"; the clause string
        // decides how each one filters.
        ArrayList<Radar2> visibleRadars = db.queryRadars(whereBounds, new String[]{minLatStr, maxLatStr, minLngStr, maxLngStr,
                String.valueOf(0)} );
        // Released before the marker work, which does not use the database.
        db.release();

        Log.d("RadarLayers", String.format("getVisibleRadars() - %dms", System.currentTimeMillis() - t0));

        boolean clearMap = false; // whether the whole map gets cleared before adding the markers

        // Choose only the markers we need to add to the map
        Set<LatLng> toRemove = null;
        // With no markers yet there is nothing to diff: visibleRadars is added whole and the map
        // is not cleared.
        if (!this.mapFragment.markers.isEmpty()) {
            if (this.clearExisting) {
                // clear the map and all known markers
                clearMap = true;
                this.mapFragment.markers.clear();
            } else {
                // add only new markers
                final HashMap<LatLng, Radar2> queried = new HashMap<>();
                HashSet<LatLng> queriedPositions = new HashSet<>();
                for (Radar2 radar : visibleRadars) {
                    queried.put(radar.position, radar);
                    queriedPositions.add(radar.position);
                }
                Set<LatLng> existing;
                // a copy taken under the map's lock: the main thread adds markers meanwhile
                synchronized (this.mapFragment.markers) { existing = new HashSet<>(this.mapFragment.markers.keySet()); }
                toRemove = new HashSet<>(existing);
                // toRemove becomes existing minus queried, and removeAll returns true only if some
                // queried position already has a marker; existing {A, B} and queried {B, C} remove
                // A, add C and keep B.
                if (toRemove.removeAll(queriedPositions)) {
                    // keep only markers not alredy present on the map
                    HashSet<LatLng> toAdd = new HashSet<>(queriedPositions);
                    toAdd.removeAll(existing);
                    visibleRadars = new ArrayList<>(toAdd.size());
                    for (LatLng latLng : toAdd) {
                        visibleRadars.add(queried.get(latLng));
                    }
                } else {
                    // No overlap at all, so the whole map is cleared and every queried radar is
                    // added.
                    clearMap = true;
                    this.mapFragment.markers.clear();
                }
            }
        }

        // Options are built here so the posted task only has to add them to the map.
        final MarkerOptions[] markerOptions = new MarkerOptions[visibleRadars.size()];
        for (int i = 0, len = markerOptions.length; i < len; i++) {
            Radar2 r = visibleRadars.get(i);
            MarkerOptions opts = new MarkerOptions();
            opts.snippet(r.toJson().toString());
            opts.icon(this.mapFragment.getMarkerIcon(r));
            opts.anchor(0.5f, 1.0f);
            opts.position(r.position);
            markerOptions[i] = opts;
        }

        // Copied into finals so the anonymous task can capture them.
        final boolean clear = clearMap;
        final Set<LatLng> finalToRemove = toRemove;
        AsyncExecutor.postTask(new AsyncExecutor.PrioritizedTask() {
            @Override
            public void run() {
                GoogleMap map = VisibleRadarsTask.this.mapFragment.googleMap;
                // The fragment's map may be null by the time this runs; then nothing is changed.
                if (map == null) {
                    return;
                } else if (clear) {
                    map.clear();
                } else if (finalToRemove != null) {
                    try {
                        for (LatLng oldPos : finalToRemove) {
                            Marker marker = VisibleRadarsTask.this.mapFragment.markers.remove(oldPos);
                            if (marker != null) marker.remove(); // already gone otherwise
                        }
                    } catch (NullPointerException e) {
                        // a position without a marker is skipped above
                    }
                }

                for (MarkerOptions options : markerOptions) {
                    // Each new marker is stored under its position, which the next run compares
                    // against.
                    VisibleRadarsTask.this.mapFragment.markers.put(options.getPosition(), map.addMarker(options));
                }
            }
        }, DisabledRadarsMapFragment.class.getSimpleName());
    }
}
