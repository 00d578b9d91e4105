/*
 * Checks RadarMapActivity against shadowed Google Maps, Mobile Ads and billing classes. Spain's
 * radars are installed through TestData, and the first-run preferences are already written. setUp
 * resets the static state kept by the app's helpers and registers the detection service's binder
 * before any activity is built. start then builds the map and waits until it has a GoogleMap and
 * gpsState 1. Markers are followed through markersByPosition, whose snippets hold each radar as
 * JSON, while drawn and shown read by reflection what the map itself holds. This lets each check
 * compare the activity's bookkeeping with what is actually drawn.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.radar.ActivityHelper;
import app.radar.RadarDatabase;
import app.radar.model.Radar2;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.R.id;
import com.fentelin.preferences.PreferencesActivity;
import com.fentelin.view.CustomAdsView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowViewGroup;

/** The map screen: RadarMapActivity started as the launcher starts it after a first download of Spain. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MapScreenTest.Interstitials.class, MapScreenTest.Banners.class}, instrumentedPackages = "com.google.android.gms.ads")
public class MapScreenTest {

    /** Record the interstitial and banner requests the app hands to the Mobile Ads stand-in. */
    @Implements(InterstitialAd.class)
    public static class Interstitials {
        /**
         * Ad unit ids in load order. The list is static and outlives a test, so setUp clears it.
         */
        static final List<String> loads = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            // Only records the id: the callback is never called, so no interstitial ever finishes
            // loading or shows.
            loads.add(adUnitId);
        }
    }

    // Counts loadAd calls on any AdView; extending ShadowViewGroup keeps the usual view shadow
    // behaviour for everything else.
    @Implements(AdView.class)
    public static class Banners extends ShadowViewGroup {
        /**
         * Static like the interstitial list, so setUp resets it, and the ads test sets it to zero
         * partway through.
         */
        static int loads;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }
    }

    private Application app;
    private SharedPreferences prefs;
    // Built in setUp but not created there; tests that need the running service call create() or
    // destroy() on it.
    private ServiceController<RadarDetectionService> service;
    // Holds the map's lifecycle, so tests can pause, stop, restart and destroy it.
    private ActivityController<RadarMapActivity> controller;
    private RadarMapActivity map;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front; the detection menu test later denies the
        // fine one to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // Static fields survive between tests in one JVM. The running flag, last location, GPS
        // state and callback lists are therefore reset before the app can read them.
        RadarDetectionService.isRunning = false;
        LocationHelper.lastLocation = null;
        LocationHelper.gpsStatus = 0;
        LocationHelper.gpsCallbacks.clear();
        LocationHelper.locationCallbacks.clear();
        AdManager.adsRemoved = false;
        // With no product ids, billing reports nothing owned. tearDown repeats this after the test
        // that owns remove_adverts.
        BillingClient.setOwnedForTest();
        Interstitials.loads.clear();
        Banners.loads = 0;
        // Spain is the base data set; later tests install Portugal, and briefly mark France
        // installed, on top of it.
        TestData.install(app, "es");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // as the first run leaves them (terms accepted, Spain downloaded and its centre stored)
        prefs.edit().putBoolean("license", true).putBoolean("firstRadarsDownloadActivity", true).putInt("versionCheck", 300)
                .putInt("DefaultMapLatitude", 40416775).putInt("DefaultMapLongitude", -3703790).commit();
        // the service the map starts and binds to; the host creates it when the map starts it
        service = Robolectric.buildService(RadarDetectionService.class);
        // A bind to the service's component returns this instance's binder even though create()
        // has not run; each test drives the service lifecycle itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadarDetectionService.class), service.get().binder);
    }

    @After
    public void tearDown() {
        // Skipped when the test has already paused the map itself.
        if (map != null && map.resumed) controller.pause().stop().destroy();
        // Destroyed only if a test created the service and left it running.
        if (RadarDetectionService.isRunning) service.destroy();
        BillingClient.setOwnedForTest();
    }

    private void start() throws Exception {
        // setup() runs create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(RadarMapActivity.class).setup();
        map = controller.get();
        // gpsState reaches 1 only after the billing answer, as the ads test shows by checking for
        // 0 before it.
        TestData.waitFor(() -> map.googleMap != null && map.gpsState == 1);
    }

    private static Radar2 radar(Marker marker) {
        try {
            // A parse error becomes an AssertionError, so a bad snippet fails the test at the
            // marker that holds it.
            return new Radar2(new JSONObject(marker.getSnippet()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the map view draws for a marker (the stand-in keeps it in the marker). */
    private static MarkerOptions drawn(Marker marker) throws Exception {
        // Reads the marker's private field by reflection, so the check sees the options the map
        // draws with rather than what the activity meant to set.
        Field state = Marker.class.getDeclaredField("state");
        state.setAccessible(true);
        return (MarkerOptions) state.get(marker);
    }

    private static BitmapDescriptor icon(Marker marker) throws Exception {
        return drawn(marker).getIcon();
    }

    /** The markers the map view holds and draws. */
    @SuppressWarnings("unchecked")
    private Map<MarkerOptions, Marker> shown() throws Exception {
        // The map's private markers field is keyed by the options each marker was added with. Its
        // values are what the map draws, including the location arrow.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (Map<MarkerOptions, Marker>) markers.get(map.googleMap);
    }

    private Marker at(LatLng position) {
        // Looks up by exact LatLng equality, so the coordinates must match bit for bit; the
        // positions below are built with the same float arithmetic as FIXED_50 for that reason.
        return map.markersByPosition.get(position);
    }

    /** Moves the camera and waits until the loaded markers satisfy the condition. */
    private void camera(LatLng target, float zoom, java.util.function.BooleanSupplier loaded) throws Exception {
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        TestData.waitFor(loaded);
    }

    private boolean allAtLevel(int level) {
        // Copies the values before iterating, so a reload that changes the map between polls
        // cannot break the loop.
        for (Marker m : new ArrayList<>(map.markersByPosition.values())) if (radar(m).zoomLevel != level) return false;
        // An empty map answers false, so a wait on allAtLevel cannot pass before any marker has
        // loaded. With no markers the loop finds no mismatch, yet the result is still false.
        return !map.markersByPosition.isEmpty();
    }

    /** A finger tap on the map just above the camera centre, where a pin anchored at the centre is drawn. */
    private void tapCentre() throws Exception {
        View view = map.mapFragment.getView();
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Window coordinates of the view's centre, moved 6 px up: a view at (0, 0) sized 1080 by
        // 1920 gives (540, 954).
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f - 6;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap, dispatched through the
        // activity so the map's own touch handling receives it.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Returns only once the marker dialog is showing, so callers can read it at once.
        TestData.waitFor(() -> map.dialog != null && map.dialog.isShowing());
    }

    private static final LatLng MADRID = new LatLng(40.4167, -3.7037);
    // Microdegrees scaled by a float: the float product is widened to double, so it differs
    // slightly from 40.416775, and marker lookups need this exact value. The info test reads this
    // radar's limit as 50.
    private static final LatLng FIXED_50 = new LatLng(40416775 * 0.000001f, -3701164 * 0.000001f);

    @Test
    public void radarsInViewFollowTheCameraTheDownloadsAndTheLiveReports() throws Exception {
        start();
        // zoom 5 around the stored default position: Spain's group pin (database level 7)
        TestData.waitFor(() -> allAtLevel(7));
        Marker group = map.markersByPosition.values().iterator().next();
        assertEquals(1, map.markersByPosition.size());
        // The single pin has type -1 and count 12, and its icon is the very object iconCache holds
        // for 12.
        assertEquals(-1, radar(group).type);
        assertEquals(12, radar(group).count);
        assertSame(map.iconCache.get(12), icon(group));

        // At zoom 15 around Madrid, all 12 radars come out as single pins.
        camera(MADRID, 15, () -> map.markersByPosition.size() == 12);
        // Type and expected icon alternate in one flat array: even slots hold boxed Integer types
        // and odd slots hold icons. Types 4, 41 and 42 all share the section icon.
        Object[] byType = {1, map.fixedRadarIcon, 2, map.trafficLightIcon, 3, map.trafficLightPhotoIcon, 4, map.sectionIcon,
                41, map.sectionIcon, 42, map.sectionIcon, 5, map.mobileRadarIcon, 9, map.policeControlIcon, 10, map.dangerousPointIcon};
        for (int i = 0; i < byType.length; i += 2) {
            int found = 0;
            for (Marker m : map.markersByPosition.values()) {
                if (radar(m).type == (int) byType[i]) {
                    assertSame("type " + byType[i], byType[i + 1], icon(m));
                    found++;
                }
            }
            // Each listed type must appear at least once, so an icon check cannot pass by finding
            // nothing.
            assertTrue(found > 0);
        }
        // The map draws exactly those 12; with no last location there is no arrow to count.
        assertEquals(12, shown().size());

        // Lisbon: nothing until Portugal is downloaded, then the download's broadcast draws its radars
        LatLng lisbon = new LatLng(38.7223, -9.1393);
        // With only Spain installed, nothing is drawn at Lisbon. The next wait can then pass only
        // once the installation reaches the map, with no camera move.
        camera(lisbon, 15, () -> map.markersByPosition.isEmpty());
        TestData.install(app, "pt");
        TestData.waitFor(() -> map.markersByPosition.size() == 12);
        assertEquals("pt", radar(map.markersByPosition.values().iterator().next()).countryCode);

        // the bound service's live radars are drawn with the live icons
        Radar2 live = new Radar2();
        // A live radar of type 50 is added straight to the bound service's list; the following
        // camera move makes the map reload and pick it up.
        live.position = new LatLng(40.4200, -3.7000);
        live.type = 50;
        map.detectionService.userRadars.add(live);
        camera(MADRID, 15, () -> at(live.position) != null);
        assertSame(map.liveMobileIcon, icon(at(live.position)));
    }

    @Test
    public void aCountryInstalledWhileARadarQueryRunsLeavesTheQueryWhole() throws Exception {
        TestData.install(app, "pt");
        RadarDatabase db = new RadarDatabase(app);
        // Reference count for the same query with no transaction open.
        int near = db.getRadarsNear(FIXED_50, 1000).length;
        // a download's transaction holds the database, so the query waits in it for the connection
        RadarDatabase.database.beginTransaction();
        java.util.concurrent.FutureTask<Radar2[]> query = new java.util.concurrent.FutureTask<>(() -> db.getRadarsNear(FIXED_50, 1000));
        Thread reader = new Thread(query);
        reader.start();
        // Waits until the reader is parked, so the install below really happens while the query is
        // pending.
        TestData.waitFor(() -> reader.getState() == Thread.State.WAITING || reader.getState() == Thread.State.TIMED_WAITING);
        // Marks France installed inside the held transaction, before the reader can continue.
        db.setCountryInstalled("fr", 1);
        RadarDatabase.database.endTransaction();
        // The result must equal the earlier count; the 20 s limit bounds the wait if the reader
        // never resumes.
        assertEquals(near, query.get(20, TimeUnit.SECONDS).length);
        // Removes France and closes the database, so later tests see Spain and Portugal only.
        db.removeCountry("fr");
        db.release();
    }

    @Test
    public void aFixMovesTheArrowFollowsWithTheCameraAndShowsTheSpeed() throws Exception {
        // a start with the permission already granted: GPS on, no fix yet
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
        LocationHelper.init(app);
        start();
        TextView status = map.findViewById(R.id.textGpsStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.searchingGps), status.getText().toString());
        assertEquals(View.GONE, map.speedText.getVisibility());
        assertFalse(map.gpsMenuItem.isVisible());

        Location fix = TestData.fix(40.4150, -3.7050);
        // 25 m/s heading 45°, delivered through the location manager's shadow.
        fix.setSpeed(25);
        fix.setBearing(45);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        TestData.waitFor(() -> map.locationMarker != null);
        assertTrue(shown().containsValue(map.locationMarker));
        assertSame(map.navigationArrowIcon, icon(map.locationMarker));
        assertEquals(new LatLng(40.4150, -3.7050), drawn(map.locationMarker).getPosition());
        assertEquals(45f, drawn(map.locationMarker).getRotation(), 0.01f);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, map.speedText.getVisibility());
        // 25 m/s × 3.6 = 90 km/h.
        assertEquals("90", map.speedText.getText().toString());
        assertEquals("km/h", map.speedUnitsText.getText().toString());
        CameraPosition camera = map.googleMap.getCameraPosition();
        // The camera follows at zoom 16, turned to the location's bearing.
        assertEquals(16f, camera.zoom, 0.01f);
        assertEquals(45f, camera.bearing, 0.01f);
        // With bearing 45 the camera centre lies north-east of the location.
        assertTrue("the camera looks ahead", camera.target.latitude > 40.4150 && camera.target.longitude > -3.7050);

        // Switches the speed display to miles per hour, then lets 2 s of main-looper time pass
        // before the next location arrives.
        ActivityHelper.setSpeedUnits(1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fix = TestData.fix(40.4160, -3.7050);
        fix.setSpeed(25);
        fix.setBearing(90);
        shadowOf(locationManager).simulateLocation(fix);
        // 25 m/s × 2.23694 ≈ 55.9 mph, shown rounded as 56.
        TestData.waitFor(() -> "56".contentEquals(map.speedText.getText()));
        assertEquals("mph", map.speedUnitsText.getText().toString());
        // The camera still follows, staying within 0.002° of the new latitude.
        assertEquals(40.4160, map.googleMap.getCameraPosition().target.latitude, 0.002);
    }

    @Test
    public void switchingTheGpsOffShowsTheBarAndOnAgainSearches() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
        LocationHelper.init(app);
        start();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = TestData.fix(40.4150, -3.7050);
        fix.setSpeed(25);
        shadowOf(locationManager).simulateLocation(fix);
        TestData.waitFor(() -> map.speedText.getVisibility() == View.VISIBLE);
        TextView status = map.findViewById(R.id.textGpsStatus);

        // Turning the provider off shows the GPS bar and hides the speed.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, map.findViewById(R.id.snackGps).getVisibility());
        assertEquals(View.GONE, map.speedText.getVisibility());

        // Back on, the bar goes away and the status returns to searching, since no new location
        // has arrived.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, map.findViewById(R.id.snackGps).getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.searchingGps), status.getText().toString());
    }

    @Test
    public void withoutGpsTheBarAndTheMenuItemOpenTheLocationSettings() throws Exception {
        // the app started before the permission was granted: no GPS
        start();
        assertEquals(View.VISIBLE, map.findViewById(R.id.snackGps).getVisibility());
        assertEquals(View.GONE, map.speedText.getVisibility());
        map.findViewById(R.id.bConnectGps).performClick();
        // getNextStartedActivity consumes the intent, so the menu check below sees only its own
        // start.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(map.gpsMenuItem.isVisible());
        shadowOf(map).clickMenuItem(R.id.action_enable_gps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTappedMarkerShowsItsInfoAndHidingRedrawsItDisabled() throws Exception {
        start();
        // Zoom 17 is level 17, where FIXED_50 has its own pin at the camera centre, right under
        // tapCentre.
        camera(FIXED_50, 17, () -> at(FIXED_50) != null);
        tapCentre();
        View info = map.dialog.getWindow().getDecorView();
        assertEquals(app.getString(R.string.typeFixedRadar), ((TextView) info.findViewById(R.id.markerTitle)).getText().toString());
        assertEquals("50", ((TextView) info.findViewById(R.id.markerNumber)).getText().toString());
        assertEquals("Spain", ((TextView) info.findViewById(R.id.markerNumberUnits)).getText().toString());

        // Hiding asks for confirmation first; accepting it disables the radar.
        info.findViewById(R.id.tvDontShow).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pin is redrawn with enabled 0 and the disabled icon. The stored disabled list holds
        // it under its microdegree uuid.
        TestData.waitFor(() -> at(FIXED_50) != null && radar(at(FIXED_50)).enabled == 0);
        assertFalse(map.dialog.isShowing());
        assertSame(map.fixedRadarDisabledIcon, icon(at(FIXED_50)));
        RadarDatabase db = new RadarDatabase(app);
        Radar2[] hidden = db.loadDisabledRadars();
        db.release();
        assertEquals(1, hidden.length);
        assertEquals("40416775,-3701164", hidden[0].getUuid());

        tapCentre();
        TextView showAgain = map.dialog.findViewById(R.id.tvDontShow);
        assertEquals(app.getString(R.string.show_again), showAgain.getText().toString());
        // Showing again needs no confirmation; the pin returns with its usual icon.
        showAgain.performClick();
        TestData.waitFor(() -> at(FIXED_50) != null && radar(at(FIXED_50)).enabled == 1);
        assertSame(map.fixedRadarIcon, icon(at(FIXED_50)));

        // a group shows its count and cannot be hidden
        camera(new LatLng(40416774 * 0.000001f, -3703790 * 0.000001f), 8, () -> allAtLevel(10));
        tapCentre();
        assertEquals("12", ((TextView) map.dialog.findViewById(R.id.markerNumber)).getText().toString());
        assertEquals(View.GONE, map.dialog.findViewById(R.id.tvDontShow).getVisibility());
    }

    @Test
    public void theMenuStartsAndStopsDetectionOpensSettingsAndTheReportButtonFollows() throws Exception {
        start();
        // Clears services started during setup, so the next started service is the one the menu
        // starts.
        shadowOf(app).clearStartedServices();
        View report = map.findViewById(R.id.buttonReport);
        assertEquals(R.drawable.ic_button_service_off, shadowOf(map.detectionMenuItem.getIcon()).getCreatedFromResId());

        shadowOf(map).clickMenuItem(R.id.action_enable_detection);
        assertEquals(RadarDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // create() plays the part of the system starting the service the menu asked for.
        service.create();
        TestData.waitFor(() -> map.serviceBound && RadarDetectionService.isRunning);
        assertEquals(R.drawable.ic_button_service_on, shadowOf(map.detectionMenuItem.getIcon()).getCreatedFromResId());
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        assertEquals(LiveReportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // settings: on return the radars are reloaded (one was enabled again there) and the report button rechecked
        RadarDatabase db = new RadarDatabase(app);
        Radar2.RadarData row = new Radar2.RadarData();
        row.setUuid("40416775,-3701164");
        row.type = 1;
        row.speed = 50;
        db.setRadarEnabled("es", row, false);
        camera(FIXED_50, 17, () -> at(FIXED_50) != null && radar(at(FIXED_50)).enabled == 0);
        shadowOf(map).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The radar is enabled again and enableLiveKey is turned off while the map is stopped, as
        // if changed in settings.
        controller.pause().stop();
        db.setRadarEnabled("es", row, true);
        db.release();
        prefs.edit().putBoolean("enableLiveKey", false).commit();
        // On return, the map binds again, reloads the radar as enabled and hides the report
        // button.
        controller.restart().start().resume();
        TestData.waitFor(() -> map.serviceBound && at(FIXED_50) != null && radar(at(FIXED_50)).enabled == 1);
        assertEquals(View.GONE, report.getVisibility());

        shadowOf(map).clickMenuItem(R.id.action_enable_detection);
        assertEquals(RadarDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service drops the map's binding and switches the icon back off.
        service.destroy();
        TestData.waitFor(() -> !map.serviceBound);
        assertEquals(R.drawable.ic_button_service_off, shadowOf(map.detectionMenuItem.getIcon()).getCreatedFromResId());

        // without the location permission the detection item asks for it
        shadowOf(app).clearStartedServices();
        // With the fine permission denied, the item requests it with code 12112 and starts no
        // service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(map).clickMenuItem(R.id.action_enable_detection);
        assertEquals(12112, shadowOf(map).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineShowsTheBarAndBackOnlineDismissesItAndReloadsTheBanner() throws Exception {
        start();
        // Starting the map loads one banner.
        TestData.waitFor(() -> Banners.loads == 1);
        // A connectivity broadcast flagged as having no connectivity.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestData.waitFor(() -> map.snackbar != null && map.snackbar.isShown());
        TextView text = map.findViewById(id.snackbar_text);
        assertEquals(app.getString(R.string.internetOff), text.getText().toString());
        map.findViewById(id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Lets the bar's pending work run out before the next broadcast.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // offline again, away from the app and back, then the connection returns
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestData.waitFor(() -> map.snackbar.isShown());
        // The map goes away and comes back while offline; the bar must still be dismissed when a
        // broadcast arrives without the flag.
        controller.pause().stop().restart().start().resume();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestData.waitFor(() -> !map.snackbar.isShown());
        // Coming back online loads the banner a second time.
        assertEquals(2, Banners.loads);
    }

    @Test
    public void adsGoToTheStandInUnlessPurchasedAndTheMapWaitsForBilling() throws Exception {
        // Only created, so the state can be checked before the billing answer.
        controller = Robolectric.buildActivity(RadarMapActivity.class).create();
        map = controller.get();
        assertEquals("no detection before the billing answer", 0, map.gpsState);
        controller.start().resume().visible();
        TestData.waitFor(() -> map.gpsState == 1 && Banners.loads == 1);
        // Exactly one interstitial request, for the app's unit id.
        assertEquals(List.of(app.getString(R.string.admob_interstitial_id)), Interstitials.loads);
        assertEquals(View.VISIBLE, ((CustomAdsView) map.findViewById(R.id.ads)).adView.getVisibility());
        controller.pause().stop().destroy();

        // bought elsewhere: the billing answer hides the banner and stores the purchase for the next start
        BillingClient.setOwnedForTest("remove_adverts");
        Banners.loads = 0;
        start();
        // Waits for both the flag and the stored preference, which the billing answer sets.
        TestData.waitFor(() -> AdManager.adsRemoved && prefs.getBoolean("ads_purchased", false));
        ShadowLooper.idleMainLooper();
        assertEquals(0, Banners.loads);
        // The banner view stays in the layout but is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, ((CustomAdsView) map.findViewById(R.id.ads)).adView.getVisibility());
        controller.pause().stop().destroy();

        Interstitials.loads.clear();
        // A third start, with the purchase still owned, loads neither kind of ad.
        start();
        ShadowLooper.idleMainLooper();
        assertTrue(Interstitials.loads.isEmpty());
        assertEquals(0, Banners.loads);
    }

    @Test
    public void theAdCacheDropsAHolderWhenItIsFull() throws Exception {
        // A fresh manager, so the cache starts empty.
        AdManager.instance = null;
        Thread screens = new Thread(() -> {
            // i runs from 0 to 64, which makes 65 calls, each with its own ContextWrapper.
            for (int i = 0; i <= 64; i++) AdManager.getHolder(new ContextWrapper(app), null);
        });
        // A daemon thread, so a blocked getHolder cannot keep the JVM alive after the test.
        screens.setDaemon(true);
        screens.start();
        // Waits at most 10 s; the 65th call must return rather than block.
        screens.join(10000);
        try {
            assertFalse("the 65th screen waits forever", screens.isAlive());
            // One of the 65 holders has been dropped, leaving 64.
            assertEquals(64, AdManager.instance.cache.size());
        } finally {
            AdManager.instance = null;
        }
    }

    @Test
    public void aFirstStartDownloadsTheVoiceOfTheDeviceLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        // The device language decides which voice is fetched; the finally block restores the
        // locale for other tests.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            start();
            // downloadingVoices is read with a default of true, so a missing key does not count as
            // finished.
            TestData.waitFor(() -> "es_es".equals(prefs.getString("installedVoicesLanguageIso", null)) && !prefs.getBoolean("downloadingVoices", true));
        } finally {
            Locale.setDefault(locale);
        }
        File voices = new File(app.getFilesDir(), "voices/es_es");
        assertTrue(voices.list().length > 0);
        controller.pause().stop().destroy();
        // an installed voice is not downloaded again
        start();
        // With es_es already installed, the second start creates no download task.
        assertNull(map.voiceDownloadTask);
    }

    @Test
    public void theDatabaseLevelIsTheZoomPlusTwoWithinFiveAndSeventeen() throws Exception {
        start();
        LatLng centre = new LatLng(40416774 * 0.000001f, -3703790 * 0.000001f);
        // Zoom 2 + 2 = 4 is raised to level 5, zoom 10 gives 12, and zoom 21 + 2 = 23 is capped at
        // 17, where FIXED_50 is still found.
        camera(centre, 2, () -> allAtLevel(5));
        camera(centre, 10, () -> allAtLevel(12));
        camera(FIXED_50, 21, () -> allAtLevel(17));
        assertNotNull(at(FIXED_50));
    }

    @Test
    public void groupPinsCarryTheirCountOnePinPerCount() throws Exception {
        start();
        // At zoom 13 (level 15), Madrid's radars fall into two groups, of 7 and 5.
        camera(MADRID, 13, () -> allAtLevel(15) && map.markersByPosition.size() == 2);
        Marker seven = at(new LatLng(40418719 * 0.000001f, -3703893 * 0.000001f));
        Marker five = at(new LatLng(40414053 * 0.000001f, -3703646 * 0.000001f));
        // Each count has its own cached icon, so different counts give different icon objects.
        assertSame(map.iconCache.get(7), icon(seven));
        assertSame(map.iconCache.get(5), icon(five));
        assertNotSame(icon(seven), icon(five));
        Bitmap pin = ((BitmapDrawable) icon(seven).toDrawable(app.getResources())).getBitmap();
        // The group pin keeps groupPinBitmap's width but not its pixels.
        assertEquals(map.groupPinBitmap.getWidth(), pin.getWidth());
        assertFalse("the count is drawn on the pin", pin.sameAs(map.groupPinBitmap));
        assertFalse(pin.sameAs(((BitmapDrawable) icon(five).toDrawable(app.getResources())).getBitmap()));
        // the same count at the next level reuses its pin
        camera(MADRID, 14, () -> allAtLevel(16));
        assertSame(map.iconCache.get(7), icon(at(new LatLng(40418719 * 0.000001f, -3703893 * 0.000001f))));
    }

    @Test
    public void aReloadKeepsTheMarkersStillInViewAndClearsTheMapWhenNoneIs() throws Exception {
        // the last fix lies north of the radars, where the map opens
        LocationHelper.lastLocation = TestData.fix(40.47, -3.70);
        start();
        LatLng west = new LatLng(40.4165, -3.7074);
        camera(west, 17, () -> allAtLevel(17));
        // A snapshot of the markers before the move, used to compare marker identities after it.
        Map<LatLng, Marker> before = new HashMap<>(map.markersByPosition);
        LatLngBounds view = map.googleMap.getProjection().getVisibleRegion().latLngBounds;
        double lngSpan = view.northeast.longitude - view.southwest.longitude;
        // east by a little more than a span: the radars still in the queried area keep their markers
        camera(new LatLng(west.latitude, west.longitude + 1.1 * lngSpan), 17, () -> !map.markersByPosition.keySet().equals(before.keySet()));
        int kept = 0;
        for (Map.Entry<LatLng, Marker> e : map.markersByPosition.entrySet()) {
            if (before.containsKey(e.getKey())) {
                // A kept radar keeps the very same Marker object, not a redrawn copy.
                assertSame(before.get(e.getKey()), e.getValue());
                kept++;
            }
        }
        // Some markers are kept, some dropped and some new.
        assertTrue(kept > 0 && kept < before.size() && kept < map.markersByPosition.size());
        for (Marker gone : before.values()) {
            // Dropped markers are also removed from the map itself.
            if (!map.markersByPosition.containsValue(gone)) assertFalse(shown().containsValue(gone));
        }
        Marker arrow = map.locationMarker;
        // Every marker on the map is a radar pin except one: the location arrow placed at the last
        // location.
        assertEquals(map.markersByPosition.size() + 1, shown().size());
        assertTrue(shown().containsValue(arrow));

        // to the last fix, where no radar is, and back: the map is cleared and drawn afresh, the arrow with it
        camera(new LatLng(40.47, -3.70), 17, () -> map.markersByPosition.isEmpty());
        camera(west, 17, () -> allAtLevel(17));
        // A HashMap's keySet and values iterate in the same order, so this compares the old and
        // new markers for the same position. After the clear they are different objects, and the
        // arrow is a new object too.
        assertNotSame(before.values().iterator().next(), at(before.keySet().iterator().next()));
        assertNotSame(arrow, map.locationMarker);
        assertEquals(map.markersByPosition.size() + 1, shown().size());
    }
}
