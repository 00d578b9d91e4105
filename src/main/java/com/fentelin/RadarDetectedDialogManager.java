/*
 * Shows and tears down one full-screen overlay window that warns of an approaching radar, keeping
 * all state in static fields shared by the callbacks below. startRadarDialog gets a window either
 * straight from an Activity or through InitActivity. Once the billing setup succeeds, setupWindow
 * inflates the view, and initialized is set true either way. openRadar takes the single semaphore
 * permit and posts a main-thread task that binds the radar, refreshes the views and may load
 * sounds, ending in showDialog, which adds the view and gives the permit back. hideDialog takes
 * the same permit and removes the window on the executor; dialogListener returns the permit.
 */
package com.fentelin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.fentelin.view.CustomAdsView;
import com.fentelin.view.RadarWavesView;
import com.fentelin.view.SpeedLimitView;

import app.billing.BillingCallback;
import app.geo.GeoUtils;
import app.radar.ActivityHelper;
import app.radar.KeyguardDismissAdapter;
import app.radar.model.Radar2;
import prefs.PreferenceStore;
import app.billing.BillingHelper;
import com.android.billingclient.api.BillingResult;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so there is one dialog per process, and each field below is read and
 * written from the main thread, the executor and the sound task alike.
 */
public class RadarDetectedDialogManager
{
	private static final String TAG = "RadarDetectionService";

	public static interface DialogCloseListener
	{
		public void onDialogClosed();
	}

	/**
	 * Set by the billing setup callback; openRadar and hideDialog do nothing until it is true.
	 */
	public static volatile boolean initialized = false;

	public static Context context;
	public static Activity activity;
	public static Resources resources;
	public static SharedPreferences preferences;
	public static View dialogView = null;
	public static WindowManager windowManager;
	public static WindowManager.LayoutParams layoutParams;
	public static Radar2 currentRadar;
	public static TextView speedText;
	public static TextView unitsText;
	public static TextView distanceText;
	public static ImageView bearingArrow;
	public static RadarWavesView wavesView;
	/**
	 * Smallest distance to currentRadar seen since the radar was opened; openRadar resets it to
	 * Double.MAX_VALUE.
	 */
	public static double closestDistance;
	public static RadarSoundManager soundPlayer;
	public static SpeedLimitView speedLimitView;
	public static OrientationEventListener orientationListener;
	public static View dialogLayout;
	/**
	 * Set by InitActivity.onCreate; the retry scheduled by startRadarDialog only starts again
	 * while this is still false.
	 */
	public static volatile boolean initActivityCreated = false;
	public static BillingClient billingConnection;
	/**
	 * Guards startRadarDialog against a second start while InitActivity is still pending; only the
	 * retry task sets it back to false.
	 */
	public static boolean starting = false;

	/**
	 * Held by the open and close tasks so a binding of a new radar and a teardown never
	 * interleave.
	 */
	public static final Object lock = new Object();
	/**
	 * A single permit that is held from the start of an open or close until its end; setupWindow
	 * replaces it with a fresh one.
	 */
	public static Semaphore semaphore = new Semaphore(1);
	/**
	 * closing makes repeated hideDialog calls return at once; opening does the same for openRadar
	 * while an open is still running.
	 */
	public static boolean closing = false,
		opening = false;
	public static Boolean dialogOpen = false;
	public static CustomAdsView adsView;

