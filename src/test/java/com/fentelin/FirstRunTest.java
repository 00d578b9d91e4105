/*
 * Robolectric tests of the first run. WelcomeActivity handles the terms and permissions, then
 * FirstRadarsDownloadActivity fetches a country catalog and one country's radars from the local
 * DataServer. That activity swaps CountrySelectionFragment, DownloadProgressFragment and
 * ErrorFragment in and out of one slot. The setup and teardown hooks reset RadarDatabase's static
 * state and restart the sample servers, because tests stop the server or serve other files to
 * force errors. watch records every fragment the activity creates, so tests can assert the exact
 * retry sequence. catalog and storedRadars read back what was stored, each through a RadarDatabase
 * they release afterwards.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.radar.RadarDatabase;
import app.radar.model.CountryDescriptor;
import app.welcome.CountrySelectionFragment;
import app.welcome.DownloadProgressFragment;
import app.welcome.ErrorFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import servers.DataServer;

/** The first run, from the terms screen through the first radar download to the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    /**
     * Holds the altered server data of the internal error test, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    /** The fragments shown in the first download's slot, in order. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the database handle is static: drop one an earlier test left open on its own data folder
        RadarDatabase.database = null;
        // The open count and cached country list are cleared along with the handle, so neither
        // carries over from an earlier test.
        RadarDatabase.openCount = 0;
        RadarDatabase.installedCountries.clear();
        TestData.startServers();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void restartSampleServer() throws Exception {
        // A test may leave the server stopped or serving a temporary folder. This puts the sample
        // servers back for the next test.
        DataServer.stop();
        TestData.startServers();
    }

    @Test
    public void termsScreenOpensTheLegalPageAndNeedsTheBoxTicked() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Empties the queue, so the next read returns only the activity started by the tap below.
        shadowOf(welcome).clearNextStartedActivities();
        welcome.findViewById(R.id.message).performClick();
        Intent legal = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LegalWebActivity.class.getName(), legal.getComponent().getClassName());
        LegalWebActivity page = Robolectric.buildActivity(LegalWebActivity.class, legal).setup().get();
        assertEquals(app.getString(R.string.termsUrl), shadowOf(page.webView).getLastLoadedUrl());
        // The legal page loads termsUrl and shows the terms title in upper case.
        assertEquals(app.getString(R.string.terms).toUpperCase(), text(page, R.id.title));

        // Without the box ticked, Next only shows an alert: the license flag stays false and
        // nothing is started.
        welcome.findViewById(R.id.buttonNext).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(prefs.getBoolean("license", false));
        assertNull(shadowOf(welcome).getNextStartedActivity());

        ((CheckBox) welcome.findViewById(R.id.checkBoxTerms)).setChecked(true);
        // With the box ticked, Next stores the license, starts the download screen and finishes
        // the terms screen.
        welcome.findViewById(R.id.buttonNext).performClick();
        assertTrue(prefs.getBoolean("license", false));
        assertEquals(FirstRadarsDownloadActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void termsScreenShowsOneTermsPageAfterARotation() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Recreating the activity stands in for a rotation. Exactly one fragment afterwards means
        // no second terms page was added on restore.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void locationPermissionRequestAndNoGpsDialog() {
        PackageManager packages = app.getPackageManager();
        // The device reports no location feature, which the activity treats as missing GPS.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On first start, permissions are requested with this code and no dialog is shown yet.
        assertEquals(12112, shadowOf(welcome).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // fine location granted while GPS is missing: the no-GPS dialog, then the overlay settings
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // reads as granted.
        int[] results = new int[asked.length];
        shadowOf(app).grantPermissions(asked);
        welcome.onRequestPermissionsResult(12112, asked, results);
        AlertDialog noGps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noGpsDialogTitle), shadowOf(noGps).getTitle().toString());
        // The overlay settings screen is started alongside the no-GPS dialog.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(welcome).getNextStartedActivity().getAction());
        // Confirming the no-GPS dialog finishes the terms screen.
        noGps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.isFinishing());

        // permissions held already: no request; the dialog only while GPS is missing
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        // Forgets the earlier dialog, so the next read sees only what this new activity shows.
        ShadowAlertDialog.reset();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.isFinishing());

        // With the feature present, there is no dialog and the activity stays open.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        ShadowAlertDialog.reset();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void countryChoiceListsTheCatalogByNameWithTheSimCountryPreselected() throws Exception {
        // The SIM country decides which country is preselected.
        simCountry("pt");
        FirstRadarsDownloadActivity activity = start();
        assertEquals(3, catalog().length);
        assertEquals("Portugal", text(activity, R.id.buttonSelectCountry));

        ListView list = picker(activity);
        // The catalog is listed by name in alphabetical order, and the checked row is the
        // preselected Portugal.
        assertEquals("France", list.getItemAtPosition(0));
        assertEquals("Portugal", list.getItemAtPosition(1));
        assertEquals("Spain", list.getItemAtPosition(2));
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(2);
        // Picking a country closes the picker and puts the name on the button.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Spain", text(activity, R.id.buttonSelectCountry));
        activity.findViewById(R.id.buttonContinue).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Continue swaps in the progress fragment for the chosen country's ISO code.
        assertEquals("es", ((DownloadProgressFragment) shown(activity)).countryIso);
        TestData.waitFor(activity::isFinishing);
        // Once the activity finishes, the es table holds the 28 sample radars.
        assertEquals(28, storedRadars("es"));
    }

    @Test
    public void fromACleanStartTheTermsAndTheRadarDownloadEndOnTheMap() throws Exception {
        simCountry("es");
        // On a clean start, the map screen starts the terms screen. Each started intent then
        // builds the next activity in the chain.
        RadarMapActivity launcher = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(welcome).clearNextStartedActivities();
        ((CheckBox) welcome.findViewById(R.id.checkBoxTerms)).setChecked(true);
        welcome.findViewById(R.id.buttonNext).performClick();
        FirstRadarsDownloadActivity activity = Robolectric.buildActivity(FirstRadarsDownloadActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Waits until the catalog has loaded and Continue is offered.
        TestData.waitFor(() -> activity.findViewById(R.id.buttonContinue).isShown());

        activity.findViewById(R.id.buttonContinue).performClick();
        TestData.waitFor(activity::isFinishing);
        // When the activity finishes, the progress texts show the download as complete.
        assertEquals("12 / 12", text(activity, R.id.textDownloadingProgress));
        assertEquals("100 %", text(activity, R.id.textDownloadingPercentage));
        // The stored default map centre is read by the map screen when it opens.
        assertEquals(40416775, prefs.getInt("DefaultMapLatitude", 0));
        assertEquals(-3703790, prefs.getInt("DefaultMapLongitude", 0));
        assertTrue(prefs.getBoolean("firstRadarsDownloadActivity", false));
        assertEquals(28, storedRadars("es"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadarMapActivity.class.getName(), next.getComponent().getClassName());
        RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class, next).setup().get();
        assertFalse(map.isFinishing());
        // Opening the map keeps the 28 stored radars.
        assertEquals(28, storedRadars("es"));
    }

    @Test
    public void cancelDuringTheDownloadReturnsToTheCountryList() throws Exception {
        simCountry("fr");
        FirstRadarsDownloadActivity activity = start();
        activity.findViewById(R.id.buttonContinue).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // A running download task must exist, so that the cancel below interrupts an actual
        // download.
        assertTrue(activity.radarFragment.downloadTask != null);
        activity.findViewById(R.id.buttonCancel).performClick();
        TestData.waitFor(() -> activity.findViewById(R.id.buttonContinue) != null
                && activity.findViewById(R.id.buttonContinue).isShown());
        // Cancelling brings back the country list in the same slot, without finishing the
        // activity, marking the download done, or leaving an fr table.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_download) instanceof CountrySelectionFragment);
        assertFalse(activity.isFinishing());
        assertFalse(prefs.getBoolean("firstRadarsDownloadActivity", false));
        assertEquals(-1, storedRadars("fr"));
    }

    @Test
    public void connectionErrorsRetryOnceThenShowTheErrorScreenWhoseRetryStartsAgain() throws Exception {
        DataServer.stop();
        ActivityController<FirstRadarsDownloadActivity> controller = Robolectric.buildActivity(FirstRadarsDownloadActivity.class);
        // The watch is registered before setup, so the very first fragment created is recorded
        // too.
        FirstRadarsDownloadActivity activity = watch(controller.get());
        controller.setup();
        TestData.waitFor(() -> shown(activity) instanceof ErrorFragment);
        // The catalog load is attempted twice, the first try and one retry, before the error
        // screen appears.
        assertEquals("[CountrySelectionFragment, CountrySelectionFragment, ErrorFragment]", shown.toString());
        assertEquals(app.getString(R.string.connectionErrorText), text(activity, R.id.tvError));
        assertTrue(activity.findViewById(R.id.buttonRetry).isShown());
        // A connection error offers Retry but no report.
        assertFalse(activity.findViewById(R.id.buttonReport).isShown());

        TestData.startServers();
        // Retry starts over from the country list, which loads now that the server runs again.
        activity.findViewById(R.id.buttonRetry).performClick();
        TestData.waitFor(() -> activity.findViewById(R.id.buttonContinue) != null
                && activity.findViewById(R.id.buttonContinue).isShown());

        // the radar download fails the same way
        DataServer.stop();
        // The record is cleared, so only the radar download's attempts are counted.
        shown.clear();
        shadowOf(picker(activity)).performItemClick(0);
        activity.findViewById(R.id.buttonContinue).performClick();
        TestData.waitFor(() -> shown(activity) instanceof ErrorFragment);
        // The radar download is also retried once, as a second progress fragment, before the error
        // screen.
        assertEquals("[DownloadProgressFragment, DownloadProgressFragment, ErrorFragment]", shown.toString());

        TestData.startServers();
        activity.findViewById(R.id.buttonRetry).performClick();
        TestData.waitFor(() -> activity.findViewById(R.id.buttonContinue) != null
                && activity.findViewById(R.id.buttonContinue).isShown());
        assertEquals(3, catalog().length);
    }

    @Test
    public void internalErrorShowsTheErrorScreenWithItsReportButton() throws Exception {
        File folder = temp.newFolder();
        // Serves the sample config with a one-line es radar file. As the report below checks,
        // parsing that line throws a NumberFormatException.
        Files.copy(new File(DataServer.SAMPLE, "config.json").toPath(), new File(folder, "config.json").toPath());
        new File(folder, "radars").mkdir();
        Files.write(new File(folder, "radars/es.csv").toPath(), "40416775,-3701164,fixed,50,0,17,1\n".getBytes());
        DataServer.stop();
        DataServer.start(folder, DataServer.PORT);

        simCountry("es");
        FirstRadarsDownloadActivity activity = start();
        watch(activity);
        activity.findViewById(R.id.buttonContinue).performClick();
        TestData.waitFor(() -> shown(activity) instanceof ErrorFragment);
        // There is no second progress fragment here: this error is not retried.
        assertEquals("[DownloadProgressFragment, ErrorFragment]", shown.toString());
        assertEquals(app.getString(R.string.internalErrorText), text(activity, R.id.tvError));
        // An internal error hides Retry and leaves no es table behind.
        assertFalse(activity.findViewById(R.id.buttonRetry).isShown());
        assertEquals(-1, storedRadars("es"));

        activity.findViewById(R.id.buttonReport).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The report opens an ACTION_SENDTO mail whose text names the task, the country and the
        // exception.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("RadarsDownloadTask es"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("NumberFormatException"));
    }

    /**
     * Sets the SIM country the download screen reads to preselect a country.
     */
    private void simCountry(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    /** The first download screen once its country list is loaded. */
    private FirstRadarsDownloadActivity start() throws Exception {
        // Marks the terms as accepted before the download screen is built.
        prefs.edit().putBoolean("license", true).commit();
        FirstRadarsDownloadActivity activity = Robolectric.buildActivity(FirstRadarsDownloadActivity.class).setup().get();
        TestData.waitFor(() -> activity.findViewById(R.id.buttonContinue).isShown());
        return activity;
    }

    private FirstRadarsDownloadActivity watch(FirstRadarsDownloadActivity activity) {
        // Passing false limits the callback to fragments of the activity's own manager, leaving
        // out child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                shown.add(f.getClass().getSimpleName());
            }
        }, false);
        return activity;
    }

    /** Opens the country picker and returns its list. */
    private static ListView picker(FirstRadarsDownloadActivity activity) {
        activity.findViewById(R.id.buttonSelectCountry).performClick();
        // The picker is a dialog, so its list is searched for under the latest dialog's window.
        return listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static Fragment shown(FirstRadarsDownloadActivity activity) {
        // The fragment currently held in the first download's slot.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_download);
    }

    /**
     * Depth-first search in child order that returns the first ListView, or null when there is
     * none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CountryDescriptor[] catalog() {
        // Each call opens its own handle and releases it in finally, even when loadCatalog throws.
        RadarDatabase database = new RadarDatabase(app);
        try {
            return database.loadCatalog().countries;
        } finally {
            database.release();
        }
    }

    /** Rows in the country's radar table, -1 when there is none. */
    private int storedRadars(String iso) {
        RadarDatabase database = new RadarDatabase(app);
        // Queries through the static handle the constructor opened, using a table named radar_
        // plus the ISO code.
        try (Cursor c = RadarDatabase.database.rawQuery("SELECT COUNT(*) FROM radar_" + iso, null)) {
            return c.moveToNext() ? c.getInt(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        } finally {
            database.release();
        }
    }
}
