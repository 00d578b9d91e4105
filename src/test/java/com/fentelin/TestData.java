/*
 * Provides shared fixtures for the app's tests: local test servers, fresh GPS fixes, a poll loop
 * that drives the Robolectric main looper, and a one-country install. install resets the static
 * database handle if needed, starts the servers, and then runs the catalog update task to
 * completion before the download task. Both tasks report to a Listener whose flags are set by
 * their callbacks. waitFor idles the main looper so those callbacks can run, then reads the flags
 * until one task has ended.
 */
package com.fentelin;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import app.radar.RadarDatabase;
import app.radars.RadarUpdateTask;
import app.radars.RadarsBaseTask;
import app.radars.RadarsDownloadTask;
import app.radars.RadarsTaskListener;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import servers.DataServer;

/** Shared by the tests: the stand-in servers, and a country installed through the app's own tasks. */
public final class TestData {

    /**
     * Both starts share one try, so a BindException from LiveServer also skips DataServer's start,
     * and the method returns normally.
     */
    public static void startServers() throws Exception {
        try {
            servers.LiveServer.start(servers.LiveServer.PORT);
            DataServer.start(DataServer.SAMPLE, DataServer.PORT);
        } catch (java.net.BindException e) {
            // Another test run on this machine serves the same sample folder on the port.
        }
    }

    /** A GPS fix at the position, taken now. */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are stamped, so code that ages a
        // fix by either clock sees it as just taken.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each pass idles the main looper so that posted task
        // callbacks run, then sleeps 5 ms. A condition that already holds returns at once without
        // touching the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Downloads the catalog, then the radars of one country, as the first start does. */
    public static void install(Context context, String countryIso) throws Exception {
        // The database handle is static: drop the one an earlier test left open on its own data folder.
        if (RadarDatabase.database != null && !RadarDatabase.database.getPath().equals(context.getDatabasePath("radars.db").getPath())) {
            // The count and the installed-country set are cleared with the handle, so nothing from
            // the earlier test's folder carries over.
            RadarDatabase.database = null;
            RadarDatabase.openCount = 0;
            RadarDatabase.installedCountries.clear();
        }
        startServers();
        Listener catalog = new Listener();
        new RadarUpdateTask(catalog, context).execute(context.getString(R.string.configurationUrl));
        // The catalog outcome isn't checked: a failed or cancelled update also sets ended, and
        // install goes on to the download.
        waitFor(() -> catalog.ended);
        Listener radars = new Listener();
        new RadarsDownloadTask(context, radars).execute(countryIso);
        waitFor(() -> radars.ended);
        // Only onFinished sets finished, so a download that failed or was cancelled fails the test
        // here instead of hanging until the timeout.
        assertTrue("download failed", radars.finished);
    }

    private static final class Listener implements RadarsTaskListener {
        /**
         * Both flags are volatile, so a write made on any thread is seen by the poll in waitFor.
         */
        volatile boolean ended, finished;

        public void onProgress(RadarsBaseTask<?, ?, ?> task, int progress) {
        }

        public void onFailed(RadarsBaseTask<?, ?, ?> task, int status, Exception error) {
            ended = true;
        }

        public void onFinished(RadarsBaseTask<?, ?, ?> task, Object result) {
            finished = ended = true;
        }

        public void onCancelled(RadarsBaseTask<?, ?, ?> task) {
            ended = true;
        }
    }
}
