/*
 * Hosts one settings page chosen by the data URI of the launching intent, and backs those pages
 * with in-app billing and radar database updates. onCreate picks the fragment and keeps a
 * reference only to the radars, sound, donate or main page it created. It also starts a Play
 * Billing connection that loads purchase state and product details into fields that onDonate and
 * release use later. Those fragment references gate the rest: onResume binds RadarUpdateService
 * and registers the update and audio-route receivers only for the page that needs them, and
 * onPause undoes exactly that set. Update progress arrives through the UpdateListener callbacks
 * and is shown on the radars page, while purchase results come back through onPurchasesUpdated.
 */
package com.fentelin.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.preferences.RadarListCallback;
import app.preferences.RadarNotificationsFragment;
import app.preferences.RadarSoundsPreferenceFragment;
import app.preferences.RadarsPreferenceFragment;
import app.preferences.SoundPreferencesFragment;
import app.preferences.UnitsPreferencesFragment;
import app.preferences.VolumeSettingsFragment;

import app.radar.PreferenceUtils;
import app.radars.RadarUpdateTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fentelin.R;
import com.fentelin.FenteLinApplication;
import com.fentelin.LegalWebActivity;
import com.fentelin.RadarSoundManager;
import com.fentelin.RadarUpdateService;
import com.fentelin.fragments.preferences.ContactAndAboutFragment;
import com.fentelin.fragments.preferences.DonateFragment;
import com.fentelin.fragments.preferences.IntegrationGPSNavigationFragment;
import com.fentelin.fragments.preferences.NfcExplicationFragment;

import app.radar.BaseActivity;

import app.settings.PreferencesCallback;
import app.settings.PreferencesFragment;

import app.billing.BillingHelper;
import app.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Acts as the listener for its own update receiver, the radar list page, the donate page and
 * billing purchase updates, so all their callbacks land on this single instance.
 */
public final class PreferencesActivity extends BaseActivity implements CheckForUpdatesReceiver.UpdateListener, RadarListCallback, DonateFragment.DonateInterface, PurchasesUpdatedListener {
    /**
     * Set while RadarUpdateService is bound; null before binding and after disconnection, which
     * makes checkForUpdates do nothing.
     */
    public RadarUpdateService.UpdateBinder updateBinder;

    /**
     * Moves among NO_STATE, IN_PURCHASE and PURCHASED during billing setup, and starts at NO_STATE
     * for each new activity.
     */
    public int purchaseState;
    public static final int NO_STATE;
    static final int IN_PURCHASE = 1;
    static final int PURCHASED = 2;
    /**
     * One receiver instance that onResume registers under four update actions.
     */
    public final CheckForUpdatesReceiver updateReceiver;
    public BillingClient billingClient;
    /**
     * True from the moment checkForUpdates launches a task until a completed, cancelled or failed
     * callback, and blocks a second launch meanwhile.
     */
    public boolean updateStarted;
    /**
     * Filled asynchronously by the product-details query in onCreate, and only on an OK response;
     * stays null until then.
     */
    public List<SkuDetails> skuDetails;
    /**
     * Label of the donation last started through onDonate; when it is non-null, onPurchasesUpdated
     * treats an empty result as the end of a donation flow.
     */
    public String donationLabel;
    /**
     * Only the fragment that matches the launch URI is assigned; the others stay null, and null
     * here switches off the related receivers and callbacks.
     */
    public PreferencesFragment preferencesFragment;
    public RadarsPreferenceFragment radarsFragment;
    public SoundPreferencesFragment soundFragment;
    public DonateFragment donateFragment;

    static {
        NO_STATE = 0;
    }

    public PreferencesActivity() {
        super();
        this.updateReceiver = new CheckForUpdatesReceiver();
        // The receiver reports to this activity through UpdateListener, the interface this class
        // implements.
        this.updateReceiver.listener = this;
        this.updateStarted = false;
        this.purchaseState = NO_STATE;
        this.skuDetails = null;
        this.donationLabel = null;
    }

