/*
 * Robolectric tests drive the radar detection app from cold start to alert, sound, widget,
 * notification, Bluetooth and update paths. setUp installs sample data for "es" and downloads the
 * en_us voice pack. It also hooks the media player so every clip played is recorded by file name
 * in voices. startApp resets the static state of the app classes and simulates a start with a last
 * known fix 200 m south of RADAR, then tests build RadarDetectionService or call
 * RadarDetectedDialogManager and RadarSoundManager directly. Time moves only as the tests advance
 * the main looper through fix, moveTo, play and idleFor, so posted sound steps and delays run
 * under test control. tearDown waits for any alert to close and its semaphore permit to return, so
 * no test leaks an open alert into the next.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fentelin.preferences.PreferencesActivity;
import com.fentelin.view.SpeedLimitView;
import com.google.android.gms.maps.model.LatLng;

import app.geo.GeoUtils;
import app.radar.RadarDatabase;
import app.radar.model.CountryDescriptor;
import app.radar.model.RadarCatalog;
import app.radar.model.Radar2;
import app.radars.RadarUpdateTask;
import app.radars.VoiceDownloadTask;
import detection.TaskFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import servers.DataServer;

/** The detection service, its alert with sounds, the widget and the Bluetooth start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectionTest {
    /** The fixed radar of the sample (50 km/h); 200 m south of it, heading north, it is the one ahead. */
    static final LatLng RADAR = new LatLng(40.416775, -3.701164);

    Application app;
    LocationManager locations;
    SharedPreferences prefs;
    ServiceController<RadarDetectionService> service;
    /**
     * File names of the voice clips handed to the media player, in play order; the data source
     * transform in setUp appends to it, and tests compare it with the expected announcement.
     */
    final List<String> voices = new ArrayList<>();
    /**
     * Intents drained from the application's started-activity queue by started, kept across calls
     * because getNextStartedActivity hands each intent out only once.
     */
    final List<Intent> startedActivities = new ArrayList<>();
    /**
     * Elapsed realtime of the last fix built by fix, with 0 meaning none yet; startApp resets it
     * so the first fix of a test never waits.
     */
    long lastFix;
    /**
     * Speed in m/s put on every fix; the filter test shows that 10 m/s reaches a radar 200 m
     * ahead.
     */
    float speed = 10;

    @Before
    public void setUp() throws Exception {
        RadarDetectedDialogManager.initActivityCreated = true; // ends the start-up retry an earlier app left running
        app = RuntimeEnvironment.getApplication();
        // Location permission, the location feature and the overlay permission are granted up
        // front so the service can open alerts without asking; one test withdraws overlays and GPS
        // to reach the asking path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        ShadowSettings.setCanDrawOverlays(true);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestData.install(app, "es");
        // License accepted, first download done and configuration updated now: start-up goes
        // straight to detection, and a service started within the day fetches no update (the
        // update test backdates this by 25 h to force one).
        prefs.edit().putBoolean("license", true).putBoolean("firstRadarsDownloadActivity", true)
                .putLong("configurationLastUpdate", System.currentTimeMillis()).commit();
        // The real download task fetches the en_us pack, and the wait holds until it records the
        // language as installed, so the clip files exist before the transform below compares bytes
        // against them.
        new VoiceDownloadTask(app, null).execute("en_us");
        TestData.waitFor(() -> "en_us".equals(prefs.getString("installedVoicesLanguageIso", null)));
        // names each voice clip the player is given, by its bytes
        File pack = new File(app.getFilesDir(), "voices/en_us");
        // Robolectric calls this for each file descriptor the player gets. The bytes are compared
        // with every clip in the pack, and the first equal clip's name is recorded in voices and
        // used as the source key. An unreadable source or one that matches no clip gives "?" and
        // records nothing. Two clips with equal bytes would both report whichever one listFiles
        // returns first.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                byte[] bytes = new FileInputStream(fd).readAllBytes();
                for (File clip : pack.listFiles()) {
                    if (Arrays.equals(bytes, Files.readAllBytes(clip.toPath()))) {
                        voices.add(clip.getName());
                        return clip.getName();
                    }
                }
            } catch (Exception ignored) {
            }
            return "?";
        });
        // Every source reports a 300 ms duration and no preparation delay, so a clip completes
        // after 300 ms of looper time and the announcement can go on to its next step.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Only a service the test left running is destroyed; tests that destroy it themselves set
        // the field to null.
        if (service != null) {
            service.destroy();
        }
        // Waiting for a closed alert and a single free permit keeps a closing alert on the static
        // manager from reaching the next test's startApp.
        play(() -> !alertOpen() && RadarDetectedDialogManager.semaphore.availablePermits() == 1);
    }

    /** Starts the app as the system does, with a last known fix 200 m before the radar. */
    void startApp() throws Exception {
        // These statics outlive a test in the same JVM; without the reset a stale initialized
        // flag, open dialog, sound manager or location callback from an earlier test would change
        // what this start does.
        RadarDetectionService.isRunning = false;
        RadarDetectedDialogManager.initialized = RadarDetectedDialogManager.starting = false;
        RadarDetectedDialogManager.dialogOpen = RadarDetectedDialogManager.closing = false;
        RadarDetectedDialogManager.currentRadar = null;
        RadarDetectedDialogManager.soundPlayer = null;
        RadarSoundManager.instance = null;
        RadarSoundManager.focusAvailable = true;
        LocationHelper.lastLocation = null;
        LocationHelper.gpsCallbacks.clear();
        LocationHelper.locationCallbacks.clear();
        lastFix = 0;
        // The last known fix lies 200 m at bearing 180 from RADAR with heading 0, so the radar is
        // ahead; lastFix was just reset, so fix does not idle here.
        shadowOf(locations).simulateLocation(fix(GeoUtils.computeOffset(RADAR, 200, 180), 0));
        // Start-up may start other activities first, so the loop skips to the InitActivity intent;
        // if the queue runs out first, getNextStartedActivity returns null and the loop ends in a
        // NullPointerException.
        app.onCreate();
        Intent init;
        do {
            init = shadowOf(app).getNextStartedActivity();
        } while (!init.getComponent().getClassName().endsWith("InitActivity"));
        // Only the created InitActivity precedes the wait for the manager's initialized flag, so
        // tests begin with the manager ready.
        Robolectric.buildActivity(RadarDetectedDialogManager.InitActivity.class, init).create();
        TestData.waitFor(() -> RadarDetectedDialogManager.initialized);
    }

    /** A fix at the current speed, at least 2.1 s after the last one (the host drops faster ones). */
    Location fix(LatLng at, float bearing) {
        // Example: last fix at 10 000 ms and now 10 500 ms gives since = 500, so the looper idles
        // 1600 ms and the new fix lands 2100 ms after the previous one. Idling also runs any sound
        // or alert step that falls due in that window.
        long since = SystemClock.elapsedRealtime() - lastFix;
        if (lastFix != 0 && since < 2100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100 - since));
        }
        lastFix = SystemClock.elapsedRealtime();
        Location fix = TestData.fix(at.latitude, at.longitude);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        return fix;
    }

    /**
     * Negative distances put the fix south of RADAR, before it; positive ones put it north,
     * already past it. The heading is always 0, so the car drives north: moveTo(-100) is 100 m
     * before the radar, moveTo(40) is 40 m past it. The looper is idled so the location listeners
     * run.
     */
    void moveTo(double metresFromRadar) {
        shadowOf(locations).simulateLocation(fix(GeoUtils.computeOffset(RADAR, Math.abs(metresFromRadar), metresFromRadar < 0 ? 180 : 0), 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the host's clock run (sounds, delays) until the condition holds. */
    static void play(BooleanSupplier until) throws Exception {
        // The 20 s deadline is on the wall clock. Each round advances the looper's clock by 100 ms
        // and sleeps 10 ms of real time so detection and sound-loading threads can progress; a 300
        // ms clip needs about three rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static boolean alertOpen() {
        return RadarDetectedDialogManager.dialogOpen;
    }

    /**
     * A new radar at RADAR, type 1, limit 50, country "es", on each call, so a test can change
     * type, speed or position without touching another copy.
     */
    Radar2 radar() {
        Radar2 radar = new Radar2();
        radar.position = RADAR;
        radar.type = 1;
        radar.speed = 50;
        radar.countryCode = "es";
        return radar;
    }

    /**
     * The views now attached to the manager's window manager; the alert view is among them only
     * while it is shown.
     */
    static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RadarDetectedDialogManager.windowManager)).getViews();
    }

    /**
     * The drawable resource the widget image was created from, which tells widget_on from
     * widget_off.
     */
    static int widgetImage(ShadowAppWidgetManager widgets, int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.widget);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWidgetStartsDetectionAndTheNotificationsCloseActionStopsIt() throws Exception {
        startApp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // With no service running, a newly created widget shows widget_off.
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        assertEquals(R.drawable.widget_off, widgetImage(widgets, id));

        // Clicking the image sends the widget's click; the widget only requests the service start,
        // so the test builds the service from the captured intent and delivers the start command
        // itself.
        widgets.getViewFor(id).findViewById(R.id.widget).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RadarDetectionService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(RadarDetectionService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Detection on", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(R.drawable.widget_on, widgetImage(widgets, id));
        // The foreground notification's content opens RadarMapActivity, and its first action is
        // the close action tested below.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radar Detector", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Radar detection is on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RadarMapActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending the close action must make the service stop itself, clear isRunning, show the
        // toast and switch the widget image back.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(RadarDetectionService.isRunning);
        assertEquals("Detection off", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(R.drawable.widget_off, widgetImage(widgets, id));
    }

    @Test
    public void theWidgetOpensTheFirstRunUntilItIsDoneAndStopsARunningDetection() throws Exception {
        startApp();
        Widget widget = new Widget();
        Intent tap = new Intent("ACTION_ON_CLICK");
        // Without the license a tap opens WelcomeActivity; with the license but no first download
        // it opens FirstRadarsDownloadActivity and starts no service.
        prefs.edit().putBoolean("license", false).commit();
        widget.onReceive(app, tap);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putBoolean("license", true).putBoolean("firstRadarsDownloadActivity", false).commit();
        widget.onReceive(app, tap);
        assertEquals(FirstRadarsDownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("firstRadarsDownloadActivity", true).commit();
        // With both steps done and isRunning forced on, a tap stops the service instead of
        // starting it.
        RadarDetectionService.isRunning = true;
        widget.onReceive(app, tap);
        assertEquals(RadarDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void approachingAFixedRadarOpensTheAlertWithItsSoundsAndPassingItClosesIt() throws Exception {
        startApp();
        // Creating the service without a start command is enough: the last known fix 200 m before
        // the radar opens the alert.
        service = Robolectric.buildService(RadarDetectionService.class).create();
        TestData.waitFor(DetectionTest::alertOpen);
        // The alert's radar is the sample database's one at RADAR, within 1 m.
        assertEquals(0, GeoUtils.distanceBetween(RADAR, RadarDetectedDialogManager.currentRadar.position), 1);
        View alert = RadarDetectedDialogManager.dialogView;
        assertTrue(overlays().contains(alert));
        assertEquals(R.drawable.pin_radar_fixed, shadowOf(((ImageView) alert.findViewById(R.id.radarTypeImage)).getDrawable()).getCreatedFromResId());
        SpeedLimitView sign = RadarDetectedDialogManager.speedLimitView;
        assertEquals("50", sign.getText());
        assertTrue(sign.isShown());
        // only the last known fix so far: GPS on, no fix yet
        assertEquals(View.VISIBLE, ((TextView) alert.findViewById(R.id.noGpsText)).getVisibility());
        // With default settings the announcement is a beep followed by two clips, the type and
        // then the limit, played with transient focus and the speakerphone on.
        ShadowSoundPool sounds = shadowOf(RadarSoundManager.instance.soundPool);
        play(() -> voices.size() == 2);
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        assertEquals(Arrays.asList("fixed_camera.aac", "50.aac"), voices);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertTrue(audio.isSpeakerphoneOn());

        // 100 m before the radar the alert shows the distance and waves; the proximity interval
        // read here is the baseline for the check at 20 m.
        moveTo(-100);
        assertEquals("100 m", RadarDetectedDialogManager.distanceText.getText().toString());
        assertEquals(View.VISIBLE, RadarDetectedDialogManager.distanceText.getVisibility());
        assertEquals(View.VISIBLE, RadarDetectedDialogManager.wavesView.getVisibility());
        long farInterval = RadarSoundManager.instance.proximityRunner.intervalMs;
        play(() -> sounds.wasResourcePlayed(R.raw.proximity_beep));
        moveTo(-20);
        // Closer to the radar the proximity beeps come faster: the interval at 20 m is below the
        // one at 100 m.
        assertTrue(RadarSoundManager.instance.proximityRunner.intervalMs < farInterval);
        // 40 m past the radar the alert plays the just-passed clip as the third voice, closes,
        // returns its permit and removes its overlay.
        moveTo(40);
        play(() -> !alertOpen() && RadarDetectedDialogManager.semaphore.availablePermits() == 1);
        assertEquals("just_passed_camera.aac", voices.get(2));
        assertFalse(overlays().contains(alert));
    }

    @Test
    public void aSecondRadarDropsThePendingStepOfTheFirstAnnouncement() throws Exception {
        // A standalone sound manager without the service or the alert.
        RadarSoundManager sound = new RadarSoundManager(app);
        sound.onRadarDetected(radar());
        // After 500 ms the first announcement still has a step posted. The second detection must
        // drop it: in the next 900 ms no clip plays, and the two clips that follow are the second
        // radar's type and limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Radar2 mobile = radar();
        mobile.type = 5;
        sound.onRadarDetected(mobile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue("no voice within the second beep's delay", voices.isEmpty());
        play(() -> voices.size() == 2);
        assertEquals(Arrays.asList("mobile_camera.aac", "50.aac"), voices);
    }

    @Test
    public void proximityBeepsStoppedAndStartedAgainComeFromOneThread() throws Exception {
        RadarSoundManager sound = new RadarSoundManager(app);
        ShadowSoundPool pool = shadowOf(sound.soundPool);
        // Stop and start in quick succession must leave one beep runner; after 1000 ms of looper
        // time, a second runner would show as a second playback within the 300 ms real-time wait.
        sound.startProximity(1000);
        sound.stopProximity();
        sound.startProximity(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestData.waitFor(() -> pool.wasResourcePlayed(R.raw.proximity_beep));
        Thread.sleep(300);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.proximity_beep).size());
        // Stopping and idling past the interval leaves no runner that could beep in a later test.
        sound.stopProximity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void anAnnouncementWhoseClipCannotPlayGoesOnResumesTheProximityBeepsAndReleases() throws Exception {
        RadarSoundManager sound = new RadarSoundManager(app);
        Radar2 unknown = radar();
        unknown.type = 99;
        // An announcement pauses running proximity beeps; type 99 has no clip, so only the limit
        // clip plays and the beeps start again.
        sound.startProximity(1000);
        sound.onRadarDetected(unknown);
        play(sound::isProximityActive);
        assertEquals("the type has no clip, the limit has", Arrays.asList("50.aac"), voices);
        // With the ringer silent no clip plays (voices stays at one), yet the beeps stop for the
        // announcement and resume after it.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sound.onRadarDetected(radar());
        assertFalse(sound.isProximityActive());
        play(sound::isProximityActive);
        assertEquals(1, voices.size());
        // Releasing, then idling past the beep interval, lets any runner still posted execute
        // against the released manager.
        sound.setContext(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        // released while the next step of an announcement is posted
        sound = new RadarSoundManager(app);
        sound.onRadarDetected(radar());
        ShadowLooper.idleMainLooper();
        sound.setContext(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theFilterAlertsOnlyOnARadarTypeSetOnAheadWithinReachAndNotJustCancelled() throws Exception {
        // The arguments used here are radar, position, bearing, speed, cancel time or null, type
        // setting and cancel window in ms.
        TaskFactory filter = new TaskFactory(7);
        Radar2 radar = radar();
        LatLng before = GeoUtils.computeOffset(RADAR, 200, 180);
        long now = System.currentTimeMillis();
        // Heading north from 200 m south at 10 m/s with the type on (0) alerts, and distance gives
        // the 200 m.
        assertTrue(filter.shouldAlert(radar, before, 0, 10, null, 0, 120_000L));
        assertEquals(200, filter.distance(radar, before, 0), 1);
        assertFalse("type off", filter.shouldAlert(radar, before, 0, 10, null, 2, 120_000L));
        // A cancel 60 s ago falls inside the 120 s window and blocks the alert; one 180 s ago is
        // outside and allows it.
        assertFalse("cancelled 1 min ago", filter.shouldAlert(radar, before, 0, 10, now - 60_000, 0, 120_000L));
        assertTrue("cancelled 3 min ago", filter.shouldAlert(radar, before, 0, 10, now - 180_000, 0, 120_000L));
        // Bearing 180 points away from the radar, so it is behind; at speed 0 the bearing is
        // ignored and a radar 80 m away still alerts.
        assertFalse("behind", filter.shouldAlert(radar, before, 180, 10, null, 0, 120_000L));
        assertTrue("stopped: no heading", filter.shouldAlert(radar, GeoUtils.computeOffset(RADAR, 80, 180), 180, 0, null, 0, 120_000L));
        assertFalse("out of reach at 3 m/s (190 m)", filter.shouldAlert(radar, before, 0, 3, null, 0, 120_000L));
        // an older version stored the setting as an int: start-up turns off (2) into "2", which the loop passes on
        prefs.edit().putInt("versionCheck", 50).putInt("notifyFixedRadar", 2).putInt("notifyMobileRadar", 1).commit();
        // Running start-up again converts the stored ints to strings.
        app.onCreate();
        assertEquals("2", prefs.getString("notifyFixedRadar", null));
        // The int 1 does not keep its number: it is stored as "0".
        assertEquals("0", prefs.getString("notifyMobileRadar", null));
    }

    @Test
    public void anAlertClosesOnATapThatCancelsItsRadarOnAKeyOnLostGpsAndWhenDetectionStops() throws Exception {
        // An empty sound set opens the alert silently, so closing it does not wait on clips.
        prefs.edit().putStringSet("soundFixedRadar", Collections.emptySet()).commit();
        startApp();
        service = Robolectric.buildService(RadarDetectionService.class).create();
        TestData.waitFor(DetectionTest::alertOpen);
        View layout = RadarDetectedDialogManager.dialogLayout;
        // Volume up leaves the alert open; back closes it.
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper();
        assertTrue(alertOpen());
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestData.waitFor(() -> !alertOpen());

        // Opening again while the service runs leaves no cancel recorded until the tap on the
        // layout, which both closes the alert and stores a cancel under the radar's position.
        RadarDetectedDialogManager.openRadar(radar());
        TestData.waitFor(DetectionTest::alertOpen);
        assertNull(service.get().recentCancels.get(RADAR));
        layout.performClick();
        TestData.waitFor(() -> !alertOpen());
        assertNotNull("cancelled for the window", service.get().recentCancels.get(RADAR));

        // A radar without a limit uses the layout without speed and has no limit sign.
        Radar2 noLimit = radar();
        noLimit.speed = 0;
        RadarDetectedDialogManager.openRadar(noLimit);
        TestData.waitFor(DetectionTest::alertOpen);
        assertTrue(RadarDetectedDialogManager.dialogView.findViewById(R.id.radarDialogLayoutWithoutSpeed).isShown());
        assertNull(RadarDetectedDialogManager.speedLimitView);
        // A real fix makes the GPS status 2. Forcing 1 and letting 5.1 s pass closes the alert.
        moveTo(-150);
        assertEquals(2, LocationHelper.gpsStatus);
        LocationHelper.setGpsStatus(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        TestData.waitFor(() -> !alertOpen());

        // the detection thread, interrupted by a stop, opens nothing and keeps the single permit
        Thread interrupted = new Thread(() -> {
            Thread.currentThread().interrupt();
            RadarDetectedDialogManager.openRadar(radar());
        });
        interrupted.start();
        interrupted.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(alertOpen());
        // Interrupted before it can take the permit, the open leaves the semaphore at its one
        // permit.
        assertEquals(1, RadarDetectedDialogManager.semaphore.availablePermits());

        // stopped while the alert is still loading its sounds
        prefs.edit().remove("soundFixedRadar").commit();
        // With the sounds back the open is still loading clips when the service is destroyed, and
        // the alert must still close, return its permit and remove its overlay.
        RadarDetectedDialogManager.openRadar(radar());
        service.destroy();
        service = null;
        play(() -> !alertOpen() && RadarDetectedDialogManager.semaphore.availablePermits() == 1);
        assertFalse(overlays().contains(RadarDetectedDialogManager.dialogView));
    }

    @Test
    public void twoRadarsInQuickSuccessionOpenTheFirstAndACloseNeverWaitsForTheNext() throws Exception {
        // Silent alerts let the two opens below return without waiting on clips.
        prefs.edit().putStringSet("soundFixedRadar", Collections.emptySet()).commit();
        startApp();
        Radar2 next = radar();
        next.position = GeoUtils.computeOffset(RADAR, 500, 0);
        // the detection thread finds a second radar before the first one's alert has opened
        Thread detection = new Thread(() -> {
            RadarDetectedDialogManager.openRadar(radar());
            RadarDetectedDialogManager.openRadar(next);
        });
        detection.start();
        // The detection thread makes both calls; it must end within 2 s, and the alert shows the
        // first radar.
        detection.join(2000);
        assertFalse("the second open waits for the first", detection.isAlive());
        TestData.waitFor(DetectionTest::alertOpen);
        assertEquals(RADAR, RadarDetectedDialogManager.currentRadar.position);

        // passed: the next radar's open waits for the close, and a stop meanwhile returns at once
        RadarDetectedDialogManager.hideDialog();
        // After the close, a new open parks in WAITING until the close completes; the loop polls
        // for that state before the stop begins.
        Thread opening = new Thread(() -> RadarDetectedDialogManager.openRadar(next));
        opening.start();
        while (opening.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // A stop from another thread must return within 2 s while the open waits, and the pending
        // open then shows the next radar.
        Thread stop = new Thread(RadarDetectedDialogManager::hideDialog);
        stop.start();
        stop.join(2000);
        assertFalse("the stop waits for the open", stop.isAlive());
        TestData.waitFor(() -> alertOpen() && RadarDetectedDialogManager.currentRadar == next);
        RadarDetectedDialogManager.hideDialog();
    }

    @Test
    public void theSoundSetVolumesAndOutputChosenInTheSettingsApply() throws Exception {
        // The set holds only the detection beep at volume 40, and the output is the headset.
        prefs.edit().putStringSet("soundFixedRadar", new HashSet<>(Collections.singletonList("detection")))
                .putInt("soundVolumeBeep", 40).putString("audio_channel", "headset").commit();
        startApp();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(true);
        RadarDetectedDialogManager.openRadar(radar());
        TestData.waitFor(DetectionTest::alertOpen);
        ShadowSoundPool sounds = shadowOf(RadarSoundManager.instance.soundPool);
        play(() -> sounds.wasResourcePlayed(R.raw.beep));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Volume 40 reaches the pool as 0.4; the set has no voice or proximity, and the headset
        // output uses MODE_IN_CALL with the speaker off.
        assertEquals(0.4f, sounds.getResourcePlaybacks(R.raw.beep).get(0).leftVolume, 0.001);
        assertTrue("no voice in the set", voices.isEmpty());
        assertFalse("no proximity in the set", RadarSoundManager.instance.isProximityActive());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        RadarDetectedDialogManager.hideDialog();
        play(() -> !alertOpen() && RadarDetectedDialogManager.semaphore.availablePermits() == 1);

        // the chosen output is gone: the sound falls back to the speaker
        audio.setWiredHeadsetOn(false);
        RadarDetectedDialogManager.openRadar(radar());
        TestData.waitFor(DetectionTest::alertOpen);
        // Opening with no headset rewrites the output preference to the speaker.
        assertEquals("speaker", prefs.getString("audio_channel", null));
        RadarDetectedDialogManager.hideDialog();
        play(() -> !alertOpen() && RadarDetectedDialogManager.semaphore.availablePermits() == 1);
    }

    @Test
    public void theCallBluetoothOutputWithoutItsDeviceFallsBackToTheSpeakerRoute() throws Exception {
        prefs.edit().putString("audio_channel", "bt_call").commit();
        RadarSoundManager.focusAvailable = true;
        // With bt_call chosen and no device, acquiring the manager rewrites the output to the
        // speaker, turns the speakerphone on and selects MODE_IN_COMMUNICATION; restoreAudio
        // undoes the audio changes for later tests.
        RadarSoundManager sound = RadarSoundManager.acquire(app, change -> { }, null);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals("speaker", prefs.getString("audio_channel", null));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        sound.restoreAudio();
    }

    @Test
    public void withoutTheOverlayPermissionOrGpsTheServiceAsksForThem() throws Exception {
        startApp();
        // With GPS off and overlays denied, the service starts both the GPS dialog and the
        // permission request; started waits for each, since the detection thread may start them
        // late.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowSettings.setCanDrawOverlays(false);
        service = Robolectric.buildService(RadarDetectionService.class).create();
        Activity gpsScreen = Robolectric.buildActivity(GpsDialogActivity.class, started(GpsDialogActivity.class.getName())).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the location settings and finishes the GPS screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertTrue(gpsScreen.isFinishing());

        Intent ask = started(RequestPermisionsActivity.class.getName());
        RequestPermisionsActivity asking = Robolectric.buildActivity(RequestPermisionsActivity.class, ask).setup().get();
        // The overlay permission is asked for through a settings screen started for a result.
        Intent settings = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertFalse(alertOpen());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is cancelled but the permission now holds, and the alert opens and announces,
        // so the permission at return decides, not the result code.
        shadowOf(asking).receiveResult(settings, Activity.RESULT_CANCELED, null);
        play(DetectionTest::alertOpen);
        assertEquals(0, GeoUtils.distanceBetween(RADAR, RadarDetectedDialogManager.currentRadar.position), 1);
        play(() -> voices.size() == 2);
    }

    /** The activity started by class name or action, waiting for the detection thread if needed. */
    Intent started(String what) throws Exception {
        // The queue is polled for up to 10 s, every intent drained is kept, and an intent matches
        // by action or class name. The first match in the kept list is returned, so a later call
        // can return the same intent again; null means nothing matched in time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                startedActivities.add(next);
            }
            for (Intent intent : startedActivities) {
                if (what.equals(intent.getAction()) || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
        }
        return null;
    }

    @Test
    public void aDayAfterTheLastUpdateTheServiceFetchesNewerRadars() throws Exception {
        outdateRadars();
        // 25 h before now is older than a day, so the service fetches an update; fixed radars set
        // off ("2") keep an alert from opening during the test.
        long before = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        prefs.edit().putLong("configurationLastUpdate", before).putString("notifyFixedRadar", "2").commit();
        startApp();
        service = Robolectric.buildService(RadarDetectionService.class).create();
        // The update is done once its stamp passes the old one: Spain's radar is back and every
        // country carries the sample's version.
        TestData.waitFor(() -> prefs.getLong("configurationLastUpdate", 0) > before);
        RadarDatabase db = new RadarDatabase(app);
        assertEquals(1, db.getRadarsNear(RADAR, 100).length);
        for (CountryDescriptor country : db.loadCatalog().countries) {
            assertEquals(country.countryIso, 1765000000000L, country.version);
        }
        db.release();
        service.destroy();

        // within the day a new start fetches nothing
        outdateRadars();
        long stored = prefs.getLong("configurationLastUpdate", 0);
        service = Robolectric.buildService(RadarDetectionService.class).create();
        TestData.waitFor(() -> service.get().updateTask == null);
        assertEquals(stored, prefs.getLong("configurationLastUpdate", 0));
        db = new RadarDatabase(app);
        assertEquals(0, db.getRadarsNear(RADAR, 100).length);
        db.release();
    }

    @Test
    public void anUpdateCancelledWhileReadingRadarsKeepsTheOldOnesAndTheirVersion() throws Exception {
        RadarDatabase db = new RadarDatabase(app);
        RadarCatalog catalog = db.loadCatalog();
        // Every country at version 1 makes Spain older than the served catalog, so the update
        // downloads its radars.
        for (CountryDescriptor country : catalog.countries) {
            country.version = 1;
        }
        db.saveCatalog(catalog);
        // the server sends half of Spain's newer radars, and the rest once the update is cancelled
        byte[] config = Files.readAllBytes(new File(DataServer.SAMPLE, "config.json").toPath());
        byte[] rows = Files.readAllBytes(new File(DataServer.SAMPLE, "radars/es.csv").toPath());
        CountDownLatch cancelled = new CountDownLatch(1);
        // The standard server is stopped so the custom one can take its port.
        DataServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DataServer.PORT), 0);
        server.createContext("/config.json", exchange -> {
            exchange.sendResponseHeaders(200, config.length);
            exchange.getResponseBody().write(config);
            exchange.close();
        });
        server.createContext("/radars/es.csv", exchange -> {
            exchange.sendResponseHeaders(200, rows.length);
            // The handler sends half of the CSV, flushes it, and holds the rest until the test has
            // cancelled the task or 20 s pass.
            exchange.getResponseBody().write(rows, 0, rows.length / 2);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(rows, rows.length / 2, rows.length - rows.length / 2);
            exchange.close();
        });
        server.start();
        try {
            RadarUpdateTask task = new RadarUpdateTask(null, app);
            task.execute(app.getString(R.string.configurationUrl));
            // The wait holds until some thread is inside readLine called from downloadRadars, that
            // is, reading the half-sent CSV.
            TestData.waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                    Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("readLine"))
                            && Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("downloadRadars"))));
            // Cancelling without interrupting lets the read go on; the latch then releases the
            // rest of the rows, and the task must still finish without saving them or Spain's new
            // version.
            task.cancel(false);
            cancelled.countDown();
            TestData.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            server.stop(0);
            // The standard servers are restarted even when an assertion fails, for the tests that
            // follow.
            TestData.startServers();
        }
        for (CountryDescriptor country : db.loadCatalog().countries) {
            if (country.countryIso.equals("es")) {
                assertEquals(1, country.version);
            }
        }
        // the group pins at level 16 are the last rows
        assertEquals(2, db.queryRadars(RadarDatabase.WHERE_ZOOM_IN_BOUNDS, new String[]{"16", "40000000", "41000000", "-4000000", "-3000000"}).size());
        db.release();
    }

    @Test
    public void anUpdateKeepsTheInstalledCountriesAndVoicesUntilANewPackIsExtracted() throws Exception {
        File folder = Files.createTempDirectory("data").toFile();
        String config = new String(Files.readAllBytes(new File(DataServer.SAMPLE, "config.json").toPath()));
        // The config served is the sample one with the exact text "\"version\": 1" followed by a
        // newline replaced by version 2, so clients see a newer catalog.
        Files.write(new File(folder, "config.json").toPath(), config.replace("\"version\": 1\n", "\"version\": 2\n").getBytes());
        new File(folder, "voices/en_us").mkdirs();
        Files.copy(new File(DataServer.SAMPLE, "voices/en_us/15.aac").toPath(), new File(folder, "voices/en_us/15.aac").toPath());
        // a pack made with its folder: the folder's own entry cannot be written as a file
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "voices/en_us.zip")))) {
            // The zip's first entry is the folder itself, before its one clip of 16 zero bytes.
            zip.putNextEntry(new ZipEntry("en_us/"));
            zip.putNextEntry(new ZipEntry("en_us/15.aac"));
            zip.write(new byte[16]);
        }
        File pack = new File(app.getFilesDir(), "voices/en_us");
        int clips = pack.list().length;
        DataServer.stop();
        DataServer.start(folder, DataServer.PORT);
        try {
            // After the first update en_us stays installed with the same number of clips, and only
            // Spain is marked installed.
            RadarCatalog result = (RadarCatalog) new RadarUpdateTask(null, app).execute(app.getString(R.string.configurationUrl)).get(20, TimeUnit.SECONDS);
            assertEquals("en_us", prefs.getString("installedVoicesLanguageIso", null));
            assertEquals(clips, pack.list().length);
            for (CountryDescriptor country : result.countries) {
                assertEquals(country.countryIso, country.countryIso.equals("es"), country.installed);
            }

            // With the zip gone from the server, the next update keeps en_us installed and its
            // folder then holds exactly 15.aac.
            new File(folder, "voices/en_us.zip").delete();
            new RadarUpdateTask(null, app).execute(app.getString(R.string.configurationUrl)).get(20, TimeUnit.SECONDS);
            assertEquals("en_us", prefs.getString("installedVoicesLanguageIso", null));
            assertEquals(Arrays.asList("15.aac"), Arrays.asList(pack.list()));
        } finally {
            DataServer.stop();
            TestData.startServers();
        }
    }

    /** Leaves Spain with no radars and every country at an old version, so an update would fetch them. */
    private void outdateRadars() {
        // Versions at 1 and an empty radar set for Spain; the assertion checks that nothing is
        // left near RADAR.
        RadarDatabase db = new RadarDatabase(app);
        RadarCatalog catalog = db.loadCatalog();
        for (CountryDescriptor country : catalog.countries) {
            country.version = 1;
        }
        db.saveCatalog(catalog);
        db.replaceRadars("es", new Radar2.RadarData[0]);
        assertEquals(0, db.getRadarsNear(RADAR, 100).length);
        db.release();
    }

    @Test
    public void theGpsIntegrationPageSaysWhetherDetectionIsRunning() throws Exception {
        startApp();
        service = Robolectric.buildService(RadarDetectionService.class).create();
        // The preferences screen opens its GPS integration page from the URI data.
        Intent page = new Intent(app, PreferencesActivity.class).setData(android.net.Uri.parse("preferences://gps_integration"));
        PreferencesActivity running = Robolectric.buildActivity(PreferencesActivity.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        // While the service runs the page shows the active text, the check image and the active
        // explanation.
        assertEquals(View.VISIBLE, running.findViewById(R.id.textIntegrationGPSActive).getVisibility());
        assertEquals(View.VISIBLE, running.findViewById(R.id.imageCheck).getVisibility());
        assertEquals(app.getString(R.string.gpsNavigationIntegrationActive), ((TextView) running.findViewById(R.id.textIntegrationExplication)).getText().toString());

        service.destroy();
        service = null;
        // Rebuilt after the service is destroyed, the page shows the inactive text and hides the
        // active text and the next button.
        PreferencesActivity stopped = Robolectric.buildActivity(PreferencesActivity.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.textIntegrationGPSInactive).getVisibility());
        assertEquals(View.GONE, stopped.findViewById(R.id.textIntegrationGPSActive).getVisibility());
        assertEquals(app.getString(R.string.gpsNavigationIntegrationInactive), ((TextView) stopped.findViewById(R.id.textIntegrationExplication)).getText().toString());
        assertEquals(View.GONE, stopped.findViewById(R.id.buttonNext).getVisibility());
    }

    @Test
    public void aChosenBluetoothDeviceStartsDetectionAndItsDisconnectSendsTheAppBack() throws Exception {
        startApp();
        BluetoothDevice chosen = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        // A preference keyed by a device's address marks it as chosen; a connect from another
        // device starts nothing.
        prefs.edit().putString(chosen.getAddress(), " ").putBoolean("bluetoothWithMaps", false).commit();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, chosen));
        ShadowLooper.idleMainLooper();
        // With maps off a chosen device starts the service; with maps on it opens RadarMapActivity
        // flagged init_from_bluetooth.
        assertEquals(RadarDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("bluetoothWithMaps", true).commit();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, chosen));
        ShadowLooper.idleMainLooper();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(RadarMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("init_from_bluetooth", false));

        // Disconnecting the chosen device stops the service and starts ApplicationCloseActivity,
        // which finishes as soon as it is created.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, chosen));
        ShadowLooper.idleMainLooper();
        assertEquals(RadarDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent close = shadowOf(app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(ApplicationCloseActivity.class, close).create().get().isFinishing());
    }
}
