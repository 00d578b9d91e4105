/*
 * Robolectric tests of the disabled radars screen, run on the Spanish sample data. Setup hides
 * three Madrid radars through RadarDatabase. Each test then opens DisabledRadarsActivity, with or
 * without a simulated GPS fix, and checks which of its list or map fragments shows those radars. A
 * radar is shown again either through its pin's info dialog or through the contextual bar that
 * checked rows open, and each time a confirmation dialog is answered. Results are checked by
 * querying the database again, and the static helpers rely on the dialog of interest being the
 * latest one shown.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.fentelin.preferences.DisabledRadarsActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import app.preferences.DisabledRadarsFragment;
import app.radar.RadarDatabase;
import app.radar.model.Radar2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The disabled radars screen as the radars page opens it, with radars hidden as the map's radar info hides them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisabledRadarsTest {

    private Application app;
    private RadarDatabase db;
    /**
     * The three radars hidden in setup, in the order the nearby query returned them. Tests refer
     * to them by index.
     */
    private final List<Radar2> hidden = new ArrayList<>();

    @Before
    public void hideThreeRadars() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app, "es");
        // A fresh handle over the data that TestData.install just put in place. Both setup and
        // onMap query through it.
        db = new RadarDatabase(app);
        // the first three single radars of Madrid: fixed 50 (40.416775), fixed 80 (40.418524), traffic light (40.421105)
        for (Radar2 r : db.getRadarsNear(new LatLng(40.4168, -3.7038), 2000)) {
            // The size guard keeps the list at three even if the query yields a uuid more than
            // once.
            if (hidden.size() < 3 && List.of("40416775,-3701164", "40418524,-3699809", "40421105,-3700507").contains(r.getUuid())) {
                // Each radar is hidden before it is recorded, so every entry in hidden is disabled
                // in the database.
                setEnabled(r, false);
                hidden.add(r);
            }
        }
        // Setup fails here if the sample data lacks any of the three radars near that centre.
        assertEquals(3, hidden.size());
        // where the first download centred the map
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("DefaultMapLatitude", 40416775).putInt("DefaultMapLongitude", -3703790).commit();
        // Granting both location permissions up front means the activity can read a fix without
        // raising a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This field is static, so a fix simulated by an earlier test would otherwise carry over
        // into this one.
        LocationHelper.lastLocation = null;
    }

    /**
     * Builds a RadarData holding only the radar's type, speed, orientation and uuid, and asserts
     * the database accepted the change under the radar's country code.
     */
    private void setEnabled(Radar2 r, boolean enabled) {
        Radar2.RadarData rd = new Radar2.RadarData();
        rd.type = r.type;
        rd.speed = r.speed;
        rd.orientation = r.orientation;
        rd.setUuid(r.getUuid());
        assertTrue(db.setRadarEnabled(r.countryCode, rd, enabled));
    }

    /** The map's own query: is the radar shown on the map again? */
    private boolean onMap(String uuid) {
        // The same centre and 2000 radius as setup. Disabled radars drop out of this query, so a
        // true result means the radar was enabled again.
        for (Radar2 r : db.getRadarsNear(new LatLng(40.4168, -3.7038), 2000)) {
            if (r.getUuid().equals(uuid)) return true;
        }
        return false;
    }

    /**
     * Turns on the GPS provider and simulates the fix before the activity is built, so the
     * activity finds a location when it starts and opens the list. Without a fix the list fragment
     * stays null.
     */
    private DisabledRadarsActivity openWithLocation(double lat, double lon) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(TestData.fix(lat, lon));
        DisabledRadarsActivity activity = Robolectric.buildActivity(DisabledRadarsActivity.class).setup().get();
        // Returns only once the background load has handed its radars to the list, so rows can be
        // read right away.
        TestData.waitFor(() -> activity.listFragment.radarAdapter != null);
        return activity;
    }

    /**
     * The uuids in adapter order. Tests compare this with the expected nearest-first order.
     */
    private static List<String> rows(DisabledRadarsFragment list) {
        List<String> uuids = new ArrayList<>();
        for (Radar2 r : list.radarAdapter.radars) uuids.add(r.getUuid());
        return uuids;
    }

    private static void tapCentre(MapView map) {
        // After a row is chosen, the camera target sits at the view's centre, so a tap there lands
        // on that radar's pin.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5; // the pin stands above its point
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and place count as a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps "show this radar again" in the pin's info and answers its confirmation. */
    private static void showAgain(boolean ok) {
        // The pin's info must be the latest dialog shown, or this finds the wrong view.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDontShow).performClick();
        confirm(ok);
    }

    private static void confirm(boolean ok) {
        // The confirmation opened by the previous click must now be the latest dialog.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmation.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the button click run before the caller asserts anything.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when
     * there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs an item of the contextual bar the checked rows open. */
    private static void actionItem(DisabledRadarsActivity activity, int id) {
        // The contextual bar exists only while rows are checked. Without it, find returns null and
        // the next line throws.
        View bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        // Runs the menu item as if it were tapped, without needing the bar to be drawn.
        find(bar, ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void listsHiddenRadarsNearestFirstCentresTheChosenOneAndShowsOneAgain() throws Exception {
        DisabledRadarsActivity activity = openWithLocation(40.4212, -3.7005); // beside the traffic light
        DisabledRadarsFragment list = activity.listFragment;
        // Distances from the fix: traffic light about 10 m, the 80 radar about 300 m (0.002676° of
        // latitude), the 50 radar about 490 m (0.004425°). The rows follow that order.
        assertEquals(List.of("40421105,-3700507", "40418524,-3699809", "40416775,-3701164"), rows(list));
        View firstRow = list.getListView().getChildAt(0);
        assertEquals(app.getString(R.string.typeTrafficLightRadar), ((TextView) firstRow.findViewById(R.id.tvTitle)).getText().toString());
        // The date line starts with the disabled_on text and a space.
        assertTrue(((TextView) firstRow.findViewById(R.id.tvDate)).getText().toString().startsWith(app.getString(R.string.disabled_on) + " "));

        // Choosing row 2, the farthest radar, moves the camera onto that radar's coordinates.
        shadowOf(list.getListView()).performItemClick(2);
        assertEquals(40.416775, list.map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(-3.701164, list.map.getCameraPosition().target.longitude, 1e-5);

        tapCentre(list.mapView);
        // Declining the confirmation must leave the radar hidden.
        showAgain(false);
        assertFalse(onMap("40416775,-3701164"));
        tapCentre(list.mapView);
        // Accepting enables the radar and removes its row, and the other two keep their order.
        showAgain(true);
        assertTrue(onMap("40416775,-3701164"));
        assertEquals(List.of("40421105,-3700507", "40418524,-3699809"), rows(list));

        // Switching to the map and back rebuilds both views from the database, so each must show
        // only the two radars still hidden.
        shadowOf(activity).clickMenuItem(R.id.action_see_as_map);
        TestData.waitFor(() -> activity.mapFragment.markers.size() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_see_as_list);
        TestData.waitFor(() -> activity.listFragment.getView() != null && activity.listFragment.radarAdapter.getCount() == 2);
    }

    @Test
    public void radarsLoadedBeforeTheMapIsReadyCentreTheNearestOnIt() throws Exception {
        DisabledRadarsActivity activity = openWithLocation(40.4168, -3.7012);
        // This fragment carries its own fix near the traffic light, unlike the activity's fix. The
        // centring checked below must therefore come from the fragment's argument.
        DisabledRadarsFragment list = DisabledRadarsFragment.newInstance(TestData.fix(40.4212, -3.7005)); // beside the traffic light
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, list, "fragment").commitNow();
        // Delivers the load result directly, before the map has been set up. Once idle, the map
        // must still centre on the radar nearest the fragment's fix.
        list.new LoadRadarsTask().onPostExecute(db.loadDisabledRadars()); // the load ends before the map is ready
        ShadowLooper.idleMainLooper();
        assertEquals(40.421105, list.map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(-3.700507, list.map.getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void leavingTheListWhileItLoadsShowsTheMap() throws Exception {
        CountDownLatch hold = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // Occupies the AsyncTask serial executor, so the list's load task queues behind this one
        // and cannot finish yet.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(TestData.fix(40.4168, -3.7012));
        DisabledRadarsActivity activity = Robolectric.buildActivity(DisabledRadarsActivity.class).setup().get();
        // The view is switched to the map while the list's load is still waiting in the queue.
        shadowOf(activity).clickMenuItem(R.id.action_see_as_map); // while the list still loads
        ShadowLooper.idleMainLooper();
        // This is queued after the list's load. Once hold is released, waiting on loaded
        // guarantees every earlier task on the serial executor has run.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        hold.countDown();
        loaded.await();
        TestData.waitFor(() -> activity.mapFragment.markers.size() == 3);
        // The list's late result never set an adapter, while the map still shows all three radars.
        assertEquals(null, activity.listFragment.radarAdapter);
    }

    @Test
    public void checkedRowsAndAllAreShownAgainAfterTheirConfirmation() throws Exception {
        DisabledRadarsActivity activity = openWithLocation(40.4168, -3.7012);
        DisabledRadarsFragment list = activity.listFragment;
        ListView listView = list.getListView();
        // From this fix the rows are ordered 50 radar, 80 radar, traffic light.
        assertEquals(List.of("40416775,-3701164", "40418524,-3699809", "40421105,-3700507"), rows(list));

        // a checked row's pin shows again the radar of that pin, whatever row was chosen before
        listView.setItemChecked(2, true);
        // The tap hits the pin of the checked row, the traffic light.
        tapCentre(list.mapView);
        showAgain(true);
        assertTrue(onMap("40421105,-3700507"));
        assertEquals(List.of("40416775,-3701164", "40418524,-3699809"), rows(list));
        // Closing the action mode clears the selection, so the next check starts afresh.
        activity.findViewById(R.id.action_mode_close_button).performClick();

        // Row 1 is now the 80 radar. After the decline below, both rows remain.
        listView.setItemChecked(1, true);
        actionItem(activity, R.id.action_enable);
        confirm(false);
        assertEquals(2, rows(list).size());
        // The row is checked again and this time the confirmation is accepted, so only the 80
        // radar returns.
        listView.setItemChecked(1, true);
        actionItem(activity, R.id.action_enable);
        confirm(true);
        assertTrue(onMap("40418524,-3699809"));
        assertFalse(onMap("40416775,-3701164"));
        assertEquals(List.of("40416775,-3701164"), rows(list));

        setEnabled(hidden.get(1), false); // hidden again meanwhile: "all" takes the rows listed
        listView.setItemChecked(0, true);
        // "All" enables just the 50 radar still listed. The database therefore keeps one disabled
        // radar, and the empty list swaps its text in for the list view.
        actionItem(activity, R.id.action_enable_all);
        confirm(true);
        assertTrue(onMap("40416775,-3701164"));
        assertEquals(1, db.loadDisabledRadars().length);
        assertEquals(View.VISIBLE, list.rootView.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, listView.getVisibility());
    }

    @Test
    public void withoutALocationOnlyTheMapShowsThePinsOrTheEmptyText() throws Exception {
        // No fix is simulated and the static one was cleared, so no list fragment is made and the
        // map alone shows the three pins.
        DisabledRadarsActivity activity = Robolectric.buildActivity(DisabledRadarsActivity.class).setup().get();
        assertEquals(null, activity.listFragment);
        TestData.waitFor(() -> activity.mapFragment.markers.size() == 3);

        // Calls the marker handler directly with whichever marker iterates first, rather than
        // tapping the map.
        activity.mapFragment.onMarkerClick(activity.mapFragment.markers.values().iterator().next());
        showAgain(true);
        TestData.waitFor(() -> activity.mapFragment.markers.size() == 2);
        assertEquals(2, db.loadDisabledRadars().length);

        // Enables every radar through the database before a new activity opens. Its map fragment
        // must then show the empty text and hide the map view.
        for (Radar2 r : hidden) setEnabled(r, true);
        DisabledRadarsActivity empty = Robolectric.buildActivity(DisabledRadarsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, empty.mapFragment.rootView.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, empty.mapFragment.mapView.getVisibility());
    }
}