    /**
     * Bound only while the radars page is shown (see onResume); an update check runs as soon as
     * the binder arrives.
     */
    public final ServiceConnection serviceConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to hand back its UpdateBinder for this intent.
            PreferencesActivity.this.updateBinder = (RadarUpdateService.UpdateBinder) service;
            PreferencesActivity.this.checkForUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the binder turns later checkForUpdates calls into no-ops until a new
            // connection is made.
            PreferencesActivity.this.updateBinder = null;
        }
    };

    /**
     * Called after volume key releases and long presses with a percentage from 0 to 100.
     */
    public final void updateVolumeProgress(final int volume) {
        // The master slider on screen (the volume page's), if one is bound.
        VolumePreferenceV7 volumeMaster = VolumePreferenceV7.activeInstance;
        // Passes a null SeekBar and fromUser true, so the slider's handler must cope without a
        // SeekBar.
        if (volumeMaster != null) volumeMaster.onProgressChanged(null, volume, true);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Audio focus is requested for the radar sound stream on every volume key press, repeats
        // included; the listener ignores focus changes, and the event still goes to super so
        // normal key handling continues.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager audio = (AudioManager) PreferencesActivity.this.getSystemService(Context.AUDIO_SERVICE);
            audio.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            }, RadarSoundManager.streamType, AudioManager.AUDIOFOCUS_GAIN);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audio = (AudioManager) PreferencesActivity.this.getSystemService(Context.AUDIO_SERVICE);
                // Converts the stream volume to a percentage: level 7 of a maximum of 15 gives
                // 7/15 × 100 ≈ 46.67, which the int cast truncates to 46.
                final int volume = (int) (((float) audio.getStreamVolume(RadarSoundManager.streamType) / (float) audio.getStreamMaxVolume(RadarSoundManager.streamType)) * 100);
                updateVolumeProgress(volume);
                // Returning true consumes the release, so super never sees it.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audio = (AudioManager) PreferencesActivity.this.getSystemService(Context.AUDIO_SERVICE);
                // Uses the same conversion as onKeyUp, so a held key also refreshes the slider.
                final int volume = (int) (((float) audio.getStreamVolume(RadarSoundManager.streamType) / (float) audio.getStreamMaxVolume(RadarSoundManager.streamType)) * 100);
                updateVolumeProgress(volume);
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        final Uri data = intent.getData();
        // An intent without a data URI gives an empty string, which matches no route and falls
        // through to the main preferences page.
        final String fragmentName = data != null ? data.toString() : "";
        // Each route compares the whole URI string exactly, so a trailing slash or an added query
        // selects the default page.
        if (fragmentName.equals("preferences://radars")) {
            // Kept in a field because onResume, onPause and the update callbacks act only when
            // this page is the one shown.
            radarsFragment = new RadarsPreferenceFragment();
            fragmentTransaction.replace(R.id.fragment_container, radarsFragment, null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://notifications_radars")) {
            fragmentTransaction.replace(R.id.fragment_container, new RadarNotificationsFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://units")) {
            fragmentTransaction.replace(R.id.fragment_container, new UnitsPreferencesFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://sound")) {
            soundFragment = new SoundPreferencesFragment();
            fragmentTransaction.replace(R.id.fragment_container, soundFragment, null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://bluetooth")) {
            // The bluetooth and terms routes open a separate activity and finish this one; the
            // transaction begun above is never committed in these branches.
            startActivity(new Intent(this, BluetoothActivity.class));
            finish();
        } else if (fragmentName.equals("preferences://gps_integration")) {
            fragmentTransaction.replace(R.id.fragment_container, new IntegrationGPSNavigationFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://nfc_explication")) {
            fragmentTransaction.replace(R.id.fragment_container, new NfcExplicationFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://donate")) {
            // Held so that billing setup can lock the Play button on this page.
            donateFragment = new DonateFragment();
            fragmentTransaction.replace(R.id.fragment_container, donateFragment, null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://about")) {
            fragmentTransaction.replace(R.id.fragment_container, new ContactAndAboutFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://terms")) {
            startActivity(new Intent(this, LegalWebActivity.class));
            finish();
        } else if (fragmentName.equals("preferences://radars_sound")) {
            fragmentTransaction.replace(R.id.fragment_container, new RadarSoundsPreferenceFragment(), null);
            fragmentTransaction.commit();
        } else if (fragmentName.equals("preferences://volume")) {
            fragmentTransaction.replace(R.id.fragment_container, new VolumeSettingsFragment(), null);
            fragmentTransaction.commit();
        } else {
            preferencesFragment = new PreferencesFragment();
            fragmentTransaction.replace(R.id.fragment_container, preferencesFragment, null);
            fragmentTransaction.commit();
        }
        // Establish connection to billing client.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult2) {
                // Ignores late results once the activity is closing.
                if (isFinishing()) return;

                // 0 is the library's OK response; any other setup result leaves the purchase state
                // and the product details untouched.
                if (billingResult2.getResponseCode() == 0) {
                    final BillingClient localBillingClient = PreferencesActivity.this.billingClient;
                    // onDestroy sets billingClient to null, so a callback that arrives after
                    // destruction stops here.
                    if (localBillingClient != null) {
                        final String productId = "remove_adverts";
                        final int state = BillingHelper.getPurchaseState(PreferencesActivity.this, productId);
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("productId", productId);

                        // A state of 0 from BillingHelper is treated as an owned ad-free purchase:
                        // the flag is committed synchronously and the ads entry is dropped from
                        // the main page.
                        if (state == 0) {
                            PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).edit()
                                    .putBoolean("ads_purchased", true).commit();
                            removeAdsPreference();
                            purchaseState = PURCHASED;
                        } else if (purchaseState == PURCHASED) {
                            purchaseState = NO_STATE;
                        }

                        // On a fresh activity purchaseState is NO_STATE, so the query runs once
                        // and the field then holds PURCHASED.
                        if (purchaseState == NO_STATE) {
                            purchaseState = IN_PURCHASE;
                            BillingHelper.queryPurchaseState(PreferencesActivity.this, localBillingClient, productId, new PreferencesCallback(PreferencesActivity.this, true));
                            purchaseState = PURCHASED;
                        }
                        // The query joins the ad-free product IDs with the distance choices;
                        // onDonate and release later look up their SKU in the result.
                        ArrayList<String> products = new ArrayList<>(Arrays.asList(FenteLinApplication.adFreeProductIds));
                        products.addAll(Arrays.asList(FenteLinApplication.distanceChoices));
                        ArrayList<String> productsForQuery = new ArrayList<>(products);
                        final SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {

                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                // Only an OK response replaces the cached list; a failure keeps
                                // the earlier value, which may still be null.
                                if (billingResult.getResponseCode() == 0) {
                                    PreferencesActivity.this.skuDetails = skuDetailsList;
                                }

                            }
                        };
                        // Query the in-app product details.
                        localBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(productsForQuery).build(), skuDetailsListener);
                        // Matters only on the donate page: BillingHelper.isResultOk judges the
                        // setup result, and a negative verdict locks the Play button.
                        if (PreferencesActivity.this.donateFragment != null) {
                            if (!BillingHelper.isResultOk(PreferencesActivity.this, billingResult2, false))
                                PreferencesActivity.this.donateFragment.lockGooglePlay();
                        }
                    }

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Each radar notification setting is stored as a string. A stored "1" is rewritten to "0"
        // every time this screen opens and other values are kept. A non-numeric value makes
        // parseInt throw NumberFormatException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Integer.parseInt(prefs.getString("notifyFixedRadar", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifyFixedRadar", "0");
        }
        if (Integer.parseInt(prefs.getString("notifyMobileRadar", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifyMobileRadar", "0");
        }
        if (Integer.parseInt(prefs.getString("notifySectionRadar", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifySectionRadar", "0");
        }
        if (Integer.parseInt(prefs.getString("notifyTrafficLightRadar", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifyTrafficLightRadar", "0");
        }
        if (Integer.parseInt(prefs.getString("notifyPoliceControl", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifyPoliceControl", "0");
        }
        if (Integer.parseInt(prefs.getString("notifyDangerousPoint", "0")) == 1) {
            PreferenceUtils.putPreference(prefs, "notifyDangerousPoint", "0");
        }
    }

    /**
     * Removes the ads entry from the main page's settings category once. Clearing the fragment's
     * reference turns repeat calls from setup and onPurchasesUpdated into no-ops, and nothing
     * happens when another page is shown.
     */
    public final void removeAdsPreference() {
        PreferencesFragment fragment = preferencesFragment;
        if (fragment != null) {
            Preference adsPreference = fragment.removeAdsPreference;
            if (adsPreference != null) {
                PreferenceCategory adsCategory = fragment.settingsCategory;
                adsCategory.removePreference(adsPreference);
                fragment.removeAdsPreference = null;
            }
        }
    }

    public static void trackEvent(String eventName, String eventJSONParams) {
        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put(eventName, eventJSONParams);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Disconnects billing and drops the reference, so pending setup callbacks see null.
        BillingHelper.disconnect(billingClient);
        billingClient = null;
    }

    @Override
    public final void onUpdateCompleted() {
        // Clears the in-progress flag so checkForUpdates may launch again, then refreshes the
        // radars page and reloads its country list.
        updateStarted = false;
        if (radarsFragment != null) {
            radarsFragment.setCategoryUpdating(false);
            radarsFragment.updateLastUpdateSummary();
            radarsFragment.loadCountries();
        }
    }

    @Override
    public final void onUpdateProgress(int progress) {
        if (radarsFragment != null) {
            radarsFragment.setCategoryUpdating(true);
            if (radarsFragment.lastUpdatePreference != null) {
                radarsFragment.lastUpdatePreference.setSummary(radarsFragment.getResources().getString(R.string.installingUpdates,
                        String.format("%d%%", progress)));
            }
        }
    }

    @Override
    public final void onUpdateCancelled() {
        // Same reset as onUpdateCompleted, except that the country list is not reloaded.
        updateStarted = false;
        if (radarsFragment != null) {
            radarsFragment.setCategoryUpdating(false);
            radarsFragment.updateLastUpdateSummary();
        }
    }

    @Override
    public final void onUpdateFailed() {
        // Resets the same way as onUpdateCompleted, including the country reload.
        updateStarted = false;
        if (radarsFragment != null) {
            radarsFragment.setCategoryUpdating(false);
            radarsFragment.updateLastUpdateSummary();
            radarsFragment.loadCountries();
        }
    }

    @Override
    public boolean isUpdateStarted() {
        // Exposes the flag that checkForUpdates sets and the three end callbacks clear.
        return updateStarted;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes exactly what onResume set up. Both methods test the same fragment fields, which
        // are assigned only in onCreate, so every unbind and unregister matches an earlier bind or
        // register.
        if (radarsFragment != null) {
            unbindService(serviceConnection);
            // A single unregister removes the receiver from all four filters registered in
            // onResume.
            unregisterReceiver(updateReceiver);
        }
        if (soundFragment != null) {
            unregisterReceiver(audioRouteReceiver);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        if (radarsFragment != null) {
            // The same receiver is registered once per update action, so it hears the cancel,
            // complete, fail and progress broadcasts.
            registerReceiver(updateReceiver, new IntentFilter("fentelin.intent.action.UPDATE_CANCELLED"));
            registerReceiver(updateReceiver, new IntentFilter("fentelin.intent.action.UPDATE_COMPLETED"));
            registerReceiver(updateReceiver, new IntentFilter("fentelin.intent.action.UPDATE_FAILED"));
            registerReceiver(updateReceiver, new IntentFilter("fentelin.intent.action.UPDATE_PROGRESS"));
            Intent intent = new Intent(this, RadarUpdateService.class);
            intent.setAction("fentelin.intent.action.CHECK_FOR_UPDATES");
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then runs the
            // first update check.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (soundFragment != null) {
            // The sound page listens for changes in Bluetooth state, pairing, connection and wired
            // headset, and audioRouteReceiver handles all of them.
            registerReceiver(audioRouteReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(audioRouteReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            registerReceiver(audioRouteReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            registerReceiver(audioRouteReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            registerReceiver(audioRouteReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    @Override
    public void reload() {
        // A radar list reload reuses the update check, so it has the same once-a-day and
        // already-running limits.
        checkForUpdates();

    }

    /**
     * Launches at most one configuration download. It needs a bound service, no update already
     * started by this activity, no running service task and a last update more than a day old.
     */
    public void checkForUpdates() {
        RadarUpdateService.UpdateBinder updateBinder = this.updateBinder;
        if (updateBinder != null && !updateStarted) {
            RadarUpdateService service = updateBinder.getService();
            AsyncTask runningTask = service.updateTask;
            if (!(runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING)) {
                boolean updateLaunched = false;
                // The configuration is downloaded at most once a day.
                long now = System.currentTimeMillis();
                // A missing key defaults to 0, so the first run is always due. Otherwise, with the
                // last update at time T, a check at T+23h is skipped and one at T+25h proceeds,
                // since DAY_IN_MILLIS is 86,400,000 ms.
                long nextCheck = service.preferences.getLong("configurationLastUpdate", 0L) + DateUtils.DAY_IN_MILLIS;
                // The task is stored on the service itself, so it outlives this activity; both
                // this check and the RUNNING test above read that field.
                if (service.updateTask == null && now > nextCheck) {
                    (service.updateTask = new RadarUpdateTask(service, service))
                            .execute(new String[]{service.getString(R.string.configurationUrl)});
                    updateLaunched = true;
                } else {
                    Log.d("CONFIGTASK", "configurationtask not null or now < lastchaek " + now + " " + nextCheck);
                }
                // Only a real launch sets updateStarted; a skipped check leaves it false, so a
                // later reload can try again.
                if (updateLaunched) {
                    updateStarted = true;
                }
            }
        }
    }

    /**
     * Registered only while the sound page is shown; any of the five actions it listens for
     * refreshes the audio channel preference.
     */
    public BroadcastReceiver audioRouteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A compareTo result of 0 is plain string equality against each action.
            if (Intent.ACTION_HEADSET_PLUG.compareTo(intent.getAction()) == 0 || BluetoothDevice.ACTION_BOND_STATE_CHANGED.compareTo(intent.getAction()) == 0 || BluetoothDevice.ACTION_ACL_CONNECTED.compareTo(intent.getAction()) == 0 || BluetoothDevice.ACTION_ACL_DISCONNECTED.compareTo(intent.getAction()) == 0 ||
                    BluetoothAdapter.ACTION_STATE_CHANGED.compareTo(intent.getAction()) == 0) {
                if (soundFragment != null) {
                    soundFragment.updateAudioChannelPreference();
                }
            }
        }
    };

    @Override
    public void onDonate(final int amount, final String label) {
        donationLabel = label;
        final BillingResult result = billingClient.isFeatureSupported("inAppItemsOnVr");
        // A non-OK result for this feature check shows the not-supported toast and launches
        // nothing.
        if (result.getResponseCode() != 0) {
            GeoUtils.showToast(this, getResources().getText(R.string.googlePlayNotSuported), 0);
        } else {
            ((DonateFragment) getSupportFragmentManager().getFragments().get(0)).rootView.findViewById(R.id.buttonDonatePlayStore).setEnabled(false);
            SkuDetails skuDetails = null;

            // The product-details query from onCreate must have answered first, because skuDetails
            // is null until it does.
            for (SkuDetails details : this.skuDetails) {
                if (details.getSku().compareTo(String.valueOf(amount)) == 0) {
                    skuDetails = details;
                    break;
                }
            }

            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            billingClient.launchBillingFlow(this, flowParams);

        }
    }

    @Override
    public void release() {
        // Starts the ad-removal purchase, and does nothing while billing is not yet connected.
        if (billingClient.isReady()) {
            if (billingClient.isFeatureSupported("inAppItemsOnVr").getResponseCode() != 0) {
                final HashMap<String, String> parameters = new HashMap<>();
                parameters.put("IAB", "setup error");
                GeoUtils.showToast(this, getResources().getText(R.string.googlePlayNotSuported), 0);
            } else if (billingClient.isReady()) {
                SkuDetails skuDetails = null;
                try {
                    // Looks up the remove_adverts SKU in the cached product list; the purchase
                    // outcome arrives in onPurchasesUpdated.
                    for (SkuDetails details : this.skuDetails) {
                        if (details.getSku().compareTo("remove_adverts") == 0) {
                            skuDetails = details;
                            break;
                        }
                    }
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    billingClient.launchBillingFlow(this, flowParams);
                } catch (final NullPointerException npem) {
                    if (npem.getMessage() != null) {
                        final String errmsg = npem.getMessage();
                    }
                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        // Only the first purchase and its first SKU are examined.
        if (purchases != null && purchases.size() > 0) {

            final Purchase purchase = purchases.get(0);
            // remove_adverts is kept rather than consumed: it is saved through BillingHelper and,
            // on an OK result, the ad-free flag is committed and the ads entry removed.
            if (purchase != null && purchase.getSkus().get(0).compareTo("remove_adverts") == 0) {
                BillingHelper.savePurchase(this, "remove_adverts", purchase);
                final HashMap<String, String> parameters = new HashMap<>();
                new HashMap<String, String>().put("IAB", "setup OK");
                if (billingResult.getResponseCode() == 0) {
                    PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).edit().putBoolean("ads_purchased", true)
                            .commit();
                    removeAdsPreference();
                    parameters.put("Purchased", "True");
                }
            } else if (purchase != null) {
                ((DonateFragment) getSupportFragmentManager().getFragments().get(0)).rootView.findViewById(R.id.buttonDonatePlayStore).setEnabled(true);
                if (billingResult.getResponseCode() == 0) {

                    // handle consumable purchase
                    String purchaseToken = purchase.getPurchaseToken();
                    // Throws IllegalArgumentException when the token is missing, before any
                    // consume call is made.
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }

                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    ConsumeResponseListener bg = new ConsumeResponseListener() {
                        // The consume result is ignored.
                        @Override public void onConsumeResponse(BillingResult consumeResult, String token) { }
                    };
                    billingClient.consumeAsync(params, bg);

                    try {
                        if (billingResult.getResponseCode() == 0) {
                            trackEvent("Donated", "Google Play " + purchase.getSkus().get(0) + " " + donationLabel);
                        }
                    } catch (final Throwable e) {
                        if (e.getMessage() != null) {
                            final String errmsg = e.getMessage();
                        }
                    }
                }
            }

        } else {
            // With no purchases, a set donationLabel means a donation flow has ended, so the
            // donate button is enabled again; response 1 is the library's user-cancelled code, and
            // anything else counts as an error.
            if (donationLabel != null) {
                ((DonateFragment) getSupportFragmentManager().getFragments().get(0)).rootView.findViewById(R.id.buttonDonatePlayStore).setEnabled(true);
                try {
                    if (billingResult.getResponseCode() == 1) {
                        trackEvent("Cancelled", "Google Play");
                    } else {
                        trackEvent("Error: " + billingResult.getDebugMessage(), "Google Play");
                    }
                } catch (final Throwable e) {
                    if (e.getMessage() != null) {
                        final String errmsg = e.getMessage();
                    }
                }
            } else {
                // handle error
                final HashMap<String, String> parameters = new HashMap<>();
                if (billingResult.getResponseCode() == 1) {
                    parameters.put("Purchased", "Cancelled");
                } else {
                    parameters.put("Purchased", "Error");
                    parameters.put("error", billingResult.getDebugMessage());
                }
            }
        }
    }
}