	/**
	 * Drives the live part of the dialog from each location update; openRadar also calls it once
	 * by hand with the last known location.
	 */
	public static LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location == null)
				return;

			// The speed turns to R.color.red only when it is above the radar's limit; with no
			// radar, or with no speed in the fix, the text keeps its last value.
			if (speedText != null && location.hasSpeed())
			{
				double speed = ActivityHelper.convertSpeed(location.getSpeed());
				speedText.setText(String.valueOf(Math.round(speed)));
				speedText.setTextColor(resources.getColor(currentRadar != null && speed > currentRadar.speed ? R.color.red : R.color.darkGray));
			}

			if (currentRadar == null)
				return;

			LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
			double currentDistance = GeoUtils.distanceBetween(currentPosition, currentRadar.position);

			// Closes the dialog once the driver is more than 10% beyond the closest point reached,
			// e.g. closest 200 m closes at more than 220 m. On the first fix closestDistance is
			// Double.MAX_VALUE, so the product overflows to infinity and the first fix can never
			// close it.
			if (currentDistance > closestDistance * 1.1f)
			{
				hideDialog();
				return;
			}
			else if (currentDistance < closestDistance)
				closestDistance = currentDistance;

			if (distanceText != null)
				distanceText.setText(ActivityHelper.formatDistance(currentDistance));
			if (wavesView != null)
				wavesView.setVisibility(View.VISIBLE);

			// Beep gap grows linearly with distance: 250 m gives 0.25 * 2800 + 200 = 900 ms, 500 m
			// gives 1600 ms and 1000 m gives 3000 ms.
			int proximityInterval = (int) ((float) currentDistance / 1000 * 2800 + 200);
			// Bands: under 300 m gives three waves, 300 to under 600 m gives two, and anything
			// farther gives one.
			if (currentDistance < 300)
			{
				if (soundPlayer != null)
					soundPlayer.setProximityInterval(proximityInterval);
				if (wavesView != null)
				{
					wavesView.setWaveCount(3);
					wavesView.setColor(0xffde2600);
				}
			}
			else if (currentDistance < 600)
			{
				if (soundPlayer != null)
					soundPlayer.setProximityInterval(proximityInterval);
				if (wavesView != null)
				{
					wavesView.setWaveCount(2);
					wavesView.setColor(0xffffff00);
				}
			}
			else
			{
				if (soundPlayer != null)
					soundPlayer.setProximityInterval(proximityInterval);
				if (wavesView != null)
				{
					wavesView.setWaveCount(1);
					wavesView.setColor(0xff00ff00);
				}
			}

			if (bearingArrow != null && location.hasBearing())
			{
				bearingArrow.setVisibility(View.VISIBLE);
				// Rotation is the bearing to the radar relative to the heading, e.g. radar at 90
				// degrees while driving at 30 degrees points the arrow at 60 degrees. The running
				// animation is cancelled first so a new fix replaces the previous turn rather than
				// queueing after it.
				float arrowRotation = (float) GeoUtils.bearingBetween(currentPosition, currentRadar.position) - location.getBearing();
				bearingArrow.animate().cancel();
				bearingArrow.animate().rotation(arrowRotation).setDuration(300).start();
			}
		}
	};

	/**
	 * Registered by showDialog and removed on close; refreshDialog switches between the distance
	 * views and noGpsText by whether the status is 2.
	 */
	public static LocationHelper.GpsStatusCallback gpsStatusListener = new LocationHelper.GpsStatusCallback()
	{
		@Override
		public void onGpsStatusChanged(int status)
		{
			if (status != 2)
			{
				// Closes the dialog if the GPS fix is not back within five seconds
				AsyncExecutor.mainHandler.postDelayed(new AsyncExecutor.PrioritizedTask()
				{
					@Override
					public void run()
					{
						// Reads the status again when the delay runs, so a status that went back
						// to 2 within the five seconds keeps the dialog open.
						if (LocationHelper.gpsStatus != 2)
							hideDialog();
					}
				}, 5000);
			}
			refreshDialog();
		}
	};

	/**
	 * Handed to RadarSoundManager.acquire by SoundLoadTask. Transient loss only mutes, while a
	 * permanent loss gives the audio back; focus changes not listed here leave the player as it
	 * is.
	 */
	public static final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				if (soundPlayer != null)
					soundPlayer.muted = false;
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				if (soundPlayer != null)
					soundPlayer.restoreAudio();
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			{
				if (soundPlayer != null)
					soundPlayer.muted = true;
			}
		}
	};

	/**
	 * Ends a close: gives the permit back and lets hideDialog run again. hideDialog calls it
	 * directly when there is no sound player, and SoundLoadTask hands it to
	 * RadarSoundManager.acquire.
	 */
	public static DialogCloseListener dialogListener = new DialogCloseListener()
	{
		@Override
		public void onDialogClosed()
		{
			if (semaphore != null)
				semaphore.release();
			closing = false;
		}
	};

	/**
	 * Called with the permit held by openRadar, on the main thread; whatever happens it ends that
	 * hold, so each open releases exactly once here or in one of openRadar's early exits.
	 */
	public static void showDialog()
	{
		if (!dialogOpen)
		{
			// A view still attached from an earlier show is removed first, since adding a view
			// that already has a parent would throw.
			if (dialogView.getParent() != null){

				ViewParent parent = dialogView.getParent();
				if( parent instanceof WindowManager ) {
					((WindowManager) parent).removeView( dialogView );
				} else if( parent instanceof ViewGroup ) {
					((ViewGroup) parent).removeView( dialogView );
				}

			}
			windowManager.addView(dialogView, layoutParams);
			int retries=0;
			// Adds again up to ten more times while the window manager has not yet given the view
			// a parent.
			while (dialogView.getParent() == null && retries<10)
			{
				windowManager.addView(dialogView, layoutParams);
				retries++;
			}


			LocationHelper.addGpsListener(gpsStatusListener);
			// Location updates are asked for with 500 and 5 only while the dialog is shown; the
			// close task removes both listeners.
			LocationHelper.requestLocation(500, 5, locationListener);

			orientationListener.enable();

			// Below 8.1 the lock-screen behaviour comes from window flags, and from 8.1 on from
			// the Activity kept by setupWindow; below 8.0 the keyguard flag is used, otherwise a
			// dismiss request.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			}else{
				activity.setShowWhenLocked(true);
				activity.setTurnScreenOn(true);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			}else{
				KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
				keyguardManager.requestDismissKeyguard(activity, new KeyguardDismissAdapter());
			}
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			dialogView.setVisibility(View.VISIBLE);
			dialogOpen = true;
		}
		// Focus on the layout routes hardware keys to the key listener set in setupWindow, so a
		// key press can close the dialog.
		dialogLayout.requestFocus();
		opening = false;
		semaphore.release();
	}

	/**
	 * Rebuilds the view references for the current orientation and radar. The old references are
	 * kept first so their text, colours, visibility, wave state and arrow rotation carry over to
	 * the newly chosen layout. It runs on open, on an orientation change and on every GPS status
	 * change.
	 */
	public static void refreshDialog()
	{
		try
		{
			TextView oldSpeedText = speedText;
			TextView oldDistanceText = distanceText;
			RadarWavesView oldWavesView = wavesView;
			ImageView oldBearingArrow = bearingArrow;
			int oldGpsStatus = LocationHelper.gpsStatus;

			if (dialogView != null)
			{
				try
				{
					FrameLayout frameLayout = dialogView.findViewById(R.id.adViewContainer);
					// The ad view is created only when its container is empty; the close task
					// empties the container, so each show gets a fresh one.
					if (frameLayout.getChildCount() <= 0)
					{
						adsView = new CustomAdsView(context.getApplicationContext());
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						adsView.setLayoutParams(params);
						adsView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

						adsView.setAdUnitId(context.getApplicationContext().getString(R.string.admob_dialog_id));
						frameLayout.addView(adsView);
					}
				}
				catch (Exception e)
				{
					if (context != null && (e.getMessage() != null)) {
						e.getMessage();
					}
				}
			}
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/alarm_clock.ttf");
			View orientationLayout;
			View customLayout;
			// Both orientation layouts are in the one inflated view; the unused one is hidden so
			// only one set of views is shown.
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				dialogView.findViewById(R.id.radarDialogLayoutLandscape).setVisibility(View.GONE);
				orientationLayout = dialogView.findViewById(R.id.radarDialogLayoutPortrait);
			}
			else
			{
				dialogView.findViewById(R.id.radarDialogLayoutPortrait).setVisibility(View.GONE);
				orientationLayout = dialogView.findViewById(R.id.radarDialogLayoutLandscape);
			}
			orientationLayout.setVisibility(View.VISIBLE);

			// A radar with a limit above zero uses the layout with the speed sign and the driver's
			// speed; otherwise the speed fields are nulled, so the location listener stops
			// updating them.
			if (currentRadar.speed > 0)
			{
				orientationLayout.findViewById(R.id.radarDialogLayoutWithoutSpeed).setVisibility(View.GONE);
				customLayout = orientationLayout.findViewById(R.id.radarDialogLayoutWithSpeed);
				speedLimitView = customLayout.findViewById(R.id.speedLimitText);
				speedText = customLayout.findViewById(R.id.speedText);
				speedText.setTypeface(font);
				if (oldSpeedText != null)
				{
					speedText.setText(oldSpeedText.getText());
					speedText.setTextColor(oldSpeedText.getTextColors());
				}
				unitsText = customLayout.findViewById(R.id.textUnits);
				unitsText.setTypeface(font);

				speedLimitView.setVisibility(View.VISIBLE);
				speedLimitView.setText(String.valueOf(currentRadar.speed));
				String countryCode = currentRadar.countryCode;

				speedLimitView.setSignBackgroundColor(0xffffffff /*Color.WHITE*/);
				speedLimitView.setSignTextColor(0xff000000 /*Color.BLACK*/);

				// The "us" country code gets sign shape 1 with a thin black rim and the
				// speed-limit wording; any other code gets shape 0 with a wider rim and no
				// wording.
				if ("us".contentEquals(countryCode))
				{
					speedLimitView.setSignRimColor(0xff000000 /*Color.BLACK*/);
					speedLimitView.setSignShape(1);
					speedLimitView.setSignRimWidth(0.1f);
					speedLimitView.setSignUseSpeedLimitText(true);
				}
				else
				{
					speedLimitView.setSignRimColor(0xffc20600);
					speedLimitView.setSignShape(0);
					speedLimitView.setSignRimWidth(0.21f);
					speedLimitView.setSignUseSpeedLimitText(false);
				}

				unitsText.setText(ActivityHelper.getSpeedUnits());
			}
			else
			{
				orientationLayout.findViewById(R.id.radarDialogLayoutWithSpeed).setVisibility(View.GONE);
				customLayout = orientationLayout.findViewById(R.id.radarDialogLayoutWithoutSpeed);
				speedLimitView = null;
				speedText = null;
				unitsText = null;
			}
			customLayout.setVisibility(View.VISIBLE);
			((ImageView) customLayout.findViewById(R.id.radarTypeImage)).setImageResource(currentRadar.getTypeImageResourceId());

			distanceText = customLayout.findViewById(R.id.distanceText);
			if (oldDistanceText != null)
				distanceText.setText(oldDistanceText.getText());
			wavesView = customLayout.findViewById(R.id.radarWavesView);
			if (oldWavesView != null)
			{
				wavesView.setVisibility(oldWavesView.getVisibility());
				wavesView.setWaveCount(oldWavesView.getWaveCount());
				wavesView.setColor(oldWavesView.getColor());
			}
			bearingArrow = customLayout.findViewById(R.id.radarBearingArrow);
			if (oldBearingArrow != null)
			{
				bearingArrow.setVisibility(oldBearingArrow.getVisibility());
				bearingArrow.setRotation(oldBearingArrow.getRotation());
			}

			TextView noGpsText = customLayout.findViewById(R.id.noGpsText);
			// Uses the status read before the views were rebuilt. Old and new views are both set
			// so that whichever set the layout shows matches; without status 2 the distance is
			// GONE, the arrow and speed stay INVISIBLE, and noGpsText shows.
			if (oldGpsStatus == 2)
			{
				distanceText.setVisibility(View.VISIBLE);
				if (oldDistanceText != null)
					oldDistanceText.setVisibility(View.VISIBLE);

				bearingArrow.setVisibility(View.VISIBLE);
				if (oldBearingArrow != null)
					oldBearingArrow.setVisibility(View.VISIBLE);

				if (speedText != null)
					speedText.setVisibility(View.VISIBLE);
				if (oldSpeedText != null)
					oldSpeedText.setVisibility(View.VISIBLE);
				if (unitsText != null)
					unitsText.setVisibility(View.VISIBLE);
				if (noGpsText != null)
					noGpsText.setVisibility(View.GONE);
			}
			else
			{
				distanceText.setVisibility(View.GONE);
				if (oldDistanceText != null)
					oldDistanceText.setVisibility(View.GONE);

				bearingArrow.setVisibility(View.INVISIBLE);
				if (oldBearingArrow != null)
					oldBearingArrow.setVisibility(View.INVISIBLE);

				if (speedText != null)
					speedText.setVisibility(View.INVISIBLE);
				if (oldSpeedText != null)
					oldSpeedText.setVisibility(View.INVISIBLE);
				if (unitsText != null)
					unitsText.setVisibility(View.INVISIBLE);
				if (noGpsText != null)
					noGpsText.setVisibility(View.VISIBLE);
			}
		}
		catch (NullPointerException e)
		{
			if (context != null && (e.getMessage() != null)) {
				e.getMessage();
			}
		}

	}

	/**
	 * Returns at once if a close is already in progress. While an open in progress holds the
	 * permit it tries again every 100 ms. The teardown itself runs on the executor under lock.
	 * Not synchronized: an openRadar waiting for a close's permit holds the class lock, and the close
	 * ends on the main thread, which calls this.
	 */
	public static void hideDialog()
	{
		if (!initialized)
		{
			Log.d(TAG, "not initialized");
		}else{
			try
			{
				if (closing){

					return;
				}
				Log.d(TAG, "Acquiring for closing");
				// An open in progress holds the permit until the main thread, which calls this, shows
				// its alert: waiting here would stop that thread, so the close is tried again shortly.
				if (!semaphore.tryAcquire(0, TimeUnit.MILLISECONDS)) {
					AsyncExecutor.mainHandler.postDelayed(new AsyncExecutor.PrioritizedTask() {
						@Override
						public void run() {
							hideDialog();
						}
					}, 100);
					return;
				}
				closing = true;
				Log.d(TAG, "is closing");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Teardown runs as a named executor task under lock, so it cannot interleave with an
			// open task that is binding a radar.
			AsyncExecutor.postTask(new AsyncExecutor.PrioritizedTask() {
				@Override
				public void run() {
					synchronized (lock)
					{
						Log.d(TAG, "is Dialog Open " + dialogOpen);
						if (dialogOpen)
						{
							dialogOpen = false;
							dialogView.setVisibility(View.GONE);

							PreferenceStore store = new PreferenceStore(context);
							if (soundPlayer != null)
								soundPlayer.stopProximity();
							// "Just passed" voice plays only when the driver came within 40 m, the
							// radar's notification preference parses to 0, and its sound set holds
							// "voice"; in every other case the audio is restored instead.
							if (currentRadar != null && closestDistance < 40 && Integer.parseInt(preferences.getString(currentRadar.getNotificationPreferenceKey(), String.valueOf(currentRadar.getDefaultNotificationPreference()))) == 0)
							{
								if (store.getStringSet(currentRadar.getNotificationSoundPreferenceKey()).contains("voice"))
								{
									if (soundPlayer != null)
										soundPlayer.playVoice("just_passed_camera.aac", soundPlayer.voicePlayerListener);
								}
								else
								{
									if (soundPlayer != null)
										soundPlayer.restoreAudio();
								}
							}
							else
							{
								if (soundPlayer != null)
									soundPlayer.restoreAudio();
							}

							LocationHelper.removeGpsListener(gpsStatusListener);
							LocationHelper.removeLocationListener(locationListener);

							orientationListener.disable();
							if(null != adsView) {
								try {
									AdManager.getHolder(adsView.context, adsView.adListener).destroy();
									adsView.adView = null;
								} catch (Exception e) {

								}
							}
							// Clearing currentRadar lets the next openRadar treat any radar, even
							// the same position again, as new.
							currentRadar = null;
							//clean dialog view
							try {
								// Removal errors are ignored, since the view may already be
								// detached.
								windowManager.removeView(dialogView);
							} catch (Throwable e) {
							}

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
								activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
							} else {
								activity.setShowWhenLocked(false);
							}

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
								activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
							}
							layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							if (null != dialogView) {
								FrameLayout frameLayout = dialogView.findViewById(R.id.adViewContainer);
								if (frameLayout.getChildCount() > 0) {
									frameLayout.removeAllViews();
								}
							}
						}
						else
						{
							if (soundPlayer != null)
								soundPlayer.restoreAudio();
						}

						Log.d(TAG, "Sound System" + soundPlayer);
						// With no sound player nothing else would end the close, so the permit is
						// given back here; otherwise dialogListener is left to the holder it was
						// handed to in RadarSoundManager.acquire.
						if (soundPlayer == null) {
							dialogListener.onDialogClosed();
						}
					}
				}
			}, "FenteLin-RDDM-close");
		}
	}

	/**
	 * Synchronized with openRadar on the class. Returns at once if setup is done or pending, so
	 * repeated calls make one InitActivity at a time.
	 */
	public static synchronized void startRadarDialog(Context ctx)
	{
		if (initialized || starting)
			return;

		starting = true;
		context = ctx;
		resources = context.getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A non-Activity context cannot host the window, so a transient InitActivity is started to
		// call setupWindow. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
		// non-Activity context.
		if (ctx instanceof Activity)
			setupWindow((Activity) ctx);
		else
		{
			Intent intent = new Intent(ctx, InitActivity.class);
			intent.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(intent);

			// Retries if InitActivity has not set up the window within a second
			AsyncExecutor.PrioritizedTask retryTask = new AsyncExecutor.PrioritizedTask()
			{
				@Override
				public void run()
				{
					if (!initActivityCreated)
					{
						starting = false;
						startRadarDialog(ctx);
					}
				}
			};
			// The retry goes on the scheduler at priority 1 and starts again from scratch,
			// including a new InitActivity, until initActivityCreated is set.
			retryTask.priority = 1;
			AsyncExecutor.scheduler.postDelayed(retryTask, 1000);
		}
	}

	/**
	 * Called once per start from startRadarDialog or InitActivity. The fresh semaphore drops any
	 * permit held by an earlier open or close. The window is inflated only inside the billing
	 * callback, so initialized flips only after BillingHelper.connect reports back.
	 */
	public static void setupWindow(final Activity activity)
	{
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		RadarDetectedDialogManager.activity = activity;
		semaphore = new Semaphore(1);

		layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
			PixelFormat.TRANSLUCENT);
		// From 8.0 the overlay uses TYPE_APPLICATION_OVERLAY; below it the params are rebuilt with
		// TYPE_SYSTEM_ALERT and the same flags.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
					PixelFormat.TRANSLUCENT);
		}
		layoutParams.dimAmount = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		}else{
			activity.setShowWhenLocked(true);
			activity.setTurnScreenOn(true);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		}else{
			KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {});
		}
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        //Release billingConnection
        try{
            // Any earlier billing connection is ended before a new one is made, so the class holds
            // only one at a time.
            if (null != billingConnection){
                billingConnection.endConnection();
                billingConnection = null;
            }
        }catch (Exception e) {
            if(e.getMessage() != null){
				e.getMessage();
			}
        }
		try {
			billingConnection = BillingHelper.connect(activity, new BillingCallback()
			{
				@Override
				public void onBillingDisconnected()
				{
				}

				@Override
				public void onSetupFinished(BillingResult result)
				{
					// The dialog view is inflated only when isResultOk returns true. initialized
					// is set true either way, and openRadar then releases the permit because
					// dialogView is null.
					if (BillingHelper.isResultOk(activity, result, false))
					{
						dialogView = null;
						dialogLayout = null;
						orientationListener = null;

						dialogView = View.inflate(activity, R.layout.radar_detected_dialog_old, null);
						dialogView.setVisibility(View.GONE);

						dialogLayout = dialogView.findViewById(R.id.radarDialogLayout);

						dialogLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {

							}
						});
						dialogLayout.setFocusableInTouchMode(true);

						// Volume keys return false so the system still changes the volume; any
						// other key event closes the dialog, and the closing flag makes the second
						// event of a press return at once.
						dialogLayout.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)
								{
									return false;
								}

								hideDialog();
								return true;
							}
						});


						// A tap sends the RADAR_CANCEL broadcast with the radar as JSON, but only
						// while a radar is bound, and then closes.
						dialogLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (currentRadar != null)
								{
									Intent intent = new Intent("com.fentelin.action.RADAR_CANCEL");
									intent.putExtra("com.fentelin.detectedRadarCancel", currentRadar.toJson().toString());
									activity.sendBroadcast(intent);
								}
								hideDialog();
							}
						});

						// The sensor fires often; the layout is rebuilt only when the
						// configuration orientation differs from the one last seen.
						orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI)
						{
							public int lastOrientation = resources.getConfiguration().orientation;

							@Override
							public void onOrientationChanged(int orientation)
							{
								if (canDetectOrientation())
								{
									final int newOrientation = resources.getConfiguration().orientation;
									if (lastOrientation != newOrientation)
									{
										lastOrientation = newOrientation;
										refreshDialog();
									}
								}
							}
						};
					}
					initialized = true;
				}
			});
		}catch (NullPointerException e){

			// If setup failed partway, all view fields are cleared and initialized is reset, so no
			// half-built dialog is used; the connection is ended too.
			if (dialogView == null || dialogLayout == null || orientationListener==null){
				initialized = false;
				dialogView = null;
				dialogLayout = null;
				orientationListener = null;
			}
			if(e.getMessage() != null){
				e.getMessage();
			}
			if (null != billingConnection){
				billingConnection.endConnection();
				billingConnection = null;
			}
		}
	}

	/**
	 * A no-UI activity that exists only to hand itself to setupWindow and finish at once.
	 * isDestroyed reports its own flag, which onDestroy sets.
	 */
	public static class InitActivity extends Activity
	{
		public boolean destroyed = false;
		@Override
		public final boolean isDestroyed() {
			return destroyed;
		}
		@Override
		public final void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setupWindow(this);

			finish();
			initActivityCreated = true;
		}

		@Override
		public final void onDestroy()
		{
			super.onDestroy();
			destroyed = true;
		}
	}

	/**
	 * Synchronized, so it holds the class lock while acquire blocks until a running open or close
	 * gives the permit back. The real work is posted to the main thread, and every path through
	 * that task either calls showDialog or releases the permit itself.
	 */
	public static synchronized void openRadar(
		final Radar2 radar)
	{
		if (!initialized)
		{
			Log.d(TAG, "not initialized on poen");
		}else{
			try
			{
				if (opening)
				{
					return;
				}
				Log.d(TAG, "adquiring on open");
				semaphore.acquire();
				opening = true;
				Log.d(TAG, "adquired on open");
			}
			catch (InterruptedException e)
			{
				// interrupted by a stop before the permit was taken: nothing to open or release
				return;
			}
			AsyncExecutor.PrioritizedTask openTask = new AsyncExecutor.PrioritizedTask() {
				@Override
				public void run() {
					// Drops main-handler callbacks and messages whose token is this same string
					// before a new radar is bound.
					AsyncExecutor.mainHandler.removeCallbacksAndMessages("FenteLin-RDDM-close");
					synchronized (lock) {
						try {

							// The same position as the bound radar is a repeat detection: no
							// rebind, and the permit goes straight back.
							if (currentRadar == null || !radar.position.equals(currentRadar.position)) {
								if (dialogView == null) {
									opening = false;
									semaphore.release();
									return;
								}
								currentRadar = radar;
								closestDistance = Double.MAX_VALUE;

								refreshDialog();

								Location location = LocationHelper.lastLocation;
								locationListener.onLocationChanged(location);

								PreferenceStore store = new PreferenceStore(context);

								// Sounds are loaded only when the notification preference parses
								// to 0 and at least one sound is chosen. In that case
								// SoundLoadTask calls showDialog, and the return keeps showDialog
								// from running twice.
								if (Integer.parseInt(preferences.getString(currentRadar.getNotificationPreferenceKey(),
										String.valueOf(currentRadar.getDefaultNotificationPreference()))) == 0) {

									if (store.getStringSet(currentRadar.getNotificationSoundPreferenceKey()).size() > 0) {
										new SoundLoadTask().execute();

										return;
									}
								}
								showDialog();
							} else {
								opening = false;
								semaphore.release();
							}
						} catch (Exception e) {
							opening = false;
							semaphore.release();
						}


					}
				}
			};

			AsyncExecutor.mainHandler.post(openTask);
		}
	}

	/**
	 * Acquires the sound player off the main thread, then, on the main thread, sets it up and
	 * calls showDialog; showDialog runs even when no player was acquired, so the open always
	 * finishes.
	 */
	public static class SoundLoadTask extends AsyncTask<Void, Void, Void>{
		@Override
		public Void doInBackground(Void... voids) {
			soundPlayer = RadarSoundManager.acquire(context, audioFocusListener, dialogListener);
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			super.onPostExecute(v);

			if(soundPlayer != null) {
				PreferenceStore store = new PreferenceStore(context);
				// All three sounds are first enabled and proximity stopped, so a player reused
				// from an earlier radar starts clean.
				soundPlayer.chimeEnabled = true;
				soundPlayer.beepEnabled = true;
				soundPlayer.voiceEnabled = true;
				soundPlayer.stopProximity();

				if (Integer.parseInt(preferences.getString(currentRadar.getNotificationPreferenceKey(),
						String.valueOf(currentRadar.getDefaultNotificationPreference()))) == 0) {

					// Each entry in the radar's sound set switches one sound: "detection" the
					// beep, "proximity" the chime, which also starts proximity at 1000, and
					// "voice" the voice.
					if (store.getStringSet(currentRadar.getNotificationSoundPreferenceKey()).contains("detection"))
						soundPlayer.beepEnabled = true;
					else
						soundPlayer.beepEnabled = false;
					if (store.getStringSet(currentRadar.getNotificationSoundPreferenceKey()).contains("proximity")) {
						soundPlayer.chimeEnabled = true;
						soundPlayer.startProximity(1000);

					}else
						soundPlayer.chimeEnabled = false;
					if (store.getStringSet(currentRadar.getNotificationSoundPreferenceKey()).contains("voice"))
						soundPlayer.voiceEnabled = true;
					else
						soundPlayer.voiceEnabled = false;
					soundPlayer.onRadarDetected(currentRadar);
				}
			}
			showDialog();
		}
	}
}
