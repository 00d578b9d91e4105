/*
 * Shows a Google Map of radar points around the device's position, with a speed read-out, and
 * drives the background radar detection service. onCreate sends the user to a setup screen unless
 * both the license and first-download flags are stored; otherwise it requests location permissions
 * and runs runStartupChecks, which builds the views, connects billing and may show an interstitial
 * ad. onResume starts GPS listening and registers three broadcast receivers, and onPause undoes
 * both. Each location fix moves a rotating arrow marker and the camera. Radar markers are loaded
 * by loadRadarsInView, which queries the database on a background task and then applies marker
 * changes on the main thread through the shared markersByPosition index.
 */
package com.fentelin;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.fentelin.preferences.PreferencesActivity;
import com.fentelin.view.CustomAdsView;

import app.radars.VoiceDownloadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.billing.BillingHelper;
import app.geo.CoordinateFormatter;
import app.geo.GeoUtils;
import app.radar.model.Radar2;
import app.radar.ActivityHelper;
import app.radar.BaseActivity;
import app.radar.CameraMoveListener;
import app.radar.MapHeightListener;
import app.radar.MapInitCallback;
import app.radar.RadarDatabase;
import app.radar.RadarMarkerClickListener;
import app.radar.SettingsClickListener;

public class RadarMapActivity extends BaseActivity implements View.OnClickListener, LocationHelper.LocationCallback,
		LocationHelper.GpsStatusCallback, OnMapReadyCallback {
	
	public static final int NO_FLAGS = 0;
	
	/**
	 * Registered in onResume and unregistered in onPause. The filter matches the system
	 * connectivity-change broadcast.
	 */
	public final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	public final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	public final ServiceNotificationReceiver serviceReceiver = new ServiceNotificationReceiver();
	/**
	 * The same action string is checked again inside ServiceNotificationReceiver. The intent's
	 * boolean "status" extra tells whether the service has started or stopped.
	 */
	public final IntentFilter serviceFilter = new IntentFilter("com.fentelin.action.SERVICE_NOTIFICATION");
	
	/**
	 * Registered through LocalBroadcastManager rather than the context, so it only receives
	 * broadcasts sent inside this app's process.
	 */
	public final RadarsDownloadedReceiver radarsReceiver = new RadarsDownloadedReceiver();
	public final IntentFilter radarsFilter = new IntentFilter("intent.action.ACTION_RADARS_DOWNLOADED");
	
	/**
	 * Null until onMapReady and set back to null in onDestroy. Every method that uses the map
	 * copies this field to a local and returns when it is null, so late callbacks and posted tasks
	 * do nothing.
	 */
	public GoogleMap googleMap;
	public MapFragment mapFragment;
	
	public TextView speedText;
	public TextView speedUnitsText;
	public TextView gpsStatusText;
	
	public MenuItem detectionMenuItem;
	public MenuItem gpsMenuItem;
	public Snackbar snackbar;
	
	public Dialog dialog;
	public VoiceDownloadTask voiceDownloadTask;
	public LinearLayout gpsSnackLayout;
	
	public FrameLayout adViewContainer;
	
	public BillingClient billingClient;
	
	/**
	 * Group-pin icons keyed by radar count. They are created on demand inside the loader task of
	 * loadRadarsInView, so each distinct count is drawn only once.
	 */
	public final SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();
	/**
	 * Index from marker position to map marker. It is read on the loader's worker thread and
	 * written on the main thread. Because it is a synchronized map, iterating over its views needs
	 * an explicit lock on the map, as done in loadRadarsInView.
	 */
	public final Map<LatLng, Marker> markersByPosition = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Rounded zoom and camera centre at the last radar reload. updateCamera compares the current
	 * camera against these values to decide whether to query again.
	 */
	public int lastZoomRounded;
	public LatLng lastCameraCenter;
	
	/**
	 * Multiplies the lookahead distance in onLocationChanged. While it is 0, that distance is 0.
	 */
	public int distanceScale;
	/**
	 * Latitude and longitude difference from the reported location to the camera target. It is
	 * recomputed on each fix that has both speed and bearing, and reused unchanged on fixes that
	 * lack them.
	 */
	public LatLng cameraOffset = new LatLng(0.0, 0.0);
	
	/**
	 * The navigation arrow. When this is null, updateLocationMarker creates a new marker, which is
	 * needed after map.clear() has removed the old one.
	 */
	public Marker locationMarker;
	
	public BitmapDescriptor fixedRadarIcon;
	public BitmapDescriptor fixedRadarDisabledIcon;
	public BitmapDescriptor mobileRadarIcon;
	public BitmapDescriptor mobileRadarDisabledIcon;
	public BitmapDescriptor trafficLightIcon;
	public BitmapDescriptor trafficLightDisabledIcon;
	public BitmapDescriptor trafficLightPhotoIcon;
	public BitmapDescriptor trafficLightPhotoDisabledIcon;
	public BitmapDescriptor sectionIcon;
	public BitmapDescriptor sectionDisabledIcon;
	public BitmapDescriptor policeControlIcon;
	public BitmapDescriptor policeControlDisabledIcon;
	public BitmapDescriptor dangerousPointIcon;
	public BitmapDescriptor dangerousPointDisabledIcon;
	public BitmapDescriptor unknownRadarIcon;
	public BitmapDescriptor unknownRadarDisabledIcon;
	public BitmapDescriptor navigationArrowIcon;
	
	public BitmapDescriptor liveTrafficIcon;
	public BitmapDescriptor liveMobileIcon;
	public BitmapDescriptor livePoliceControlIcon;
	public BitmapDescriptor liveHelicopterIcon;
	public BitmapDescriptor liveAccidentIcon;
	
	/**
	 * Both are created in onMapReady and used only to draw the numbered group pins in
	 * loadRadarsInView.
	 */
	public Bitmap groupPinBitmap;
	public Paint countPaint;
	
	public ImageButton reportButton;
	/**
	 * Updated on every touch. onLocationChanged stops moving the camera until the latest fix is
	 * more than 4 seconds newer than this value.
	 */
	public long lastTouchTime;
	
	/**
	 * Set once startDetectionAndGps has started detection. Together with resumed, it decides
	 * whether the location listeners are added.
	 */
	public boolean detectionRequested = false;
	/**
	 * True between onResume and onPause.
	 */
	public boolean resumed = false;
	/**
	 * Cleared when the user opens preferences, so the next startDetectionAndGps skips starting the
	 * service; that method then sets it back to true.
	 */
	public boolean autoStartService = true;
	/**
	 * startDetectionAndGps acts only when this is 2 and then sets it to 1. onPause removes the
	 * location listeners only when it is 1.
	 */
	public int gpsState = 0;
	/**
	 * True between onServiceConnected and an unbind, a disconnect or a "stopped" status broadcast.
	 * It controls the report button and whether the service's user radars are added to the map.
	 */
	public boolean serviceBound;
	/**
	 * Set when the Settings menu item opens preferences. onResume then forces a full radar reload,
	 * and onGpsStatusChanged skips auto-starting the service while it is set.
	 */
	public boolean returningFromSettings = false;
	
	public Radar2 selectedRadar;
	
	public RadarDetectionService detectionService;
	/**
	 * Shared by every bindService and unbindService call in this class. Both callbacks refresh the
	 * report button because its visibility depends on serviceBound.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// Relies on the service returning a RadarDetectionService.ServiceBinder from its
			// onBind method.
			detectionService = ((RadarDetectionService.ServiceBinder) binder).getService(); 
			serviceBound = true;
			updateReportButton(PreferenceManager.getDefaultSharedPreferences(RadarMapActivity.this));
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// loadRadarsInView reads detectionService only while serviceBound is true, so clearing
			// the flag is enough to stop using the service.
			serviceBound = false;
			updateReportButton(PreferenceManager.getDefaultSharedPreferences(RadarMapActivity.this));
		}

	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs on every launch while the stored "versionCheck" value is below 10, including when
		// it is missing (default 0). If the first-download flag is set, the database is emptied
		// and that flag is removed; otherwise a set license flag is removed. Either way, the check
		// that follows then sends the user back through a setup screen.
		if(preferences.getInt("versionCheck", 0)<10){
			try {
				getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch(PackageManager.NameNotFoundException nex){
				if(nex.getMessage()!=null){
					nex.getMessage();
				}
			}
		
			// commit writes synchronously, and the in-memory values change with it, so the flag
			// reads further down see the removals.
			SharedPreferences.Editor editor = preferences.edit();
			
			if(preferences.getBoolean("firstRadarsDownloadActivity", false) == true ){
				// radars were downloaded but the flag is still set: start over with an empty database
				RadarDatabase database = new RadarDatabase(this);
	        	database.clearAll();
				database.release();
				HashMap<String, String> params = new HashMap<String, String>();	        
				params.put("deviceName", android.os.Build.MODEL);
				params.put("sdkVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
				editor.remove("firstRadarsDownloadActivity").commit();
			}
			else{
				if(preferences.getBoolean("license", false) == true ){
					HashMap<String, String> params = new HashMap<String, String>();	        
					params.put("deviceName", android.os.Build.MODEL);
					params.put("sdkVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
					editor.remove("license").commit();
				}
			}
		}
	
		// Either flag missing sends the user to setup. A missing license opens WelcomeActivity
		// first; with the license present but no first download, FirstRadarsDownloadActivity opens
		// instead.
		if(preferences.getBoolean("license", false) == false || preferences.getBoolean("firstRadarsDownloadActivity", false) == false  ){
			Intent setupIntent;
			if(preferences.getBoolean("license", false) == false){
				setupIntent = new Intent(this, WelcomeActivity.class);
			}
			else{
				setupIntent = new Intent(this, FirstRadarsDownloadActivity.class);
			}
			
            // NEW_TASK allows the start outside the normal task stack, and SINGLE_TOP reuses the
            // target activity if it is already on top.
            setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(setupIntent);
            // Because finish() is called inside onCreate, Android goes straight to onDestroy and
            // skips onStart, onResume and onPause. No content view is set on this path.
            finish();
		}
		else{
			// On API 23 and later, missing either location permission requests both under code
			// 12112. runStartupChecks is not called here; onRequestPermissionsResult calls it once
			// fine location is granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                
                List<String> permissions = new ArrayList<>();
                
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                
                if(permissions.size() > 0){
                	String[] permArray = new String[permissions.size()];
                	permissions.toArray(permArray);
                	requestPermissions(permArray, 12112);	                
                }
			}
			else if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
				// needed to draw alerts over other apps
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								   Uri.parse("package:" + getPackageName()));
				startActivity(intent);
				runStartupChecks();
			}
			else{
				runStartupChecks();
			}
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();   
		
		// The ads view exists only after setupViews has set the layout, so it is looked up again
		// here. The holder returned for its context and listener is destroyed, and any exception
		// is ignored.
		final CustomAdsView adView = ((CustomAdsView)findViewById(R.id.ads));
		if (adView != null) {
			try {
				AdManager.getHolder(adView.context, adView.adListener).destroy();
				adView.adView = null;
			} catch (Exception ex) {}
		}
		
		// Disconnects billing and drops the reference.
		BillingHelper.disconnect(billingClient);
        billingClient = null;
		
		// Any pending voice download is cancelled and forgotten.
		if (voiceDownloadTask != null) {
			voiceDownloadTask.cancel(false);
			voiceDownloadTask = null;
		}
		
		// The field is cleared before the listeners are detached. Tasks already posted then find
		// googleMap null and return, and the map no longer holds listeners that point at this
		// activity.
		final GoogleMap map = googleMap;
		if (map != null) {
			googleMap = null;
			map.setOnMarkerClickListener(null);
			map.setOnCameraMoveListener(null);
		}
	}
	
	/**
	 * Called once, from runStartupChecks. It inflates the layout, applies the orientation layout
	 * and the digital font, and asks for the map asynchronously so onMapReady runs later. It also
	 * starts a voice download when no voice language is stored and no download is marked in
	 * progress.
	 */
	public final void setupViews(SharedPreferences preferences) {
		
		// Keeps the screen on for as long as this window is visible.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				
		setContentView(R.layout.radar_map);
		
		// Must follow setContentView, because adjustTopLayout looks up views from the layout and
		// returns early when they are missing.
		adjustTopLayout();
				
		final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alarm_clock.ttf");
		
		speedText = (TextView) findViewById(R.id.textSpeed);
		speedText.setText("0");
		speedUnitsText = (TextView) findViewById(R.id.textSpeedUnits);
		speedUnitsText.setText(ActivityHelper.getSpeedUnits());
		speedText.setTypeface(typeface);
		speedUnitsText.setTypeface(typeface);
		
		gpsStatusText = (TextView) findViewById(R.id.textGpsStatus);
		gpsSnackLayout = (LinearLayout) findViewById(R.id.snackGps);
		
		// The menu may not exist yet; updateServiceMenuIcon ignores a null menu item.
		updateServiceMenuIcon(RadarDetectionService.isRunning);
		updateReportButton(preferences);
		
		adViewContainer = (FrameLayout) findViewById(R.id.adViewContainer);
		
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		
		if(preferences.getString("installedVoicesLanguageIso", null) == null && preferences.getBoolean("downloadingVoices", false) == false){
			voiceDownloadTask = new VoiceDownloadTask(this, null);
			
			final Locale locale = Locale.getDefault();
			// Builds a lower-case language_country code. For example, language "en" and country
			// "US" give "en_us"; with an empty country the result is "en_".
			final String localeIso = String.format("%s_%s", locale.getLanguage(), locale.getCountry()).toLowerCase(locale);
			voiceDownloadTask.execute(localeIso);
			
		}
	}
	
	@Override
	public void onStart() {
		if(RadarDetectionService.isRunning)
		{
			// Flags 0 means no BIND_AUTO_CREATE, so this binding never creates the service; it
			// connects only to an instance that is already running.
			bindService(new Intent(this, RadarDetectionService.class), serviceConnection, 0);
		}
		super.onStart();		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// unbindService throws if this connection is not registered, so the flag is checked first
		// and any remaining exception is ignored.
		try {    
			if(serviceBound == true){
				unbindService(serviceConnection);
				serviceBound = false;
			}
    	} 
		catch(Exception ex) {}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		adjustTopLayout();
	}
	
	public final void adjustTopLayout()
	{
		// Lays out the preferences and service buttons side by side in landscape, stacked in portrait
		Configuration configuration = getResources().getConfiguration();
		// Converts dp values to pixels. For example, at density 2.0 the 15 dp landscape margin
		// becomes 30 px and the 75 dp bar becomes 150 px.
		float density = getResources().getDisplayMetrics().density;
		
		RelativeLayout layoutTop = (RelativeLayout)findViewById(R.id.layoutTop);
		Button buttonPreferences = (Button)findViewById(R.id.buttonPreferences);
		Button buttonService = (Button)findViewById(R.id.buttonService);
		// Makes the method a no-op until setContentView has run.
		if (buttonPreferences == null || buttonService == null) return;
			
		RelativeLayout.LayoutParams layoutParamsPreferences = (RelativeLayout.LayoutParams)buttonPreferences.getLayoutParams();
		RelativeLayout.LayoutParams layoutParamsService = (RelativeLayout.LayoutParams)buttonService.getLayoutParams();
		
		TextView textSpeed = (TextView)findViewById(R.id.textSpeed);
		
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			int sizeDepPixels = (int) (15 * density);
			
			layoutTop.getLayoutParams().height = (int)(75 * density);
			
			layoutParamsPreferences.topMargin = sizeDepPixels;
					
			layoutParamsService.topMargin = sizeDepPixels;
			// Passing 0 as the anchor clears a rule. Here the portrait rules BELOW and
			// ALIGN_PARENT_LEFT are dropped before the side-by-side rules are added; without this
			// both sets would apply together.
			layoutParamsService.addRule(RelativeLayout.BELOW, 0);
			layoutParamsService.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			layoutParamsService.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParamsService.addRule(RelativeLayout.RIGHT_OF, R.id.buttonPreferences);
						
			// setTextSize(float) uses sp units, so the speed digits are 60 sp in landscape and 100
			// sp in portrait.
			textSpeed.setTextSize(60);
			
		}
		else {
			
			int sizeDepPixels = (int) (20 * density);
			
			layoutTop.getLayoutParams().height = (int)(150 * density);
			
			layoutParamsPreferences.topMargin = sizeDepPixels;
			
			layoutParamsService.topMargin = sizeDepPixels;			
			// Mirror of the landscape case: the side-by-side rules are cleared before the service
			// button is stacked below the preferences button.
			layoutParamsService.addRule(RelativeLayout.RIGHT_OF, 0);
			layoutParamsService.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			layoutParamsService.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParamsService.addRule(RelativeLayout.BELOW, R.id.buttonPreferences);
					
			textSpeed.setTextSize(100);
					
		}
	}
	
	/**
	 * Called from onResume after resumed has been set. When gpsState is 2, it starts and binds the
	 * service (unless it is already running or auto-start was suppressed) and marks detection as
	 * requested. While resumed with detection requested, it then adds the GPS status and location
	 * listeners and replays the current GPS status, so the UI matches without waiting for a
	 * change.
	 */
	public final void startDetectionAndGps()
	{		
		 if(gpsState == 2)
		 {
			 if(!RadarDetectionService.isRunning && autoStartService == true)
			 {
				 // From API 26, starting the service from here uses startForegroundService, and
				 // the service must then call startForeground within a few seconds.
				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					 Intent intent = new Intent(this, RadarDetectionService.class);
					 startForegroundService(intent);
				 }
				 else{
					 startService(new Intent(this, RadarDetectionService.class));
				 }
				 bindService(new Intent(this, RadarDetectionService.class), serviceConnection, 0);
			 }
			 
			 // Restored after each attempt, so a visit to preferences suppresses only one
			 // auto-start.
			 autoStartService = true;

			 gpsState = 1;		 
			 detectionRequested = true;
		 } else if(gpsState == 2) {
			 detectionRequested = false;
			 gpsState = 3;
		 }
		 
		 updateServiceMenuIcon(RadarDetectionService.isRunning);	
		 
		 if (resumed && detectionRequested) {
             LocationHelper.addGpsListener(this);
             // Asks for updates at most every 1000 ms, with no minimum distance between fixes.
             LocationHelper.requestLocation(1000L, 0.0F, this);
             
             // Makes the GPS views match the current status right away, instead of waiting for the
             // next status change.
             onGpsStatusChanged(LocationHelper.gpsStatus);
         }		
	}
	
	/**
	 * detectionMenuItem stays null until onCreateOptionsMenu runs, and then nothing is updated.
	 */
	public final void updateServiceMenuIcon(boolean detectionRunning) {
		if (detectionMenuItem != null) detectionMenuItem.setIcon(detectionRunning 
				? R.drawable.ic_button_service_on : R.drawable.ic_button_service_off);
	}
	
	/**
	 * Runs once the location permission is granted. It calls setupViews, connects billing, then
	 * decides whether to show an interstitial ad. A launch with the "init_from_bluetooth" extra
	 * always shows one. Otherwise an ad is shown when more than 24 hours have passed since the
	 * last run, and also when the stored count is 0 or more; a negative count is incremented
	 * instead. Finally the current time is stored as the last run.
	 */
	public final void runStartupChecks(){
    	try {
                	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    
                   setupViews(preferences);

                   billingClient = BillingHelper.connect(this, new MapInitCallback(this));
                                  
                   Calendar now = Calendar.getInstance();
                   Calendar lastExecutionDate = Calendar.getInstance();
                   if(this.getIntent().getBooleanExtra("init_from_bluetooth", false) == false){
                		   // A missing timestamp defaults to now, so now + 24 h is not before now
                		   // and the count branch decides. For example, a last run at 08:00
                		   // yesterday and a current time of 09:00 gives 08:00 today, which is
                		   // before now, so an ad is shown.
                		   lastExecutionDate.setTimeInMillis(preferences.getLong("lastExecutionTime", lastExecutionDate.getTimeInMillis()));
                           lastExecutionDate.add(Calendar.HOUR, 24);
                       	
                           if(lastExecutionDate.before(now))
                           {       
                                   showInterstitialAd();
                           }
                           else
                           {
                                   int execTimes = preferences.getInt("timesExecuted", 0);
                                   if(execTimes >= 0)
                                   {                                       
                                           showInterstitialAd();
                                   }
                                   else {                                          
                                           preferences.edit().putInt("timesExecuted", ++execTimes).commit();
                                   }
                           	}
                   		}
                   else{
                	   showInterstitialAd();
                   }
                   preferences.edit().putLong("lastExecutionTime", now.getTimeInMillis()).commit();
           }
            catch(Exception e){
            	
            	if(e.getMessage()!=null){
            		e.getMessage();
            	}
            }
    }
	
	/**
	 * Does nothing once "ads_purchased" is stored. The request carries the last known location
	 * when there is one. The ad is shown as soon as it loads, and a load failure is ignored. The
	 * execution count is reset to 0 when the request is made, whatever its outcome.
	 */
	public final void showInterstitialAd(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(preferences.getBoolean("ads_purchased", false)==true){
			return;
		}
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		final Location location = LocationHelper.lastLocation;
		if (location != null) {
			adRequestBuilder.setLocation(location);
		}

		final AdRequest adRequest = adRequestBuilder.build();
        InterstitialAdLoadCallback adCallback = new InterstitialAdLoadCallback(){

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {			
				interstitialAd.show(RadarMapActivity.this);
	            Log.i("Ads", "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
			}
        		
        };
        InterstitialAd.load(this, getString(R.string.admob_interstitial_id), adRequest, adCallback);
        preferences.edit().putInt("timesExecuted", 0).commit();	
	}
	
	/**
	 * Stops the service immediately, then starts it again 250 ms later and rebinds. The restart
	 * runs on AsyncExecutor.mainHandler, which onGpsStatusChanged uses to switch the service to
	 * another location provider.
	 */
	public final void restartDetectionService(){
		
		stopService(new Intent(this, RadarDetectionService.class));
		
		final WeakReference<Context> activityRef = new WeakReference<>(this);
		AsyncExecutor.PrioritizedTask task = new AsyncExecutor.PrioritizedTask() {
			@Override
			public void run() {
				Context context = activityRef.get();
				// The restart is skipped once the activity behind the weak reference has been
				// collected.
				if (context == null) return;
				
				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					 Intent intent = new Intent(context, RadarDetectionService.class);
					 startForegroundService(intent);
				 }
				 else{
					 startService(new Intent(context, RadarDetectionService.class));
				 }
				bindService(new Intent(RadarMapActivity.this, RadarDetectionService.class), serviceConnection, 0);
			}
		};
		AsyncExecutor.mainHandler.postDelayed(task, 250L);
	}
	
	/**
	 * The view is looked up again on each call because the service callbacks can arrive before the
	 * layout exists; until then the method returns. The button shows only while "enableLiveKey"
	 * (default true) is set and the service is bound. A click opens LiveReportActivity with a
	 * slide-up animation.
	 */
	public final void updateReportButton(SharedPreferences preferences) {
		reportButton = (ImageButton) findViewById(R.id.buttonReport);
		if (reportButton == null) return;
        if((preferences.getBoolean("enableLiveKey", true) && serviceBound == true)) {
	        reportButton.setVisibility(View.VISIBLE);
	        reportButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RadarMapActivity.this, LiveReportActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				}

			});
        } else {
        	reportButton.setVisibility(View.GONE);
        }
	}
	
	@Override
	public final boolean dispatchTouchEvent (MotionEvent event) {
		lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		resumed = true;
		// resumed must be true before this call, because startDetectionAndGps adds the location
		// listeners only while resumed.
		startDetectionAndGps();
		
		if (findViewById(R.id.ads)!=null)
		{			
			final CustomAdsView adView = (CustomAdsView)findViewById(R.id.ads);
			try {
				adView.adManager = AdManager.getHolder(adView.context, adView.adListener);
				adView.adManager.resume();
			} catch (Exception ex) {}
		}
		
		// Paired with the three unregister calls in onPause; every resume registers the receivers
		// again.
		registerReceiver(serviceReceiver, serviceFilter);
		registerReceiver(connectivityReceiver, connectivityFilter);		
		LocalBroadcastManager.getInstance(this).registerReceiver(radarsReceiver, radarsFilter);
		
		// Returning from preferences forces a full radar reload, hides the ad container once ads
		// have been purchased, and refreshes the report button, since the settings may have
		// changed any of these.
		if (returningFromSettings) {
			returningFromSettings = false;
			updateCamera(true);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if(preferences.getBoolean("ads_purchased", false)==true){
				adViewContainer.setVisibility(View.GONE);
			}
			updateReportButton(PreferenceManager.getDefaultSharedPreferences(this));
		}
	}
	
	/**
	 * Reloads radars when forced, on the first call, when the rounded zoom changes, or when the
	 * camera centre has moved more than one visible span. For example, with a visible height of
	 * 0.02° a move of 0.03° north reloads. A forced reload or a zoom change also clears every
	 * existing marker.
	 */
	public final void updateCamera(boolean forceLoadRadars) {
		final GoogleMap map = googleMap;
		if (map == null) return;
		
		final CameraPosition cameraPosition = map.getCameraPosition();
		
		final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		final double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
		final int zoomRounded = Math.round(cameraPosition.zoom);
		
		// Handles a view that crosses the antimeridian. For example, a southwest edge at 170 and a
		// northeast edge at -170 give -340, which becomes 20.
		if (lngSpan < 0) lngSpan += 360;
		
		if (forceLoadRadars || lastCameraCenter == null || lastZoomRounded != zoomRounded
				|| Math.abs(cameraPosition.target.latitude - lastCameraCenter.latitude) > latSpan
				|| Math.abs(cameraPosition.target.longitude - lastCameraCenter.longitude) > lngSpan) {
			loadRadarsInView(latSpan, lngSpan, forceLoadRadars || lastZoomRounded != zoomRounded);
			lastCameraCenter = cameraPosition.target;
			lastZoomRounded = zoomRounded;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (findViewById(R.id.ads)!=null)
		{
			final CustomAdsView adView = (CustomAdsView)findViewById(R.id.ads);
			try {
				AdManager.getHolder(adView.context, adView.adListener).pause();
			} catch (Exception ex) {}
		}
		// The dialog and listeners are removed only when gpsState is 1, the value
		// startDetectionAndGps sets after starting.
		if (gpsState == 1) {
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			LocationHelper.removeGpsListener(this);
			LocationHelper.removeLocationListener(this);
		}
		
		resumed = false;
		
		// unregisterReceiver throws for a receiver that is not registered; onPause only follows an
		// onResume that registered all three.
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(serviceReceiver);	
		LocalBroadcastManager.getInstance(this).unregisterReceiver(radarsReceiver);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 12112) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					runStartupChecks();
				}
			}
		}
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		}
	}
	
	@Override
	public final void onBackPressed() {
		if(RadarDetectionService.isRunning == false){
			AsyncExecutor.scheduler.removeCallbacksAndMessages(null);
			AsyncExecutor.taskQueue.clear();
			stopService(new Intent(this, RadarDetectionService.class));
		}
		
		AppShutdown.onExit();
		
		if (!isFinishing()) finish();
	}	
	
	/**
	 * A "status" of true binds to the service, which is now running. A "status" of false marks it
	 * unbound and hides the report button. In both cases the menu icon is refreshed.
	 */
	public class ServiceNotificationReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.fentelin.action.SERVICE_NOTIFICATION".compareTo(intent.getAction())==0 && intent.getBooleanExtra("status",false) == true){
			    bindService(new Intent(RadarMapActivity.this, RadarDetectionService.class), serviceConnection, 0);
		    } else	if("com.fentelin.action.SERVICE_NOTIFICATION".compareTo(intent.getAction())==0 && intent.getBooleanExtra("status",false) == false){
		    	serviceBound = false;
		    	updateReportButton(PreferenceManager.getDefaultSharedPreferences(RadarMapActivity.this));
	    	}
		    updateServiceMenuIcon(RadarDetectionService.isRunning);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 12312 closes this activity; all other results are ignored.
		if(requestCode == 12312){
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radar_map, menu);
		detectionMenuItem = menu.findItem(R.id.action_enable_detection);
		gpsMenuItem = menu.findItem(R.id.action_enable_gps);
		// The enable-GPS item starts hidden unless LocationHelper.gpsStatus is 0;
		// onGpsStatusChanged shows or hides it later.
		if (LocationHelper.gpsStatus != 0) gpsMenuItem.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Opens preferences and suppresses the next auto-start. Unlike the Settings menu item, it
		// does not set returningFromSettings, so there is no forced reload on return.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			autoStartService = false;
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId()==R.id.action_settings)
		{
			autoStartService = false;
			startActivity(new Intent(this, PreferencesActivity.class));
			returningFromSettings = true;
		}		
		// Toggles detection. When the service is stopped, it checks the location permissions
		// (requesting them if needed) and then starts the service. When the service is running, it
		// unbinds if bound and stops it, ignoring any exception.
		if(item.getItemId()==R.id.action_enable_detection){
			if(!RadarDetectionService.isRunning)
			{
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            			&& (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            			|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    
                    List<String> permissionList = new ArrayList<>(); 
                	permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                	permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

                	if(permissionList.size() > 0){
                    	String[] permissions = new String[permissionList.size()];
                    	permissionList.toArray(permissions);
                    	requestPermissions(permissions, 12112);	                
                    }
    			}
    			else{                  			
        			startService(new Intent(this, RadarDetectionService.class));
    			}
			}
			else
			{
				try{
					if(serviceBound == true){
		 				unbindService(serviceConnection);
		 			}		 			
	 				stopService(new Intent(this, RadarDetectionService.class));
				 }
	 		 	 catch(Exception e){
	 		 	 }
			}
		}
		
		if(item.getItemId()==R.id.action_enable_gps){
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		
		// Every handled item still falls through to the default handling.
		return super.onOptionsItemSelected(item);		
	}
	
	/**
	 * A null location is ignored. The first call creates a flat marker, so the arrow lies on the
	 * map surface and turns with the map; it uses the bearing, or 0 without one. Later calls move
	 * the marker, and rotate it only when the fix has a bearing.
	 */
	public final void updateLocationMarker(Location newLocation) {
		final GoogleMap map = googleMap;
		if (map == null) return;
		
		if (newLocation != null) {
			final LatLng newPosition = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
			
			Marker marker = locationMarker;
			if (marker == null) {
				marker = map.addMarker(new MarkerOptions().icon(navigationArrowIcon).position(newPosition)
						.flat(true).rotation(newLocation.hasBearing() ? newLocation.getBearing() : 0));
				locationMarker = marker;
			} else {
				marker.setPosition(newPosition);
				if (newLocation.hasBearing()) locationMarker.setRotation(newLocation.getBearing());
			}
		}
	}
	
	/**
	 * When the fix has both speed and bearing, speed in m/s sets the tilt, zoom and lookahead. For
	 * example, at 20 m/s: lookahead = 60 (the cap of 67.5 is reached at 22.5 m/s), zoom = max(16,
	 * 18.25 − 2) = 16.25, and the distance factor is 60·0.003666666 + 216000·2.22222e-6 +
	 * 12960000·1.666666e-8 ≈ 0.22 + 0.48 + 0.216 = 0.916, times distanceScale and cos(latitude).
	 */
	@Override
	public void onLocationChanged(Location location) {
		final GoogleMap map = googleMap;
		if (map == null) return;
		
		final CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
		
		updateLocationMarker(location);
		
		if (location.hasSpeed() && location.hasBearing()) {
			// faster driving: more tilt, lower zoom and a camera centre further ahead
			final float lookahead = Math.max(0, Math.min(location.getSpeed() * 3, 67.5f));
			final float zoom = Math.max(16, 18.25f - location.getSpeed() * 0.1f);
			final float lookaheadCubed = lookahead * lookahead * lookahead;
			double distance = (lookahead * 0.003666666
					+ (lookaheadCubed * 2.22222e-06 + lookaheadCubed * lookahead * 1.666666e-08f)) * distanceScale;
			
			distance = Math.cos(Math.toRadians(location.getLatitude())) * distance;
			
			final LatLng cameraCenterPoint = GeoUtils.computeOffset(new LatLng(location.getLatitude(),
					location.getLongitude()), distance, location.getBearing());
			cameraOffset = new LatLng(cameraCenterPoint.latitude - location.getLatitude(), cameraCenterPoint.longitude - location.getLongitude());
			
			speedUnitsText.setText(ActivityHelper.getSpeedUnits());
			// The displayed speed is 0 at or below 2 m/s, and otherwise the speed converted to the
			// current units and rounded.
			this.speedText.setText(String.valueOf(location.getSpeed() > 2 ? Math.round(ActivityHelper.convertSpeed(location.getSpeed())) : 0L));

			// The clamped lookahead also serves as the tilt in degrees, so the camera leans
			// further forward as speed rises.
			cameraBuilder.tilt(lookahead);
			cameraBuilder.zoom(zoom);
			cameraBuilder.bearing(location.getBearing());
		}
		
		// follow the location only when the user has not touched the map for 4 seconds
		if (LocationHelper.lastLocationTime - lastTouchTime > 4000L && location.getSpeed() > 2) {
			final LatLng cameraTarget = new LatLng(location.getLatitude() + cameraOffset.latitude,
					location.getLongitude() + cameraOffset.longitude);
			cameraBuilder.target(cameraTarget);
			final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraBuilder.build());
			map.animateCamera(update);
		} else if (LocationHelper.lastLocationTime - lastTouchTime > 4000L) {					
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
		}
	}
	
	/**
	 * Called with LocationHelper's status. Status 0 shows the connect-GPS bar and hides the speed.
	 * Status 1 shows the orange "searching" text and centres on the last location. Status 2 shows
	 * the speed. For statuses 1 and 2, a running service whose provider is not "gps" is restarted,
	 * and a stopped one is started and bound unless the user is returning from settings.
	 */
	@Override
	public void onGpsStatusChanged(int status) {
                switch(status) {
                case 0:                		
                	gpsSnackLayout.setVisibility(View.VISIBLE);

					// Rebinds the click listener each time status 0 arrives; the bar's button
					// opens the system location settings.
					findViewById(R.id.bConnectGps).setOnClickListener(new View.OnClickListener() {
						
                        @Override
                        public void onClick(View v) {
                        	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                       
                    });
                    gpsStatusText.setVisibility(View.GONE);
                    speedText.setVisibility(View.GONE);
                    speedUnitsText.setVisibility(View.GONE);
                    if (gpsMenuItem != null) gpsMenuItem.setVisible(true);
                    break;
                case 1:
                	gpsStatusText.setText(getString(R.string.searchingGps));
                	gpsStatusText.setTextColor(getResources().getColor(R.color.orange));
                	gpsSnackLayout.setVisibility(View.GONE);
                	speedText.setVisibility(View.GONE);
                	speedUnitsText.setVisibility(View.GONE);
                	if (gpsMenuItem != null) gpsMenuItem.setVisible(false);
                	gpsStatusText.setVisibility(View.VISIBLE);
                	
                	if(RadarDetectionService.isRunning && RadarDetectionService.providerName.compareTo("gps")!=0){
                		restartDetectionService();
                	}
        			else if(RadarDetectionService.isRunning==false && returningFromSettings == false){
        				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        					 Intent intent = new Intent(this, RadarDetectionService.class);
        					 startForegroundService(intent);
        				 }
        				 else{
        					 startService(new Intent(this, RadarDetectionService.class));
        				 }
        				bindService(new Intent(this, RadarDetectionService.class), serviceConnection,0);
        			}
                	
                	final Location location = LocationHelper.lastLocation;
                	if (location != null) {
                		// googleMap is null until onMapReady, and the resulting exception is
                		// caught and ignored here.
                		try {
                			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                			    new LatLng(location.getLatitude(), location.getLongitude()), 15));
                			updateLocationMarker(location);
                		} catch (Exception ex) {
                			if(ex.getMessage()!=null){
        	        			ex.getMessage();        		
        	        		}
                		}
                	}
                    break;
                case 2:
                	speedText.setVisibility(View.VISIBLE);
                	speedUnitsText.setVisibility(View.VISIBLE);
                	if (gpsMenuItem != null) gpsMenuItem.setVisible(false);
                	gpsStatusText.setVisibility(View.GONE);
                	gpsSnackLayout.setVisibility(View.GONE);
                	
                	if(RadarDetectionService.isRunning && "gps".compareTo(RadarDetectionService.providerName)!=0){
                		restartDetectionService();
                	}
        			else if(RadarDetectionService.isRunning==false && returningFromSettings == false){
        				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        					 Intent intent = new Intent(this, RadarDetectionService.class);
        					 startForegroundService(intent);
        				 }
        				 else{
        					 startService(new Intent(this, RadarDetectionService.class));
        				 }
        				bindService(new Intent(this, RadarDetectionService.class), serviceConnection, 0);
        			}
                break;
                
                default:
			}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		
		groupPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_radar_group);
		countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Opaque light grey, bold, 20 px text squeezed to 80% width and centred on the x
		// coordinate passed to drawText.
		countPaint.setColor(0xFFEEEEEE);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		countPaint.setStrokeWidth(5.0F);
		countPaint.setTextSize(20.0F);
		countPaint.setTextScaleX(0.8F);
		countPaint.setTextAlign(Paint.Align.CENTER);
		
		navigationArrowIcon = BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow);
		fixedRadarIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_fixed);
		fixedRadarDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_fixed_dis);
		mobileRadarIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_mobile);
		mobileRadarDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_mobile_dis);
		sectionIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_section);
		sectionDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_section_dis);
		trafficLightIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light);
		trafficLightDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_dis);
		trafficLightPhotoIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_photo);
		trafficLightPhotoDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_traffic_light_photo_dis);
		policeControlIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_police_control);
		policeControlDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_police_control_dis);
		dangerousPointIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_dangerous_point);
		dangerousPointDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_dangerous_point_dis);
		unknownRadarIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_unknown);
		unknownRadarDisabledIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_unknown_dis);
		liveTrafficIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_live_traffic);
		liveMobileIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_live_mobile);
		livePoliceControlIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_live_police_control);
		liveHelicopterIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_live_helicopter);
		liveAccidentIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_radar_live_accident);
		
		googleMap.setMyLocationEnabled(false);
		googleMap.setTrafficEnabled(false);
		
		final UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setMapToolbarEnabled(false);
		
		googleMap.setOnMarkerClickListener(new RadarMarkerClickListener(this));
		
		try {
			MapsInitializer.initialize(this);
		} catch (Exception ex) {
			if(ex.getMessage()!=null){
				ex.getMessage();
			}
		}
		
		googleMap.setOnCameraMoveListener(new CameraMoveListener(this));
		
		final View mapView = mapFragment.getView();
		if (mapView != null) {
			final ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
			if (viewTreeObserver != null) {
				viewTreeObserver.addOnGlobalLayoutListener(new MapHeightListener(this));
			}
		}
		
		final Location location = LocationHelper.lastLocation;
		if (location != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0F));
			updateLocationMarker(location);
		} else {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The default position is stored as integer micro-degrees, so the defaults 29000000
			// and 10000000 become 29.0 and 10.0 degrees.
			final double latitude = preferences.getInt("DefaultMapLatitude", 29000000) * 1e-06F;
			final double longitude = preferences.getInt("DefaultMapLongitude", 10000000) * 1e-06F;
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 5.0F));
		}
	}
	
	/**
	 * The bounds and zoom are read here on the main thread, where the map must be used. Pending
	 * tasks tagged "RadarMapActivity" are cancelled, and a priority-1 task is queued. That task
	 * queries the database, compares the results with the current markers, builds the marker
	 * options off the main thread, and posts the map changes back with the same tag.
	 */
	public void loadRadarsInView(final double latSpanQuery, final double longSpanQuery, final boolean clearMap) {
		final GoogleMap map = googleMap;
		if (map == null) return;
		
		final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		final float zoom = googleMap.getCameraPosition().zoom;
		
		AsyncExecutor.cancelTasks("RadarMapActivity");
		final AsyncExecutor.PrioritizedTask task = new AsyncExecutor.PrioritizedTask() {
			@Override
			public void run() {
				ArrayList<Radar2> radars = new ArrayList<>();
				
				// Widens the visible area by one span on each side. For example, a visible
				// latitude of 40.00–40.10 with a span of 0.10 is queried as 39.90–40.20, three
				// times its height.
				final double minLatitude = bounds.southwest.latitude - latSpanQuery;
				final double minLongitude = bounds.southwest.longitude - longSpanQuery;
				final double maxLatitude = bounds.northeast.latitude + latSpanQuery;
				final double maxLongitude = bounds.northeast.longitude + longSpanQuery;
				int zoomLevel = Math.round(zoom);
				
				// The query zoom is two steps finer than the camera zoom, clamped to 5–17. For
				// example, zoom 11.6 rounds to 12 and becomes 14; zoom 2 becomes 5; zoom 16.4
				// becomes 18 and is capped at 17.
				zoomLevel += 2;
				if (zoomLevel < 5) {
					zoomLevel = 5;
				} else if (zoomLevel > 17) {
					zoomLevel = 17;
				}
				
				Log.d("RadarLayers", String.format("getVisibleRadars(%f, %f, %f, %f, %d)", minLatitude,  minLongitude, maxLatitude, maxLongitude, zoomLevel));
				
				long then = System.currentTimeMillis();
				RadarDatabase db = new RadarDatabase(RadarMapActivity.this);
				// a minimum longitude above the maximum means the area crosses the antimeridian; NOT BETWEEN
				// then takes the gap from its east edge to its west edge
				ArrayList<Radar2> list = db.queryRadars(minLongitude < maxLongitude ? RadarDatabase.WHERE_ZOOM_IN_BOUNDS : RadarDatabase.WHERE_ZOOM_OUT_BOUNDS,
						new String[] { String.valueOf(zoomLevel), CoordinateFormatter.format(minLatitude, 1E06),
						CoordinateFormatter.format(maxLatitude, 1E06), CoordinateFormatter.format(Math.min(minLongitude, maxLongitude), 1E06), CoordinateFormatter.format(Math.max(minLongitude, maxLongitude), 1E06) });
				db.release();
				Log.d("RadarLayers", String.format("getVisibleRadars() - %dms", System.currentTimeMillis()-then));
		        		         
				radars.addAll(list);
				
				// Radars held by the detection service are added only while it is bound.
				if (serviceBound && detectionService != null) {
					radars.addAll(detectionService.userRadars);
				}
				
				Set<LatLng> removedMarker = null;
				boolean clearAll;
				
				// With no existing markers, everything is added without clearing. A forced reload
				// clears everything. Otherwise, removeAll returns true only if some existing
				// position is still present. In that case, only the difference is applied: for
				// example, existing {A,B,C} and new {B,C,D} remove A and add D. With no shared
				// position, such as {A} and {D}, everything is cleared and redrawn.
				if (!markersByPosition.isEmpty()) {
					if (clearMap) {
						markersByPosition.clear();
						clearAll = true;
					} else {
						final HashMap<LatLng, Radar2> byPosition = new HashMap<>();
						final HashSet<LatLng> newPosition = new HashSet<>();
						
						for (Radar2 radar : radars) {
							// Radars sharing one position collapse to the last one listed when
							// only the difference is applied.
							byPosition.put(radar.position, radar);
							newPosition.add(radar.position);
						}
						
						final Set<LatLng> existingPosition;
						// a copy taken under the map's lock: the main thread adds markers meanwhile
						synchronized (markersByPosition) { existingPosition = new HashSet<>(markersByPosition.keySet()); }
						removedMarker = new HashSet<>(existingPosition);
						
						if (removedMarker.removeAll(newPosition)) {
							// keep the markers still in view, add only the new ones
							final HashSet<LatLng> addedPosition = new HashSet<>(newPosition);
							addedPosition.removeAll(existingPosition);
							
							radars = new ArrayList<>(addedPosition.size());
							for (LatLng position : addedPosition) {
								radars.add(byPosition.get(position));
							}
							clearAll = false;
						} else {
							markersByPosition.clear();
							clearAll = true;
						}
					}
				} else {
					clearAll = false;
				}
				
				final MarkerOptions options[] = new MarkerOptions[radars.size()];
				
				for (int i = 0; i < options.length; ++i) {
					final Radar2 radar = radars.get(i);
					// Each radar's JSON is carried with its marker as the snippet.
					final MarkerOptions markerOptions = new MarkerOptions().snippet(radar.toJson().toString());
					
					BitmapDescriptor icon;
					
					// enabled == 1 selects the normal icon and any other value the disabled one.
					// The live types 50–54 have a single icon. Types 4, 41 and 42 share the
					// section icon, and any other type gets the unknown icon.
					switch (radar.type) {
					case 1:
						icon = radar.enabled == 1 ? fixedRadarIcon : fixedRadarDisabledIcon;
						break;
					case 5:
						icon = radar.enabled == 1 ? mobileRadarIcon : mobileRadarDisabledIcon;
						break;
					case 2:
						icon = radar.enabled == 1 ? trafficLightIcon : trafficLightDisabledIcon;
						break;
					case 3:
						icon = radar.enabled == 1 ? trafficLightPhotoIcon : trafficLightPhotoDisabledIcon;
						break;
					case 4:
					case 41:
					case 42:
						icon = radar.enabled == 1 ? sectionIcon : sectionDisabledIcon;
						break;
					case 9:
						icon = radar.enabled == 1 ? policeControlIcon : policeControlDisabledIcon;
						break;
					case 10:
						icon = radar.enabled == 1 ? dangerousPointIcon : dangerousPointDisabledIcon;
						break;
					case 53:
						icon = liveTrafficIcon;
						break;
					case 50:
						icon = liveMobileIcon;
						break;
					case 54:
						icon = livePoliceControlIcon;
						break;
					case 51:
						icon = liveHelicopterIcon;
						break;
					case 52:
						icon = liveAccidentIcon;
						break;
					case -1:
						// group of radars: pin with the count drawn on it, cached per count
						final int count = radar.count;
						icon = iconCache.get(count);
						
						if (icon == null) {
							final int width = groupPinBitmap.getWidth();
							final int height = groupPinBitmap.getHeight();
							final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							final Canvas canvas = new Canvas(bitmap);
							
							canvas.drawBitmap(groupPinBitmap, 0, 0, countPaint);
							// Draws the count centred horizontally at 85% of the pin's height. For
							// example, a count of 12 draws "12", and later groups of 12 reuse the
							// cached icon.
							canvas.drawText(String.valueOf(count), width * 0.5f, height * 0.85f, countPaint);
							icon = BitmapDescriptorFactory.fromBitmap(bitmap);
							
							iconCache.put(count, icon);
						}
						
						break;
					default:
						icon = radar.enabled == 1 ? unknownRadarIcon : unknownRadarDisabledIcon;
					}
					
					// An anchor of (0.5, 1.0) places the pin's bottom-centre point on the radar
					// position.
					options[i] = markerOptions.icon(icon).anchor(0.5f, 1.0f).position(radar.position);						
				}
				
				// Copied into a final local because removedMarker is assigned twice and so cannot
				// be captured by the inner task.
				final Set<LatLng> positionsToRemove = removedMarker;
				
				AsyncExecutor.postTask(new AsyncExecutor.PrioritizedTask() {
					@Override
					public void run() {
						final GoogleMap map = googleMap;
						if (map == null) return;
						
						// map.clear() also removes the arrow, so the reference is dropped and the
						// arrow is recreated from the last known location.
						if (clearAll) {
							map.clear();
							locationMarker = null;
							updateLocationMarker(LocationHelper.lastLocation);
						} else if (positionsToRemove != null) {
							try {
								for (LatLng position : positionsToRemove) {
									// A position no longer in the index has no marker left to remove.
									final Marker removed = markersByPosition.remove(position);
									if (removed != null) removed.remove();
								}
							} catch(NullPointerException e) {
							}
						}
						
						for (MarkerOptions markerOptions : options) {
							// Each new marker is indexed by its position, so a later comparison
							// can find it and remove it.
							markersByPosition.put(markerOptions.getPosition(), googleMap.addMarker(markerOptions));
						}
					}
				}, "RadarMapActivity");
			}
		};
		task.priority = 1;
		task.tag = "RadarMapActivity";

		// The task is queued with its priority and tag set above.
		AsyncExecutor.taskQueue.add(task);
	}
	
	/**
	 * When connectivity is lost, shows an indefinite bottom bar with a Connect action and keeps it
	 * in snackbar. When connectivity returns while that bar is showing, it is dismissed and the ad
	 * view is shown and reloaded. A missing EXTRA_NO_CONNECTIVITY is treated as connected.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean networkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
			if (getApplicationContext() != null && !isFinishing()) {
				if (networkAvailable == false)
				{
					try{
					Snackbar offlineSnackbar = Snackbar.make(findViewById(R.id.layoutBottom), getString(R.string.internetOff), Snackbar.LENGTH_INDEFINITE);
					String actionText = getString(R.string.connect);
					View.OnClickListener listener = new SettingsClickListener(RadarMapActivity.this);
					
					offlineSnackbar.setAction(actionText, listener);
		    		int textColor = ContextCompat.getColor(RadarMapActivity.this, R.color.colorAccent);
		    		offlineSnackbar.setActionTextColor(textColor);
		    		snackbar = offlineSnackbar;
		            offlineSnackbar.show();
					}
					catch(Exception ex) {
						
						if(ex.getMessage()!=null){
		        			ex.getMessage();        		
		        		}
					}
                }
				else
				{
					// Only a visible offline bar triggers the ad reload, so repeated "connected"
					// broadcasts do nothing.
					if (snackbar != null && snackbar.getContext() != null && snackbar.isShown()) {
						snackbar.dismiss();
						final CustomAdsView adsView = (CustomAdsView)findViewById(R.id.ads);
						if (adsView.adView != null) {
							adsView.adView.setVisibility(View.VISIBLE);
						}
						if (adsView.adView != null) {
							adsView.adView.loadAd(adsView.adManager.adRequest);
						}
					}
				}
			}
		}	
	}	
	
	public class RadarsDownloadedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    // The action is compared ignoring case. The spans are computed as in updateCamera, and
		    // the reload is forced so the downloaded data replaces every existing marker.
		    if ("intent.action.ACTION_RADARS_DOWNLOADED".equalsIgnoreCase(action)) {
		    	final GoogleMap map = googleMap;
				if (map != null) {
					
					final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
					
					double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
					final double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
					if (lngSpan < 0) lngSpan += 360;
					
					loadRadarsInView(latSpan, lngSpan, true);
				}
        	}
		}
	}
}
