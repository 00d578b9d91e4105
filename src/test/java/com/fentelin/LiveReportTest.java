/*
 * Drives the live-report screen and the detection service's live radars through a shared
 * DetectionTest host, which holds the app, the preferences, the simulated position and speed, and
 * the service controller. setUp prepares the host and registers the service's binder, so that
 * LiveReportActivity can bind to the running service. reportScreen and report then open the screen
 * at a chosen speed and distance from DetectionTest.RADAR. What the app sends is read back from
 * LiveServer's report list, and what it receives is read from the service's userRadars list. Both
 * are polled with TestData.waitFor rather than read at once.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import app.geo.GeoUtils;
import app.radar.model.Radar2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import servers.LiveServer;

/** Live reports sent through the bound detection service, and the live radars it alerts on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveReportTest {
    /** The app, the servers, the installed country and the fixes, as the detection tests have them. */
    final DetectionTest host = new DetectionTest();

    @Before
    public void setUp() throws Exception {
        // The host's setup runs first, because the preference writes and startApp below use its
        // app and prefs.
        host.setUp();
        // Every key gets the same value and is written with commit(), so the values are stored
        // before startApp runs.
        for (String key : new String[]{"notifyFixedRadar", "notifyMobileRadar", "notifySectionRadar", "notifyTrafficLightRadar", "notifyPoliceControl", "notifyDangerousPoint"}) {
            host.prefs.edit().putString(key, "2").commit(); // only live radars alert here
        }
        // Emptied before the app starts, so the report counts the tests wait for begin at zero.
        LiveServer.clear();
        host.startApp();
        // The service is created ahead of any screen. Its binder is then registered, so a bind to
        // RadarDetectionService's component returns this instance; reportScreen relies on that to
        // see serviceBound.
        host.service = Robolectric.buildService(RadarDetectionService.class).create();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, RadarDetectionService.class), host.service.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    LiveReportActivity reportScreen() {
        LiveReportActivity screen = Robolectric.buildActivity(LiveReportActivity.class).setup().get();
        // Idling the main looper delivers the bind callback, so serviceBound is set before the
        // check below.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.serviceBound);
        return screen;
    }

    /**
     * Speed and position are set before the screen opens, so the report uses them. The screen
     * finishes after any button tap, whether or not a report goes out, as the first mobile report
     * in the test below shows.
     */
    void report(float speed, double metresFromRadar, int button) throws Exception {
        host.speed = speed;
        host.moveTo(metresFromRadar);
        LiveReportActivity screen = reportScreen();
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theReportButtonsSendTheTypeAtThePositionAndAMobileOneOnlyAt20MetresASecond() throws Exception {
        // The mobile report at 10 leaves nothing on the server. The traffic report right after it
        // is therefore the only entry, reports().get(0).
        report(10, -200, R.id.ibLiveMobile);
        report(10, -160, R.id.ibLiveTraffic);
        TestData.waitFor(() -> LiveServer.reports().size() == 1);
        // At 25 the mobile report is sent and becomes the second entry.
        report(25, -120, R.id.ibLiveMobile);
        TestData.waitFor(() -> LiveServer.reports().size() == 2);
        // Expected values in send order: the traffic report (type 43, 160 m from the radar), then
        // the mobile one (type 40, 120 m).
        int[] types = {43, 40};
        double[] where = {160, 120};
        for (int i = 0; i < 2; i++) {
            LiveServer.Report sent = LiveServer.reports().get(i);
            assertEquals(types[i], sent.type);
            assertEquals(where[i], GeoUtils.distanceBetween(DetectionTest.RADAR, new LatLng(sent.latitude, sent.longitude)), 1);
            assertEquals(0, sent.bearing, 0.01);
        }
        // the answer holds the live radars around, as their live types
        TestData.waitFor(() -> host.service.get().userRadars.size() == 2);
        // The answer fills userRadars with two radars of types 53 and 50; comparing sets makes the
        // check independent of order.
        assertEquals(new HashSet<>(java.util.Arrays.asList((short) 53, (short) 50)), liveTypes());

        LiveReportActivity screen = reportScreen();
        TextView timer = screen.liveReportTimer;
        // After 5 s the countdown reads 4 and the screen is still open. After 6 s more, 11 s in
        // all, the screen has closed with no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("4", timer.getText().toString());
        assertTrue(!screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
    }

    /**
     * Collects the types of the service's current live radars; equal types collapse into one
     * entry.
     */
    HashSet<Short> liveTypes() {
        HashSet<Short> types = new HashSet<>();
        for (Radar2 radar : host.service.get().userRadars) {
            types.add(radar.type);
        }
        return types;
    }

    @Test
    public void liveRadarsAroundThePositionReachTheServiceAndTheLoopAlertsOnThemWithTheirSounds() throws Exception {
        // Only the voice is chosen for this sound, which is why the final check must find no beep
        // played.
        host.prefs.edit().putStringSet("soundLiveHelicopter", new HashSet<>(Collections.singletonList("voice"))).commit();
        // The report below is made after moveTo(-100), and the radar it yields is expected here,
        // 100 m due south of the radar.
        LatLng ahead = GeoUtils.computeOffset(DetectionTest.RADAR, 100, 180);
        host.moveTo(-100);
        // Sends a report of type 41 from the current position; the wait confirms that the server
        // received it.
        host.service.get().requestRadars(41);
        TestData.waitFor(() -> LiveServer.reports().size() == 1);

        RadarDetectionService service = host.service.get();
        // Emptied first, so the size check below can pass only once the fetch has filled the list.
        service.userRadars = new ArrayList<>();
        // The fetch is made from 4000 m north, yet the radar reported 100 m south comes back, with
        // type 51 rather than the 41 that was sent.
        service.fetchLiveRadars(GeoUtils.computeOffset(DetectionTest.RADAR, 4000, 0), host.prefs);
        TestData.waitFor(() -> service.userRadars.size() == 1);
        Radar2 live = service.userRadars.get(0);
        assertEquals(51, live.type);
        assertEquals(0, GeoUtils.distanceBetween(ahead, live.position), 1);

        // back 200 m before the radar, heading to it: the next cycle asks for the live radars and alerts
        host.moveTo(-200);
        // Runs the detection loop until the dialog is open and exactly one voice has played.
        DetectionTest.play(() -> RadarDetectedDialogManager.dialogOpen && host.voices.size() == 1);
        assertEquals(51, RadarDetectedDialogManager.currentRadar.type);
        android.widget.ImageView icon = RadarDetectedDialogManager.dialogView.findViewById(R.id.radarDialogLayoutWithoutSpeed).findViewById(R.id.radarTypeImage);
        assertEquals(R.drawable.pin_radar_live_helicopter, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("helicopter_radar_community.aac", host.voices.get(0));
        assertTrue("no beep in the set", !shadowOf(RadarSoundManager.instance.soundPool).wasResourcePlayed(R.raw.beep));
    }
}
