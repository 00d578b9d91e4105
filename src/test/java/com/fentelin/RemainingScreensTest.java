/*
 * Robolectric tests that launch the remaining screens from the intents Android would deliver, then
 * check what each one starts, stores or draws. Each test drives a screen through clicks or
 * simulated callbacks, such as WebView page events, location fixes or dialog buttons. It then
 * reads the resulting intents from the shadow application and the values from the default shared
 * preferences. Tests share the application, its preferences and some static state
 * (RadarSoundManager, LocationHelper), so a test sets that state before it opens its screen. The
 * helpers open and lay out screens, search view trees, and measure where a view's pixels land when
 * drawn.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutActivity;
import com.fentelin.fragments.preferences.DonateFragment;
import com.fentelin.preferences.DialogListPreferenceActivity;
import com.fentelin.preferences.DonateActivity;
import com.fentelin.preferences.NfcExplicationActivity;
import com.fentelin.preferences.UnitPreferencesActivity;
import com.fentelin.view.RadarWavesView;
import com.fentelin.view.SpeedLimitView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import app.radar.ActivityHelper;
import app.radar.model.Radar2;
import app.settings.ChoiceDialogActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import radar.dialog.RadarDialogFragment;

/** The older and alternative screens, each opened by its intent as Android would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemainingScreensTest {

    /**
     * The Robolectric application that every screen, shadow, system service and the default shared
     * preferences in these tests come from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Binds the intent to the screen class and runs the full create, start and resume sequence
     * through setup(). It then drains the main looper, so dialogs and loads posted during startup
     * exist before the test asserts on them.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Depth-first search for a TextView whose text equals the string. The first match found
     * settles the answer by whether it and all its ancestors are visible, so a hidden match gives
     * false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        // The instanceof check sits in the loop condition, so a leaf view that is not a match
        // skips the loop and yields false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call removes one intent from the shadow's queue of started activities, so successive
     * calls see them in the order they were started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A location feature, both location permissions and an enabled GPS provider are all set.
     * Without them, the hello screen opens its location dialog, as the test that follows shows.
     */
    private void allowGps() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void helloLinksTheTermsAndNextRecordsTheLicenseAndOpensTheFirstDownload() throws Exception {
        allowGps();
        HelloActivity hello = open(HelloActivity.class, new Intent());
        // With GPS available, the hello screen must open without any alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TextView message = hello.findViewById(R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        // The terms link is the first URLSpan in the message text; clicking it starts an
        // ACTION_VIEW intent carrying the terms URL as its data.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        links[0].onClick(message);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.termsUrl), link.getDataString());

        // Next stores "license" as true, starts the first radar download screen and finishes the
        // hello screen.
        hello.findViewById(R.id.buttonNext).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("license", false));
        assertEquals(FirstRadarsDownloadActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(hello.isFinishing());
    }

    @Test
    public void helloWithoutGpsOffersTheLocationSettingsOrCloses() throws Exception {
        // No allowGps here, so the screen shows its location dialog at once.
        HelloActivity hello = open(HelloActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's posted click handling run before the started intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        assertFalse(hello.isFinishing());

        // A second instance checks the other path: cancelling the dialog finishes the screen.
        hello = open(HelloActivity.class, new Intent());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(hello.isFinishing());
    }

    @Test
    public void webShowsThePageWithTheSpinnerAndReloadsAfterNoConnection() throws Exception {
        String url = app.getString(R.string.termsUrl);
        WebActivity web = open(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        WebView view = web.webView;
        // The client the activity installed is taken from the shadow, so the test can invoke its
        // callbacks by hand with the same arguments a WebView would pass.
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // What the real WebView reports while it loads the page, then when it is done.
        client.onPageStarted(view, url, null);
        // While a page is loading, the spinner is visible.
        assertEquals(View.VISIBLE, web.progressSpinner.getVisibility());
        client.onPageFinished(view, url);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, web.progressSpinner.getVisibility());

        // No connection: the real WebView fails, then shows the data: page the client loads.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        // After the error, the client has loaded a page of its own from data rather than from a
        // URL.
        assertNotNull(shadowOf(view).getLastLoadData());
        // Sets the shadow's originalUrl field to the data: URL, so the callbacks below run while
        // the view reports the error page as loaded.
        ReflectionHelpers.setField(shadowOf(view), "originalUrl", "data:,");
        client.onPageStarted(view, "data:,", null);
        client.onPageFinished(view, "data:,");
        // When the error page finishes, the WebView is hidden and the logo, the no-connection text
        // and the reload button take its place.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, web.logoView.getVisibility());
        assertEquals(View.VISIBLE, web.noConnectionText.getVisibility());
        assertEquals(View.VISIBLE, web.reloadButton.getVisibility());

        // Reload loads the original URL again; once that page starts, the reload button is gone,
        // and once it finishes, the view is back and its history has been cleared.
        web.reloadButton.performClick();
        assertEquals(url, view.getUrl());
        client.onPageStarted(view, url, null);
        assertEquals(View.GONE, web.reloadButton.getVisibility());
        client.onPageFinished(view, url);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(shadowOf(view).wasClearHistoryCalled());
    }

    @Test
    public void shareListsTheKnownAppsFirstMarkedAndSendsTheTextToTheTappedOne() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Four text/plain ACTION_SEND handlers, registered in an order different from the one the
        // list is expected to show.
        String[] labels = {"Notes", "WhatsApp", "Mailer", "Facebook"};
        for (String label : labels) {
            ComponentName component = new ComponentName("org.example." + label.toLowerCase(), "org.example.Send");
            shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
        ShareDialogActivity share = open(ShareDialogActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, "Radar on the A-6"));
        // The list is the first child of the dialog's content container.
        ListView list = (ListView) ((ViewGroup) share.findViewById(R.id.dialogContent)).getChildAt(0);
        String[] shown = new String[list.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
        }
        // The two known apps come first, Facebook ahead of WhatsApp, and the other two follow.
        assertEquals("[Facebook, WhatsApp, Mailer, Notes]", Arrays.toString(shown));
        // Rows of known apps get the light orange background. Row 1 (WhatsApp) is marked; row 2
        // (Mailer) has colour 0, which is fully transparent.
        int marked = app.getResources().getColor(R.color.superLightOrange);
        assertEquals(marked, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());

        // Tapping row 1 sends ACTION_SEND to the WhatsApp component, carrying the EXTRA_TEXT the
        // screen received.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.whatsapp", sent.getComponent().getPackageName());
        assertEquals("Radar on the A-6", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The negative button closes the share dialog by finishing its activity.
        share.findViewById(R.id.dialogNegativeButton).performClick();
        assertTrue(share.isFinishing());
    }

    /** The extras RadarDetectionService gives the alert: the radar as JSON and its position as a parcel. */
    private static Intent radarAlert(double latitude, double longitude) {
        // Type 1 with speed 80 is what the alert's speed sign must show as "80".
        Radar2 radar = new Radar2();
        radar.position = new LatLng(latitude, longitude);
        radar.type = 1;
        radar.speed = 80;
        radar.countryCode = "es";
        // The position is written to a fresh parcel and marshalled to bytes under
        // "radar_location". The radar itself goes to Gson as JSON under "radar_bean".
        Parcel parcel = Parcel.obtain();
        radar.position.writeToParcel(parcel, 0);
        return new Intent().putExtra("radar_bean", new Gson().toJson(radar, Radar2.class)).putExtra("radar_location", parcel.marshall());
    }

    @Test
    public void radarAlertShowsTheRadarAndATapCancelsItRestoresTheAudioAndCloses() throws Exception {
        // the alert's sound holds the audio, as the detection's alert takes it
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With focus available, acquire switches the audio mode to MODE_IN_COMMUNICATION, the
        // state the alert must later undo.
        RadarSoundManager.focusAvailable = true;
        RadarSoundManager.acquire(app, change -> { }, null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        TransparentActivity alert = open(TransparentActivity.class, radarAlert(40.4, -3.7));
        RadarDialogFragment fragment = alert.radarFragment;
        assertNotNull(fragment);
        assertEquals(View.VISIBLE, fragment.dialogView.findViewById(R.id.radarDialogLayoutWithSpeed).getVisibility());
        assertEquals("80", fragment.speedLimitView.getText());

        // A tap anywhere on the root view cancels the alert. It sends RadarDetectionService the
        // radar as JSON under "com.fentelin.detectedRadarCancel", restores MODE_NORMAL, resets
        // savedAudioMode to -1, frees the focus flag and finishes the screen.
        alert.findViewById(R.id.rootView).performClick();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(RadarDetectionService.class.getName(), cancel.getComponent().getClassName());
        JSONObject cancelled = new JSONObject(cancel.getStringExtra("com.fentelin.detectedRadarCancel"));
        assertEquals(new LatLng(40.4, -3.7), new Radar2(cancelled).position);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(-1, RadarSoundManager.getInstance(app).savedAudioMode);
        assertTrue(RadarSoundManager.focusAvailable);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void radarAlertClosesOncePassed() throws Exception {
        allowGps();
        // Clears any fix left by an earlier test, so only the simulated fixes below count.
        LocationHelper.lastLocation = null;
        TransparentActivity alert = open(TransparentActivity.class, radarAlert(40.4, -3.7));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix lies 0.005° of latitude south of the radar. That is about 0.005 × 111.2 km ≈ 556
        // m, the distance the alert must display.
        shadowOf(locations).simulateLocation(TestData.fix(40.395, -3.7));
        ShadowLooper.idleMainLooper();
        assertEquals("556 m", alert.radarFragment.distanceView.getText().toString());
        assertFalse(alert.isFinishing());
        // Advances the clock a second between fixes, so each fix is newer than the one before.
        SystemClock.sleep(1000);
        // A fix exactly at the radar leaves the alert open; the next one, 0.006° north (about 667
        // m past it), closes it.
        shadowOf(locations).simulateLocation(TestData.fix(40.4, -3.7));
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isFinishing());
        SystemClock.sleep(1000);
        shadowOf(locations).simulateLocation(TestData.fix(40.406, -3.7));
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isFinishing());
    }

    /** The bounds of the pixels the view draws in the given colour (0: any), empty if none. */
    private static Rect drawn(View view, int color) {
        // The view must be laid out first: with a width or height of 0, createBitmap throws
        // instead of returning an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Rect bounds = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Colour 0 matches any pixel that is not fully transparent. Any other colour must
                // match the full ARGB value exactly, so blended edge pixels are left out.
                if (color == 0 ? pixel != 0 : pixel == color) {
                    // Rect.union on an empty rect takes the pixel's own bounds, so the first hit
                    // starts the box and later hits only grow it.
                    bounds.union(x, y, x + 1, y + 1);
                }
            }
        }
        return bounds;
    }

    @Test
    public void theAlertsSignShowsItsSpeedCentredAndItsWavesTakeANewSide() throws Exception {
        SpeedLimitView sign = new SpeedLimitView(app, null);
        sign.setText("50");
        sign.layout(0, 0, 200, 200);
        // Before any colour is set, the text is drawn in 0xFF696A6D.
        assertFalse("default text colour", drawn(sign, 0xFF696A6D).isEmpty());
        sign.setSignShape(1);
        sign.setSignTextColor(0xFF000000);
        // In the 200 px box, the black digits' vertical centre must fall within 10 px of 100, the
        // box's middle.
        assertEquals(100, drawn(sign, 0xFF000000).centerY(), 10);

        RadarWavesView waves = new RadarWavesView(app, null);
        waves.layout(0, 0, 600, 100);
        // After switching to right gravity, the view is laid out again. Its drawn pixels must then
        // reach past x = 500 in the 600 px width, so the waves sit at the right edge.
        waves.setGravity(Gravity.RIGHT);
        waves.layout(0, 0, 600, 100);
        assertTrue(drawn(waves, 0).right > 500);
    }

    @Test
    public void choiceListsShowTheStoredIndexAndStoreTheTappedRow() throws Exception {
        // Both screens read the same extras, so one loop checks both against the same
        // expectations.
        for (Class<? extends Activity> screen : Arrays.asList(ChoiceDialogActivity.class, DialogListPreferenceActivity.class)) {
            // Stored again before each screen, since the first pass overwrites it with 1.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("voiceLanguage", 2).commit();
            Intent intent = new Intent().putExtra("entries", "English,Spanish,French").putExtra("defaultValue", 0)
                    .putExtra("dialogTitle", "Voice").putExtra("key", "voiceLanguage").putExtra("dialogIcon", "drawable/icon_share");
            Activity choice = open(screen, intent);
            ListView list = (ListView) ((ViewGroup) choice.findViewById(R.id.dialogContent)).getChildAt(0);
            assertEquals(3, list.getCount());
            // The checked row comes from the stored int 2, not from the defaultValue extra 0.
            assertEquals(2, list.getCheckedItemPosition());
            // Tapping row 1 stores its index as an int under the "key" extra and closes the
            // screen.
            list.performItemClick(list.getChildAt(1), 1, 1);
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("voiceLanguage", -1));
            assertTrue(choice.isFinishing());
        }
    }

    @Test
    public void unitsStoresMphThroughTheActivityHelper() throws Exception {
        UnitPreferencesActivity units = open(UnitPreferencesActivity.class, new Intent());
        ListView list = units.findViewById(R.id.listView);
        // With nothing stored, row 0 is checked.
        assertEquals(0, list.getCheckedItemPosition());
        // Row 1 sets ActivityHelper.speedUnits to 1 and stores it as the string "1", whereas the
        // choice screens above store an int.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, ActivityHelper.speedUnits);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("unitsPreference", null));
        assertTrue(units.isFinishing());
    }

    @Test
    public void donateHostsItsFragmentAndNfcIsAStaticPage() throws Exception {
        DonateActivity donate = open(DonateActivity.class, new Intent());
        assertTrue(donate.getSupportFragmentManager().findFragmentById(R.id.donateFragment) instanceof DonateFragment);
        assertEquals(View.GONE, donate.findViewById(R.id.viewGooglePlayMask).getVisibility()); // billing connected
        // The PayPal card button starts CheckoutActivity with a ZOOZ_AMOUNT extra of 1.0.
        donate.findViewById(R.id.buttonDonateCardPayPal).performClick();
        Intent checkout = nextStarted();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(1.0, checkout.getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0), 0);
        NfcExplicationActivity nfc = open(NfcExplicationActivity.class, new Intent());
        // The NFC page only has to show its explanation text somewhere visible in its window.
        assertTrue(shows(nfc.getWindow().getDecorView(), app.getString(R.string.nfcExplication)));
    }
}
