/*
 * Drives the settings screens under Robolectric with native graphics. Each test builds a
 * PreferencesActivity, BluetoothActivity, checkout or NFC sticker activity from an intent and
 * clicks its views. It then checks the activity started next, the dialogs and toasts shown and the
 * shared preferences written. The helpers chain screens: page opens a settings entry, and started
 * drains the shadow's queue of started intents so the next screen can be built from the newest
 * one. Because started empties the queue, each call sees only intents fired since the previous
 * call, and bluetooth and device stage the shadow adapter before a screen is created.
 */
package com.fentelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.e.Subscription;
import com.fentelin.preferences.BluetoothActivity;
import com.fentelin.preferences.CompletedPurchaseActivity;
import com.fentelin.preferences.NfcBuyActivity;
import com.fentelin.preferences.NfcBuySelectStickersActivity;
import com.fentelin.preferences.NfcStickersGalleryActivity;
import com.fentelin.preferences.PreferencesActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings pages of Bluetooth, GPS integration, about, donate and terms, and the NFC sticker screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * The test application: every intent, preference file and broadcast here goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The page the main settings entry opens: PreferencesActivity with the entry's data. */
    private PreferencesActivity page(String name) {
        Intent intent = new Intent(app, PreferencesActivity.class).setData(Uri.parse("preferences://" + name));
        // setup runs the activity through create, start, resume and visible, so its views exist
        // before any lookup.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Running posted work now lets anything queued during startup, such as starting another
        // screen, happen before the caller reads the started intents.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity started last. */
    private static Intent started(Activity activity) {
        Intent last = null;
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and keeps the newest; it returns null when nothing was started, which tests use to
        // assert that no navigation happened.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is absent from the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        // Identifies the icon by the resource id its drawable was created from, so tests compare
        // it with R.drawable constants rather than with pixels.
        return shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static BluetoothDevice device(String address, String name, int major) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // A negative major skips setting any class; the nameless device in the Bluetooth-off test
        // uses -1 this way.
        if (major >= 0) shadowOf(device).setBluetoothClass(new BluetoothClass(major));
        return device;
    }

    private static BluetoothAdapter bluetooth(boolean on, BluetoothDevice... paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The LinkedHashSet keeps the order the devices were given, and the first test expects row
        // 0 to be the first device passed.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (BluetoothDevice device : paired) devices.add(device);
        // Replaces the whole bonded set on every call, so a later call with more devices stands
        // for a new pairing and a call with none leaves no pairings.
        shadowOf(adapter).setBondedDevices(devices);
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    @Test
    public void bluetoothPageStoresTheTickedDeviceForTheAutomaticStart() {
        bluetooth(true, device("00:11:22:33:44:55", "Car kit", BluetoothClass.Device.Major.AUDIO_VIDEO),
                device("00:11:22:33:44:66", "Laptop", BluetoothClass.Device.Major.COMPUTER));
        // The settings entry shows no page of its own: it starts BluetoothActivity and finishes,
        // as the next assertions check.
        PreferencesActivity settings = page("bluetooth");
        Intent next = started(settings);
        assertEquals(BluetoothActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // The controller is kept so the test can pause and resume; the ticked devices only show in
        // the preferences after pause.
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class, next).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        assertEquals("Car kit", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals(R.drawable.icon_bluetooth_audio_video, iconOf(list.getChildAt(0)));
        assertEquals(R.drawable.icon_bluetooth_computer, iconOf(list.getChildAt(1)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clicking row 0 ticks the first device; after pause its address is a preference key and
        // the count is 1, while the unticked second address is absent.
        shadowOf(list).performItemClick(0);
        controller.pause();
        assertTrue(prefs.contains("00:11:22:33:44:55"));
        assertFalse(prefs.contains("00:11:22:33:44:66"));
        // The -1 default tells a missing count apart from a stored 0.
        assertEquals(1, prefs.getInt("bluetoothAutostartNumDevices", -1));
        controller.resume();
        // A second click on the same row unticks it, so after pause the address key is removed and
        // the count drops to 0.
        shadowOf(list).performItemClick(0);
        controller.pause();
        assertFalse(prefs.contains("00:11:22:33:44:55"));
        assertEquals(0, prefs.getInt("bluetoothAutostartNumDevices", -1));
    }

    @Test
    public void bluetoothPageListsAPairingAddedMeanwhileAndOpensWithoutBluetooth() {
        BluetoothDevice carKit = device("00:11:22:33:44:55", "Car kit", BluetoothClass.Device.Major.AUDIO_VIDEO);
        bluetooth(true, carKit);
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        // Stopping and restarting stands for leaving the screen while a pairing is added; after
        // the restart the list shows both devices, 2 rows.
        controller.pause().stop();
        bluetooth(true, carKit, device("00:11:22:33:44:66", "Laptop", BluetoothClass.Device.Major.COMPUTER));
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.listView)).getCount());

        // With no adapter support the screen still opens and lists nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothActivity none = Robolectric.buildActivity(BluetoothActivity.class).setup().pause().get();
        assertEquals(0, ((ListView) none.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void bluetoothPageRefreshesItselfWhenTheAdapterTurnsOffOrOn() {
        bluetooth(true, device("00:11:22:33:44:55", "Car kit", BluetoothClass.Device.Major.AUDIO_VIDEO));
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // Both directions are sent, OFF then ON; each time the screen starts itself again with
        // FLAG_ACTIVITY_CLEAR_TOP, and started drains the queue so each pass sees only its own
        // restart.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            ShadowLooper.idleMainLooper();
            Intent refresh = started(screen);
            assertEquals(BluetoothActivity.class.getName(), refresh.getComponent().getClassName());
            assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndNoDeviceOffersTheSettings() {
        // Adapter off with one device that has no name and no class: the list shows a single
        // placeholder row with the bluetoothOff text and the plain Bluetooth icon.
        BluetoothAdapter adapter = bluetooth(false, device("00:11:22:33:44:77", null, -1));
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(app.getString(R.string.bluetoothOff), ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals(R.drawable.icon_bluetooth, iconOf(list.getChildAt(0)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.bluetoothRequired), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The positive button turns the adapter on and the spinner shows while the screen waits.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(adapter.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressSpinner).getVisibility());

        // Off with no pairings; the negative button of the same prompt finishes the screen.
        bluetooth(false);
        BluetoothActivity refused = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());

        // On with no pairings: the no-devices text is shown.
        bluetooth(true);
        BluetoothActivity none = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.textNoDevices).getVisibility());
        ShadowLooper.idleMainLooper();
        // Discards anything started during setup so the next started call returns only the
        // settings intent.
        started(none);
        none.findViewById(R.id.buttonBluetoothSetings).performClick();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, started(none).getAction());
    }

    @Test
    public void aboutShowsThePackageVersionAndContactOpensAMail() throws Exception {
        PreferencesActivity about = page("about");
        // The expected text is the version string resource, a space and the installed versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.version) + " " + version, text(about, R.id.textVersion));
        about.findViewById(R.id.buttonContact).performClick();
        Intent mail = started(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent targets a bare mailto URI, puts the support address in EXTRA_EMAIL and
        // includes the app version in the body.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {app.getString(R.string.emailAndroid)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: " + version));
    }

    @Test
    public void rateWithoutAnAppStoreKeepsTheAboutPage() {
        PreferencesActivity about = page("about");
        // checkActivities(true) makes starting an intent that no activity resolves throw; both
        // buttons are clicked and the page must stay open, so the screen copes with the missing
        // store and mail apps.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.buttonRate).performClick();
        about.findViewById(R.id.buttonContact).performClick();
        assertFalse(about.isFinishing());
    }

    @Test
    public void donatingEndsUnpaidWithTheButtonEnabledAgain() {
        PreferencesActivity donate = page("donate");
        // Reads the fragment's root view through fields the test package can reach.
        View root = donate.donateFragment.rootView;
        Button amount = root.findViewById(R.id.buttonAmount);
        // The amount button stays disabled while the amount chooser is open; picking item 4 sets
        // it to "$5" and enables it again.
        amount.performClick();
        assertFalse(amount.isEnabled());
        ListView amounts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(amounts).performItemClick(4);
        assertEquals("$5", amount.getText().toString());
        assertTrue(amount.isEnabled());

        View play = root.findViewById(R.id.buttonDonatePlayStore);
        play.performClick();
        assertFalse(play.isEnabled()); // while Play Billing has the purchase
        // Idling lets the store purchase flow end without payment, after which the button is
        // enabled again.
        ShadowLooper.idleMainLooper();
        assertTrue(play.isEnabled());

        root.findViewById(R.id.buttonDonateCardPayPal).performClick();
        // The card button starts the checkout for a result; its amount 5.0 and currency USD match
        // the "$5" chosen above.
        Intent checkout = shadowOf(donate).getNextStartedActivityForResult().intent;
        assertEquals(5.0, checkout.getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0), 0);
        assertEquals("USD", checkout.getStringExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE"));
        checkoutEndsUnpaid(checkout);
    }

    /** Runs the checkout as started: with no app key it shows its refusal, and closing that ends it cancelled. */
    private static void checkoutEndsUnpaid(Intent intent) {
        // The checkout is built from the exact intent the screen sent, so the extras it checks are
        // the ones under test.
        assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        android.app.AlertDialog refusal = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(refusal).getTitle().toString());
        assertEquals("Missing required parameter: ZOOZ_APP_KEY", shadowOf(refusal).getMessage().toString());
        // The activity stays open while the refusal is shown; only pressing its button finishes
        // it.
        assertFalse(checkout.isFinishing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(checkout.isFinishing());
        // Finishing after the refusal reports RESULT_CANCELED, so the caller sees an unpaid end.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).getResultCode());
    }

    @Test
    public void checkoutRefusesAnUnknownSubscriptionActionAndReadsNoDeviceId() {
        // A subscription extra paired with the action "renew" is refused with an invalid-value
        // message.
        Intent subscription = new Intent(app, CheckoutActivity.class)
                .putExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION", new Subscription())
                .putExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION_ACTION", "renew");
        Robolectric.buildActivity(CheckoutActivity.class, subscription).setup();
        assertEquals("Invalid value: ZOOZ_SUBSCRIPTION_ACTION.",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // a device with no phone radio has no device id
        checkoutEndsUnpaid(new Intent(app, CheckoutActivity.class)
                .putExtra("com.elnerio.android.lib.ZOOZ_IXREREX", true)
                .putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", "USD"));
    }

    /**
     * Searches depth first, checking a view before its children, and returns the first match or
     * null; the tests use it to reach dialog lists whose ids they do not know.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void termsPageOpensTheTermsUrl() {
        // The terms entry starts LegalWebActivity, whose web view loads the termsUrl string
        // resource.
        Intent next = started(page("terms"));
        assertEquals(LegalWebActivity.class.getName(), next.getComponent().getClassName());
        LegalWebActivity terms = Robolectric.buildActivity(LegalWebActivity.class, next).setup().get();
        String url = shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.termsUrl), url);
    }

    @Test
    public void nfcExplicationLeadsToTheStickersGalleryBuyFormAndCompletedPurchase() throws Exception {
        // Installs the test data with the "es" code before the page is built; the totals later in
        // the test are computed after this.
        TestData.install(app, "es");
        PreferencesActivity explication = page("nfc_explication");
        View next = explication.findViewById(R.id.buttonNext);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The visible next button leads to the sticker choice screen, built from the intent it
        // started.
        next.performClick();
        NfcBuySelectStickersActivity choice = Robolectric.buildActivity(NfcBuySelectStickersActivity.class, started(explication)).setup().get();

        choice.findViewById(R.id.stickerWhite).performClick();
        NfcStickersGalleryActivity gallery = Robolectric.buildActivity(NfcStickersGalleryActivity.class, started(choice)).setup().get();
        // The gallery opened from the white sticker shows photo 3 of 5; moving the pager to index
        // 4 shows "5 / 5" because the label counts from one.
        assertEquals("3 / 5", text(gallery, R.id.textPhotoNumber));
        ((ViewPager) gallery.findViewById(R.id.viewPager)).setCurrentItem(4);
        assertEquals("5 / 5", text(gallery, R.id.textPhotoNumber));

        // The choice screen is still usable after opening the gallery; its next button starts the
        // buy form with the default counts.
        choice.findViewById(R.id.buttonNext).performClick();
        NfcBuyActivity buy = Robolectric.buildActivity(NfcBuyActivity.class, started(choice)).setup().get();
        assertEquals("$6.95", text(buy, R.id.textTotalAmount)); // a SIM of no listed country pays in dollars
    }

    @Test
    public void validOrderPaysThroughTheCheckoutWhichEndsUnpaid() {
        // Unit price 5.95 EUR with 2 black and 0 white stickers, so the checkout amount should be
        // 2 × 5.95 = 11.9.
        Intent order = new Intent(app, NfcBuyActivity.class).putExtra("unit", "EUR").putExtra("pvpItem", 5.95)
                .putExtra("stickerBlack", 2).putExtra("stickerWhite", 0);
        NfcBuyActivity buy = Robolectric.buildActivity(NfcBuyActivity.class, order).setup().get();
        int[] fields = {R.id.editTextFullName, R.id.editTextEmailAddress, R.id.editTextAddress, R.id.editTextCity,
                R.id.editTextRegion, R.id.editTextZipcode};
        String[] values = {"Ana Ruiz", "ana@example.com", "Calle Mayor 1", "Madrid", "Madrid", "28013"};
        for (int i = 0; i < fields.length; i++) ((EditText) buy.findViewById(fields[i])).setText(values[i]);
        // The country is set directly, skipping the country dialog that the field-check test
        // covers.
        buy.countryCode = "es";
        buy.findViewById(R.id.buttonPay).performClick();

        // The checkout is started for a result with request code 1, and the intent is still
        // returned by started afterwards.
        assertEquals(1, shadowOf(buy).getNextStartedActivityForResult().requestCode);
        Intent checkout = started(buy);
        assertEquals(11.9, checkout.getDoubleExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", 0), 1e-9);
        assertEquals("EUR", checkout.getStringExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE"));
        checkoutEndsUnpaid(checkout);
        // A cancelled result leaves the form open and starts nothing, so the buyer can try again.
        shadowOf(buy).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        assertNull(started(buy));
        assertFalse(buy.isFinishing());

        // RESULT_OK on the same request opens the completed-purchase screen.
        shadowOf(buy).receiveResult(checkout, Activity.RESULT_OK, null);
        CompletedPurchaseActivity done = Robolectric.buildActivity(CompletedPurchaseActivity.class, started(buy)).setup().get();
        // The shipping text is the resource with its "$$" placeholder filled with 0 for this
        // order.
        assertEquals(app.getString(R.string.shipingTimeText).replace("$$", "0"), text(done, R.id.textShipingTime));
        done.findViewById(R.id.buttonOk).performClick();
        // Its OK button leads back to PreferencesActivity.
        assertEquals(PreferencesActivity.class.getName(), started(done).getComponent().getClassName());
    }

    @Test
    public void stickerCountsAndTotalsFollowTheSimCountry() {
        // A SIM country of "es" gives euro prices: the screen starts with one black sticker, 1 ×
        // 5.95 = "5.95 €".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("es");
        NfcBuySelectStickersActivity choice = Robolectric.buildActivity(NfcBuySelectStickersActivity.class).setup().get();
        assertEquals("5.95 €", text(choice, R.id.textTotalAmount));
        choice.findViewById(R.id.buttonLessBlack).performClick();
        // Dropping black to 0 disables its minus button; next with no stickers shows the
        // selectAtLeastOneSticker toast and starts nothing.
        assertFalse(choice.findViewById(R.id.buttonLessBlack).isEnabled());
        choice.findViewById(R.id.buttonNext).performClick();
        assertEquals(app.getString(R.string.selectAtLeastOneSticker), ShadowToast.getTextOfLatestToast());
        assertNull(started(choice));
        // Ten plus clicks reach 10 white stickers, 10 × 5.95 = "59.50 €", and then the plus button
        // is disabled.
        for (int i = 0; i < 10; i++) choice.findViewById(R.id.buttonMoreWhite).performClick();
        assertFalse(choice.findViewById(R.id.buttonMoreWhite).isEnabled());
        assertEquals("59.50 €", text(choice, R.id.textTotalAmount));
        choice.findViewById(R.id.buttonLessWhite).performClick();
        // One minus leaves 9 white, so the next intent carries 0 black and 9 white.
        choice.findViewById(R.id.buttonNext).performClick();

        Intent next = started(choice);
        assertEquals(0, next.getIntExtra("stickerBlack", -1));
        assertEquals(9, next.getIntExtra("stickerWhite", -1));
        NfcBuyActivity buy = Robolectric.buildActivity(NfcBuyActivity.class, next).setup().get();
        // With no black stickers the buy form hides the black row, and the white line and the
        // total both read 9 × 5.95 = "53.55 €".
        assertEquals(View.GONE, buy.findViewById(R.id.layoutItemBlackStickers).getVisibility());
        assertEquals("53.55 €", text(buy, R.id.totalPriceWhiteStickers));
        assertEquals("53.55 €", text(buy, R.id.textTotalAmount));
    }

    @Test
    public void buyFormChecksEachFieldInTurnWithItsMessage() throws Exception {
        // Each pay click reports only the first failing field, so the test fills one field per
        // step and checks the next message.
        TestData.install(app, "es");
        Intent order = new Intent(app, NfcBuyActivity.class).putExtra("unit", "USD").putExtra("pvpItem", 6.95)
                .putExtra("stickerBlack", 1).putExtra("stickerWhite", 0);
        NfcBuyActivity buy = Robolectric.buildActivity(NfcBuyActivity.class, order).setup().get();
        Object[][] steps = {
                {R.string.enterFullName, R.id.editTextFullName, "Ana Ruiz"},
                {R.string.enterEmail, R.id.editTextEmailAddress, "ana@"},
                {R.string.enterCorrectEmail, R.id.editTextEmailAddress, "ana@example.com"},
                {R.string.enterAddres, R.id.editTextAddress, "Calle Mayor 1"},
                {R.string.enterCity, R.id.editTextCity, "Madrid"},
                {R.string.enterRegion, R.id.editTextRegion, "Madrid"},
        };
        // "ana@" passes the non-empty check but fails the format check, which yields the
        // enterCorrectEmail message before the address is checked.
        for (Object[] step : steps) {
            buy.findViewById(R.id.buttonPay).performClick();
            assertEquals(app.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
            ((EditText) buy.findViewById((Integer) step[1])).setText((String) step[2]);
        }
        buy.findViewById(R.id.buttonPay).performClick();
        // After the region the country is checked before the zip code.
        assertEquals(app.getString(R.string.enterCountry), ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.buttonCountry).performClick();
        ListView countries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, countries.getAdapter().getCount()); // the catalog's, by name: France, Portugal, Spain
        // Item 2 of the three names is Spain, which sets the button text and the "es" country
        // code.
        shadowOf(countries).performItemClick(2);
        assertEquals("Spain", ((Button) buy.findViewById(R.id.buttonCountry)).getText().toString());
        assertEquals("es", buy.countryCode);
        buy.findViewById(R.id.buttonPay).performClick();
        // With the country chosen, the only empty field left is the zip code, so its message comes
        // last.
        assertEquals(app.getString(R.string.enterZipCode), ShadowToast.getTextOfLatestToast());
    }
}
