/*
 * Robolectric tests for PreferencesActivity: the main settings page and the pages reached from it.
 * open() starts the main page and then, for each key, clicks that entry and starts a fresh
 * PreferencesActivity from the intent the click produced, as a real navigation would. Tests then
 * click preferences, press dialog buttons and check the default shared preferences, the rows shown
 * and the intents started. The radar pages use test data and a RadarUpdateService bound directly
 * to the page; TestData.waitFor covers their background work. Only the page left in the controller
 * field is torn down after each test.
 */
package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import app.radar.ActivityHelper;
import app.radar.RadarDatabase;
import app.radar.model.CountryDescriptor;
import app.radar.model.Radar2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.fentelin.preferences.PreferencesActivity;
import com.fentelin.preferences.VolumePreferenceV7;
import com.google.android.gms.maps.model.LatLng;

import detection.TaskFactory;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import prefs.PreferenceStore;

/** The main settings page and the radar, notification, sound, volume and units pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file that the pages read and write, and that the assertions check.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The controller of the page most recently opened by open(). Each call replaces it, and only
     * this page is destroyed after the test.
     */
    private ActivityController<PreferencesActivity> controller;

    @After
    public void closeAndOwnNothing() {
        controller.pause().stop().destroy();
        // Called with no products, this clears the owned products, so a purchase set by one test
        // does not hide the remove-ads entry in the next.
        BillingClient.setOwnedForTest();
    }

    @Test
    public void mainPageOpensEachPageSharesAndRemoveAdsStaysUnpaid() {
        PreferencesActivity main = open();
        for (String page : new String[]{"radars", "sound", "units", "bluetooth", "gps_integration", "donate", "about", "terms"}) {
            assertEquals("preferences://" + page, click(main, page).getDataString());
        }
        assertFalse(shown(main).contains(app.getString(R.string.nfc)));

        Intent share = click(main, "share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));

        // the page's billing client, with the purchase flow's answer seen on its way to the page
        List<Integer> answers = new ArrayList<>();
        // The listener records each response code and then forwards the call to the page's
        // onPurchasesUpdated, so the page still handles the answer.
        main.billingClient = BillingClient.newBuilder(app).setListener((result, purchases) -> {
            answers.add(result.getResponseCode());
            main.onPurchasesUpdated(result, purchases);
        }).build();
        // The connection is started before the click, and the looper is idled so setup completes
        // and the purchase flow has a connected client.
        main.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
            }

            public void onBillingServiceDisconnected() {
            }
        });
        ShadowLooper.idleMainLooper();
        click(main, "removeAds");
        // Exactly one answer arrives, USER_CANCELED, and the page then keeps the entry and stores
        // no purchase.
        assertEquals(Arrays.asList(BillingClient.BillingResponseCode.USER_CANCELED), answers);
        assertTrue(shown(main).contains(app.getString(R.string.removeAds)));
        assertFalse(prefs.getBoolean("ads_purchased", false));

        // With no bluetooth devices stored, this entry starts disabled. After a device count of 1
        // and a pause and resume, it is enabled, so the page rereads the count on resume.
        Preference withMaps = page(main).findPreference("bluetoothWithMaps");
        assertFalse(withMaps.isEnabled());
        prefs.edit().putInt("bluetoothAutostartNumDevices", 1).commit();
        controller.pause().resume();
        assertTrue(withMaps.isEnabled());
    }

    @Test
    public void anOwnedRemoveAdsHidesTheEntryAndIsStored() {
        // With "remove_adverts" owned, opening the page hides the entry and stores ads_purchased.
        // A second opening hides it as well.
        BillingClient.setOwnedForTest("remove_adverts");
        PreferencesActivity main = open();
        assertFalse(shown(main).contains(app.getString(R.string.removeAds)));
        assertTrue(prefs.getBoolean("ads_purchased", false));
        assertFalse(shown(open()).contains(app.getString(R.string.removeAds)));
    }

    @Test
    public void radarsPageDownloadsDeletesAndChecksForUpdates() throws Exception {
        TestData.install(app, "es");
        // The service is built here, and its binder is registered so that the page's bindService
        // connects to this instance.
        RadarUpdateService service = Robolectric.buildService(RadarUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadarUpdateService.class), service.binder);
        PreferencesActivity radars = open("radars");
        // Waits until the update check the page starts on opening has finished.
        TestData.waitFor(() -> !radars.isUpdateStarted() && service.updateTask == null);

        // All three catalogue countries are listed; only Spain, from the test data, is installed.
        assertEquals(Arrays.asList("France", "Portugal", "Spain"), countries(radars, false));
        assertEquals(Arrays.asList("Spain"), countries(radars, true));
        // The summary starts with the radar count and the "Last update" line; the test data gives
        // Spain 12 radars.
        assertTrue(country(radars, "Spain").getSummary().toString().startsWith("12 " + app.getString(R.string.radars) + "\n" + app.getString(R.string.lastUpdate)));

        click(radars, country(radars, "France").getKey());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Download the radars of France?"));
        button(AlertDialog.BUTTON_POSITIVE);
        // read from the view: the download may already be done and its dialog closed
        assertEquals("Downloading the radars of France", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textDownloading)).getText().toString());
        // Once France is ticked, the download dialog must also be closed.
        TestData.waitFor(() -> countries(radars, true).contains("France"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Deleting Spain after confirming leaves France as the only installed country.
        click(radars, country(radars, "Spain").getKey());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Delete the radars of Spain?"));
        button(AlertDialog.BUTTON_POSITIVE);
        TestData.waitFor(() -> !countries(radars, true).contains("Spain"));
        assertEquals(Arrays.asList("fr"), installed());

        Preference check = page(radars).findPreference("radarLastUpdate");
        // A progress broadcast of 40 makes the summary show the "installing" text with "40%" and
        // disables the country rows until the check ends.
        app.sendBroadcast(new Intent("fentelin.intent.action.UPDATE_PROGRESS").putExtra("progress", 40));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.installingUpdates, "40%"), check.getSummary());
        assertFalse(country(radars, "France").isEnabled());
        // The click shows the "checking" text but starts no update, because one already ran when
        // the page opened. After 5 s of looper time, the summary returns to the stored date and
        // the rows are enabled again.
        check.performClick();
        assertEquals(app.getString(R.string.checkingForUpdates), check.getSummary());
        assertFalse("checked at the opening: none again within the day", radars.isUpdateStarted());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(lastUpdate(), check.getSummary());
        assertTrue(country(radars, "France").isEnabled());

        assertEquals("com.fentelin.preferences.DisabledRadarsActivity", click(radars, "disabledRadars").getComponent().getClassName());
    }

    @Test
    public void anUpdateStoresItsDateForThePageAndTheNextOpeningWithinADayFetchesNothing() throws Exception {
        TestData.install(app, "es");
        // Taken before the page opens, so a stored date at or after it proves that this opening
        // ran the update.
        long start = System.currentTimeMillis();
        RadarUpdateService service = Robolectric.buildService(RadarUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadarUpdateService.class), service.binder);
        PreferencesActivity radars = open("radars");
        TestData.waitFor(() -> service.updateTask == null && prefs.getLong("configurationLastUpdate", 0) >= start);
        long stored = prefs.getLong("configurationLastUpdate", 0);
        assertEquals(lastUpdate(), page(radars).findPreference("radarLastUpdate").getSummary());

        // The second opening, within the same day, must leave the stored date unchanged.
        controller.pause().stop().destroy();
        open("radars");
        TestData.waitFor(() -> service.updateTask == null);
        assertEquals(stored, prefs.getLong("configurationLastUpdate", 0));
    }

    /** The radars page's "Last update" line for the stored date. */
    private String lastUpdate() {
        // Medium date and time in the default locale, which must match the format the page uses
        // for its summary.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        return app.getString(R.string.lastUpdate) + " " + format.format(new Date(prefs.getLong("configurationLastUpdate", 0)));
    }

    @Test
    public void aFailedDownloadOffersRetryAndTheLastCountryStays() throws Exception {
        TestData.install(app, "es");
        RadarDatabase database = new RadarDatabase(app);
        app.radar.model.RadarCatalog catalog = database.loadCatalog();
        // Italy, with 5 radars and 5 pins, is written to the saved catalogue so the page lists it
        // alongside the installed Spain.
        CountryDescriptor italy = new CountryDescriptor();
        italy.countryIso = "it";
        italy.numRadars = italy.numPins = 5;
        catalog.countries = new CountryDescriptor[]{italy};
        database.saveCatalog(catalog);
        database.release();
        PreferencesActivity radars = open("radars");

        click(radars, country(radars, "Italy").getKey());
        button(AlertDialog.BUTTON_POSITIVE);
        // The Italy download fails and the dialog offers a retry. Declining leaves Italy unticked.
        TestData.waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("The radars of Italy could not be downloaded. Try again?"));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(country(radars, "Italy").isChecked());

        // Spain is now the last installed country, so deleting it is refused with a toast and it
        // stays ticked and installed.
        click(radars, country(radars, "Spain").getKey());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.deletingRadarsAtLeastOne), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(country(radars, "Spain").isChecked());
        assertEquals(Arrays.asList("es"), installed());
    }

    @Test
    public void aDownloadWhoseCountryLeftTheCatalogEndsInTheInternalErrorDialog() throws Exception {
        TestData.install(app, "es");
        PreferencesActivity radars = open("radars");
        RadarDatabase database = new RadarDatabase(app);
        // France's descriptor row is removed after the page has loaded, so the page still lists
        // France while the database no longer has it.
        RadarDatabase.database.delete("radarsDescriptor", "countryIso = ?", new String[]{"fr"});
        database.release();

        click(radars, country(radars, "France").getKey());
        button(AlertDialog.BUTTON_POSITIVE);
        // The download then ends in the internal-error dialog, France stays unticked and only
        // Spain remains installed.
        TestData.waitFor(() -> text(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.internalErrorText)));
        assertFalse(country(radars, "France").isChecked());
        assertEquals(Arrays.asList("es"), installed());
    }

    @Test
    public void aRadarTypeSetToOffNoLongerAlerts() {
        PreferencesActivity page = open("radars", "notifications_radars");
        click(page, "notifyFixedRadar");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the list stores the value "2", which the summary shows as off.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getString("notifyFixedRadar", null));
        assertEquals(app.getString(R.string.notifyOff), page(page).findPreference("notifyFixedRadar").getSummary());
        // Only type 1 is silenced; type 5 still alerts with its own unchanged setting.
        assertFalse(alerts(1));
        assertTrue(alerts(5));
    }

    @Test
    public void openingSettingsTurnsTheOldNotifyValueOneIntoAlert() {
        // Opening settings rewrites every stored "1" as "0" and leaves "2" as it is.
        prefs.edit().putString("notifyFixedRadar", "1").putString("notifyMobileRadar", "2").putString("notifyDangerousPoint", "1").commit();
        open();
        assertEquals("0", prefs.getString("notifyFixedRadar", null));
        assertEquals("2", prefs.getString("notifyMobileRadar", null));
        assertEquals("0", prefs.getString("notifyDangerousPoint", null));
    }

    @Test
    public void aSoundSetWithoutVoicePlaysNoVoice() {
        PreferencesActivity page = open("sound", "radars_sound");
        List<CheckBox> boxes = soundDialog(page, "soundFixedRadar");
        // Four boxes, all ticked by default: select all, detection, proximity, voice.
        assertEquals(4, boxes.size());
        for (CheckBox box : boxes) {
            assertTrue(box.isChecked());
        }
        // Unticking voice and confirming stores only detection and proximity, under the key that
        // radar type 1 reads through PreferenceStore.
        boxes.get(3).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("detection", "proximity")), new PreferenceStore(app).getStringSet(radar(1).getNotificationSoundPreferenceKey()));
    }

    @Test
    public void theAllEntryOfASoundSetTicksEveryBoxUntilOneIsUnticked() {
        PreferencesActivity page = open("sound", "radars_sound");
        // A stored set holding only "all" ticks every box.
        prefs.edit().putStringSet("soundMobileRadar", new HashSet<>(Arrays.asList("all"))).commit();
        List<CheckBox> boxes = soundDialog(page, "soundMobileRadar");
        for (CheckBox box : boxes) {
            assertTrue(box.isChecked());
        }
        boxes.get(1).performClick();
        // Cancel discards the untick, so the stored set still holds only "all".
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(new HashSet<>(Arrays.asList("all")), prefs.getStringSet("soundMobileRadar", null));

        boxes = soundDialog(page, "soundMobileRadar");
        // Unticking detection also unticks select-all. Confirming stores the remaining two, and
        // reopening the dialog shows both unticked.
        boxes.get(1).performClick();
        assertFalse(boxes.get(0).isChecked());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("proximity", "voice")), prefs.getStringSet("soundMobileRadar", null));
        boxes = soundDialog(page, "soundMobileRadar");
        assertFalse(boxes.get(0).isChecked());
        assertFalse(boxes.get(1).isChecked());
    }

    @Test
    public void choosingAVoiceLanguageInstallsItsPack() throws Exception {
        TestData.install(app, "es");
        PreferencesActivity sound = open("sound");
        Preference language = page(sound).findPreference("voiceLanguage");
        // Opening the sound page installs the en_us voices first; the summary then names that
        // language.
        TestData.waitFor(() -> "en_us".equals(prefs.getString("installedVoicesLanguageIso", null)));
        ShadowLooper.idleMainLooper();
        assertEquals("English (United States)", language.getSummary());

        click(sound, "voiceLanguage");
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 1 of the language list is Spanish (Spain).
        assertEquals("Spanish (Spain)", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);
        // During the download, the summary shows the downloading text; once it finishes, it names
        // the language and the es_es files exist on disk.
        assertEquals(app.getString(R.string.downloadingDots), language.getSummary());
        TestData.waitFor(() -> "Spanish (Spain)".equals(language.getSummary()));
        assertEquals("es_es", prefs.getString("installedVoicesLanguageIso", null));
        assertTrue(new File(app.getFilesDir(), "voices/es_es/fixed_camera.aac").exists());
    }

    @Test
    public void theAudioOutputIsChosenAmongTheDeviceOutputs() {
        // A stored output with no matching device: with no outputs at all, the list has no
        // entries.
        prefs.edit().putString("audio_channel", "bt_call").commit();
        PreferencesActivity sound = open("sound");
        ListPreference output = page(sound).findPreference("audio_channel");
        assertEquals(0, output.getEntries().length);

        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        shadowOf(audio).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        // The headset-plug broadcast makes the page reread the outputs. The speaker becomes the
        // only entry and replaces the stored "bt_call" with "speaker".
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Phone speaker"), Arrays.asList(output.getEntries()));
        assertEquals("speaker", prefs.getString("audio_channel", null));

        shadowOf(audio).setOutputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        click(sound, "audio_channel");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Phone speaker", "Headphones"), Arrays.asList(output.getEntries()));
        assertEquals("Headphones", output.getSummary());
        // setContext makes the sound manager reread the choice, and Headphones maps to
        // STREAM_MUSIC.
        RadarSoundManager.getInstance(app).setContext(app);
        assertEquals(AudioManager.STREAM_MUSIC, RadarSoundManager.streamType);
    }

    @Test
    public void volumeSlidersAreWhatTheSoundManagerPlaysAndTheKeysMoveTheMaster() throws Exception {
        PreferencesActivity volume = open("sound", "notificationsVolume");
        // The page is cycled through stop and restart; the voice slider appears some time after
        // that, so the test waits for it.
        controller.pause().stop().restart().resume();
        TestData.waitFor(() -> page(volume).findPreference("soundVolumeVoice") != null);
        ShadowLooper.idleMainLooper();
        VolumePreferenceV7 master = page(volume).findPreference("soundVolumeMaster");
        assertEquals(app.getString(R.string.volume_master) + " " + master.volumeSlider.getProgress() + "%", master.volumeText.getText().toString());
        VolumePreferenceV7 voice = page(volume).findPreference("soundVolumeVoice");
        voice.volumeSlider.setProgress(40);
        assertEquals("Voice 40%", voice.volumeText.getText().toString());
        // A slider at 40 gives the sound manager a volume of 0.4 for that key.
        assertEquals(0.4f, RadarSoundManager.getInstance(app).getVolume("soundVolumeVoice", 100, 0), 0.001f);

        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int stream = RadarSoundManager.streamType;
        // Starting from half of the stream's maximum, one volume-down press moves the master
        // slider to scaledVolume(audio, 100) and updates its text to match.
        audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) / 2, 0);
        volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        int scaled = RadarSoundManager.scaledVolume(audio, 100);
        assertEquals(scaled, master.volumeSlider.getProgress());
        assertEquals(app.getString(R.string.volume_master) + " " + scaled + "%", master.volumeText.getText().toString());
        master.volumeSlider.setProgress(100);
        // Releasing the slider at 100 sets the stream to its maximum volume.
        master.onStopTrackingTouch(master.volumeSlider);
        assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
    }

    @Test
    public void mphIsWhatTheMapAndTheAlertShow() {
        PreferencesActivity units = open("units");
        click(units, "unitsPreference");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.textUnitsMPH), page(units).findPreference("unitsPreference").getSummary());
        assertEquals(app.getString(R.string.textUnitsMPH), ActivityHelper.getSpeedUnits());
        // 22 matches an input in metres per second: 10 × 2.237 ≈ 22.4, which rounds to 22.
        assertEquals(22, Math.round(ActivityHelper.convertSpeed(10f)));
        assertEquals("1", prefs.getString("unitsPreference", null));
    }

    /** Opens the main page as the map's menu does, then the entries with the given keys, one page after another. */
    private PreferencesActivity open(String... keys) {
        controller = Robolectric.buildActivity(PreferencesActivity.class, new Intent(app, PreferencesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        for (String key : keys) {
            // Every entry on the path must open another PreferencesActivity; the intent it started
            // then becomes the next page. Earlier pages are not destroyed.
            Intent intent = click(controller.get(), key);
            assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
            ShadowLooper.idleMainLooper();
        }
        return controller.get();
    }

    private static PreferenceFragmentCompat page(FragmentActivity activity) {
        // Every page hosts its preference fragment in fragment_container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Clicks the entry, idles the looper and returns the next started activity intent. That is
     * null when the click only opened a dialog, and those callers ignore it.
     */
    private Intent click(FragmentActivity activity, String key) {
        page(activity).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The titles of the rows the page shows. */
    private static List<String> shown(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) page(activity).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i).getTitle()));
        }
        return titles;
    }

    /**
     * Finds a country row by its displayed title. If no row matches, it throws an AssertionError
     * naming the country, so the test fails at that point.
     */
    private static TwoStatePreference country(FragmentActivity activity, String name) {
        androidx.preference.PreferenceGroup group = page(activity).findPreference("radarCountries");
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (name.contentEquals(group.getPreference(i).getTitle())) {
                return (TwoStatePreference) group.getPreference(i);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * With ticked false, every country is listed; with ticked true, only checked rows, in page
     * order.
     */
    private static List<String> countries(FragmentActivity activity, boolean ticked) {
        androidx.preference.PreferenceGroup group = page(activity).findPreference("radarCountries");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (!ticked || ((TwoStatePreference) group.getPreference(i)).isChecked()) {
                names.add(group.getPreference(i).getTitle().toString());
            }
        }
        return names;
    }

    /**
     * Reads the installed flags from a fresh database handle and releases it afterwards, returning
     * ISO codes in catalogue order.
     */
    private List<String> installed() {
        RadarDatabase database = new RadarDatabase(app);
        List<String> isos = new ArrayList<>();
        for (CountryDescriptor country : database.loadCatalog().countries) {
            if (country.installed) {
                isos.add(country.countryIso);
            }
        }
        database.release();
        return isos;
    }

    /**
     * Presses a button on the newest dialog, then idles so its posted handling runs.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the sound set of one radar type; the boxes: select all, then detection, proximity, voice. */
    private List<CheckBox> soundDialog(FragmentActivity activity, String key) {
        // The boxes are gathered in view-tree order, which is the order given in the comment
        // above.
        click(activity, key);
        List<CheckBox> boxes = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, boxes);
        return boxes;
    }

    /**
     * Only the type and a fixed position are set; the other fields keep the defaults of a new
     * Radar2.
     */
    private static Radar2 radar(int type) {
        Radar2 radar = new Radar2();
        radar.type = (short) type;
        radar.position = new LatLng(40.0, -3.0);
        return radar;
    }

    /** What the detection filter decides for a radar of this type just ahead, with the type's setting. */
    private boolean alerts(int type) {
        Radar2 radar = radar(type);
        // The position passed is 0.0005° of latitude south of the radar, about 56 m. The type's
        // stored notify setting is passed as an int, defaulting to "0".
        return new TaskFactory(7).shouldAlert(radar, new LatLng(39.9995, -3.0), 0, 20, null,
                Integer.parseInt(prefs.getString(radar.getNotificationPreferenceKey(), "0")), 120_000L);
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * Joins the text of every visible TextView in the dialog, one per line, so tests can check for
     * a phrase wherever it appears.
     */
    private static String text(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, views);
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            if (view.isShown()) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Returns the first match in depth-first order. With no match, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(0);
    }

    /**
     * Pre-order traversal: a group is added before its children, so outer matches come first.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
