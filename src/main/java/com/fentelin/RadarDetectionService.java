/*
 * Runs radar detection as a foreground service. onCreate posts the ongoing notification, refreshes
 * the radar configuration at most once a day, builds the Retrofit client, subscribes to location
 * updates and starts DetectionThread. That thread wakes every 5 s or more, searches the local
 * RadarDatabase around the latest position, adds the live radars last received from the server,
 * and opens the alert dialog for the nearest radar that passes the TaskFactory filter. Server
 * answers arrive on Retrofit callbacks that swap userRadars. Cancel broadcasts and start intents
 * fill recentCancels. The thread reads both on its next cycle. stopDetection, reached from the
 * stop broadcast or from onDestroy, undoes the setup.
 */
package com.fentelin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.radars.RadarUpdateTask;
import app.radars.RadarsBaseTask;
import app.radars.RadarsTaskListener;

import app.geo.GeoUtils;

import api.ConfigResponse;
import api.LiveRadarRequest;
import api.LiveRadarResponse;
import api.NearbyRadarRequest;
import api.RadarApi;

import detection.TaskFactory;

import app.radar.RadarDatabase;

import app.radar.model.Radar2;

public class RadarDetectionService extends Service implements LocationHelper.LocationCallback, LocationHelper.GpsStatusCallback {

    /**
     * Written on the main thread by onCreate, stopDetection and StopReceiver, and read by
     * DetectionThread at the top of each cycle. Being volatile, a cleared flag becomes visible to
     * the thread without locking.
     */
    public static volatile boolean isRunning = false;
    /**
     * Set from LocationHelper.getBestProvider in onCreate. It is static, so it outlives the
     * service instance.
     */
    public static String providerName = null;
    /**
     * Last fix delivered through onLocationChanged. It is used only as a fallback when
     * LocationHelper.lastLocation is null.
     */
    public Location lastLocation;
    public final IntentFilter stopFilter = new IntentFilter("com.fentelin.action.STOP_SERVICE");
    public final IntentFilter cancelFilter = new IntentFilter("com.fentelin.action.RADAR_CANCEL");
    /**
     * One receiver serves both filters, and onReceive tells the two actions apart by their action
     * string.
     */
    public final StopReceiver actionReceiver = new StopReceiver();
    public DetectionThread detectionThread;
    /**
     * Maps a cancelled radar's position to the System.currentTimeMillis of the cancel. LatLng
     * equality compares coordinates, so a radar matches only at an identical position. At most 20
     * entries are kept, and the least recently used is evicted first.
     */
    public final LruCache<LatLng, Long> recentCancels = new LruCache<>(20);
    public RadarUpdateTask updateTask;
    public final IBinder binder = new ServiceBinder();
    public RadarApi radarApi;
    /**
     * Live radars from the latest successful server answer. populateRadarMarkers replaces the
     * whole list rather than editing it, so a reader holding the old reference sees no later edits
     * from that method.
     */
    public List<Radar2> userRadars = new ArrayList<>();
    public int lastRequestType;
    /**
     * Position of the radar last shown in the dialog, so one radar is announced once per approach.
     * It is null after a cycle that finds nothing.
     */
    public LatLng lastAlertPosition;

    /**
     * Can run twice for one stop: StopReceiver calls it and then stopSelf, and onDestroy then
     * calls it again. Every step here has to tolerate being repeated.
     */
    public final void stopDetection() {
        LocationHelper.removeLocationListener(this);
        LocationHelper.removeGpsListener(this);

        RadarDetectionService.isRunning = false;
        if (detectionThread != null && detectionThread.isAlive()) {
            // Interrupting wakes the thread from Thread.sleep and ends run through
            // InterruptedException, whose finally releases the database. Without it, the thread
            // could sleep up to 160 s before noticing that isRunning is false.
            detectionThread.interrupt();
        }
        Log.d("RadarDetectionService", "Released sem");

        RadarDetectedDialogManager.hideDialog();
        Log.d("RadarDetectionService", "closed diaglo");

        detectionThread = null;

        stopForeground(true);
        showStatusNotification(false);

        Intent intent = new Intent("com.fentelin.action.SERVICE_NOTIFICATION");
        intent.putExtra("status", false);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Log.d("RadarDetectionService", "Sended Broadcast");

        // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
        // registered, as on the second call described above. That exception is swallowed here.
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Reports a radar of the given type at the current position and bearing. The server's reply
     * goes to radarDetailCallback, which refreshes userRadars. Nothing is sent while neither
     * location source has a fix.
     */
    public void requestRadars(int type) {
        Location bestLocation = null;
        try {
            bestLocation = LocationHelper.lastLocation;
            if (bestLocation != null) {
                Log.d("RadarDetectionService", "lastbestLocation " + bestLocation.getLatitude() + "  " + bestLocation.getLongitude());
            } else {
                bestLocation = this.lastLocation;
            }
            if (bestLocation != null) {

                // A type 40 report is dropped while the speed is under 20 m/s (72 km/h). Every
                // other type is sent at any speed.
                if (type == 40 && bestLocation.getSpeed() < 20.0f) {

                } else {

                    NearbyRadarRequest nearbyRequest = new NearbyRadarRequest();

                    // the report carries the position, the bearing and the type
                    nearbyRequest.bearing = bestLocation.getBearing();
                    nearbyRequest.latitude = bestLocation.getLatitude();
                    nearbyRequest.longitude = bestLocation.getLongitude();
                    nearbyRequest.type = type;
                    lastRequestType = type;
                    radarApi.reportRadar(nearbyRequest).enqueue(radarDetailCallback);

                }
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Shows a short toast with the detection label followed by the on or off word in bold,
     * rendered from HTML.
     */
    public final void showStatusNotification(boolean state) {
        GeoUtils.showToast(this, Html.fromHtml(
                String.format(
                        "%s <b>%s</b>",
                        getString(R.string.detection),
                        getString(state ? R.string.detectionOn : R.string.detectionOff)
                )),
                Toast.LENGTH_SHORT
        );
    }

    /**
     * Chosen anew by DetectionThread in each cycle and read back by getPerm.
     */
    public Radar2 nearestRadar;

    /**
     * Owns one RadarDatabase for its whole run: the database is opened once a first location is
     * known, and released in finally however the loop ends.
     */
    public class DetectionThread extends Thread {

        public SharedPreferences preferences;
        public int loopCount = 0;
        /**
         * Decides per radar whether to alert, and measures the distance used to pick the nearest
         * one.
         */
        public TaskFactory radarFilter = new TaskFactory(7);

        @Override
        public void run() {
            RadarDatabase radarDb = null;
            try {
                preferences = PreferenceManager.getDefaultSharedPreferences(RadarDetectionService.this);
                // Polls every 5 s until either source has a fix, because the loop below needs a
                // position.
                while (LocationHelper.lastLocation == null && lastLocation == null) {
                    Thread.sleep(5000);
                }
                lastAlertPosition = null;
                radarDb = new RadarDatabase(RadarDetectionService.this);
                while (isRunning) {

                    // Cleared first so that each cycle chooses only among this cycle's radars.
                    nearestRadar = null;

                    double bearing;
                    double speed;
                    int radius;
                    LatLng position;
                    int sleepMultiplier = 1;
                    int detectedCount;

                    Location bestLocation = LocationHelper.lastLocation;

                    if (bestLocation != null) {
                        Log.d("RadarDetectionService", "lastbestLocation " + bestLocation.getLatitude() + "  " + bestLocation.getLongitude());

                    } else {
                        bestLocation = lastLocation;
                        if (bestLocation == null) {
                            Log.d("RadarDetectionService", "lastbestLocation null");

                        }
                    }
                    loopCount++;
                    position = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
                    bearing = bestLocation.getBearing();
                    speed = bestLocation.getSpeed();
                    // The search radius grows with speed: at 10 m/s it is 100 + 300 = 400, and
                    // standing still gives 100, in the units getRadarsNear takes.
                    radius = (int) (100 + 30 * speed);

                    // The request is sent asynchronously and its answer replaces userRadars later,
                    // so this cycle works with the answer to an earlier request.
                    fetchLiveRadars(position, this.preferences);

                    // double the search radius until radars are found
                    Radar2[] radars;
                    int i = 1;
                    // Factors tried are 1, 2, 4, 8, 16 and 32. After the last one, i is 64 and the
                    // loop ends even with no result.
                    do {
                        radars = radarDb.getRadarsNear(position, radius * i);
                        Log.d("RadarDetectionService", "found radars " + radars.length + " with factor " + i);
                        i *= 2;
                    } while (radars.length == 0 && i < 64);
                    // i was doubled once past the factor that ended the search, and halving
                    // recovers that factor. Radars found at factor 1 give a 5 s sleep, at factor 4
                    // give 20 s, and none at all give 32, so 160 s.
                    sleepMultiplier = i / 2;
                    detectedCount = radars.length;
                    Radar2[] allDetected;
                    // User radars count only while live radars are enabled, and key defaults to
                    // true as elsewhere. They are not part of the database search, so their
                    // presence keeps the sleep at 5 s.
                    // One snapshot per cycle: the live answers replace the list meanwhile.
                    List<Radar2> liveRadars = userRadars;
                    if (preferences.getBoolean("enableLiveKey", true)) {
                        int userRadarCount = liveRadars.size();
                        if (userRadarCount > 0) {
                            sleepMultiplier = 1;

                        }
                        allDetected = new Radar2[detectedCount + userRadarCount];
                    } else {
                        allDetected = new Radar2[detectedCount];
                    }

                    // Database results go first, and live radars fill the remaining slots after
                    // them.
                    System.arraycopy(radars, 0, allDetected, 0, detectedCount);
                    if (preferences.getBoolean("enableLiveKey", true)) {

                        try {

                            // Copies the list's Object[] element by element into the Radar2 array.
                            // Any exception is swallowed, and the cycle goes on with what was
                            // copied.
                            System.arraycopy(liveRadars.toArray(), 0, allDetected, detectedCount, liveRadars.size());
                        } catch (Exception ex) {

                        }
                    }

                    // Keeps the radar that passes shouldAlert and is closest by
                    // radarFilter.distance. The filter receives the cancel time for the radar's
                    // position, which is null if it was never cancelled. It also receives the
                    // setting stored under the radar's own preference key, parsed as an integer,
                    // with "0" when unset.
                    for (Radar2 radar : allDetected) {
                        if (radarFilter.shouldAlert(
                                radar,
                                position,
                                bearing,
                                speed,
                                recentCancels.get(radar.position),
                                Integer.parseInt(preferences.getString(radar.getNotificationPreferenceKey(), "0")),
                                120_000L
                        ) && (nearestRadar == null
                                || radarFilter.distance(radar, position, bearing) < radarFilter.distance(nearestRadar, position, bearing))) {
                            nearestRadar = radar;
                        }
                    }


                    // Clearing lastAlertPosition when nothing qualifies lets the same radar alert
                    // again on a later approach.
                    if (nearestRadar == null) {

                        lastAlertPosition = null;
                    } else if (!nearestRadar.position.equals(lastAlertPosition)) {

                        // Only a new nearest position reaches this point. From Android 6, drawing
                        // the dialog over other apps needs permission, so without it the user is
                        // sent to the permission activity instead. lastAlertPosition is set either
                        // way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                getPerm(nearestRadar, position);

                            } else {
                                RadarDetectedDialogManager.openRadar(nearestRadar);
                                Log.d("RadarDetectionService", " open dialog ");
                            }
                        } else {
                            RadarDetectedDialogManager.openRadar(nearestRadar);
                            Log.d("RadarDetectionService", " open dialog ");
                        }
                        lastAlertPosition = nearestRadar.position;
                    }

                    // 5000 ms times the multiplier from the search, which gives between 5 s and
                    // 160 s.
                    long milis = 5000 * sleepMultiplier;
                    Log.d("RadarDetectionService", "Going sleep for " + milis);
                    Thread.sleep(milis);
                    Log.d("RadarDetectionService", "Woked up");
                }
            } catch (InterruptedException ex) {
                // Reached when stopDetection interrupts a sleep, whether in the wait for a first
                // fix or between cycles.
                Log.d("RadarDetectionService", "Interrupted");
            } finally {
                if (radarDb != null) {
                    radarDb.release();
                }
            }
        }

    }

    /**
     * Starts RequestPermisionsActivity with FLAG_ACTIVITY_NEW_TASK, because a service has no task
     * of its own. It carries nearestRadar as Gson JSON under radar_bean, and that radar's LatLng
     * as marshalled Parcel bytes under radar_location.
     */
    private void getPerm(Radar2 radar, LatLng latLng) {
        Gson jsonParser = new Gson();
        Intent intent = new Intent(getApplicationContext(), RequestPermisionsActivity.class);

        intent.putExtra("radar_bean", jsonParser.toJson(nearestRadar, Radar2.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Parcel parcel = Parcel.obtain();
        nearestRadar.position.writeToParcel(parcel, 0);
        // marshall copies the parcel's contents into a new array, so the parcel can be recycled
        // right after.
        byte[] bytes = parcel.marshall();
        intent.putExtra("radar_location", bytes);
        parcel.recycle();
        RadarDetectionService.this.startActivity(intent);
    }

    /**
     * Asks for the live radars around the position only while enableLiveKey is on (default true).
     * The answer arrives on radarCallback.
     */
    public void fetchLiveRadars(LatLng position, SharedPreferences pref) {
        if (pref.getBoolean("enableLiveKey", true)) {
            LiveRadarRequest liveRadarRequest = new LiveRadarRequest();
            liveRadarRequest.latitude = position.latitude;
            liveRadarRequest.longitude = position.longitude;
            try {
                radarApi.liveRadars(liveRadarRequest).enqueue(this.radarCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop ends detection before stopSelf, and the following onDestroy calls stopDetection
            // a second time.
            if ("com.fentelin.action.STOP_SERVICE".compareTo(intent.getAction()) == 0) {
                isRunning = false;
                stopDetection();
                stopSelf();
            }
            if ("com.fentelin.action.RADAR_CANCEL".compareTo(intent.getAction()) == 0) {
                // A cancel stores the current time for the radar's position, which DetectionThread
                // hands to the filter on later cycles. Malformed JSON is ignored.
                if (intent.hasExtra("com.fentelin.detectedRadarCancel")) {
                    try {
                        Radar2 cancelled = new Radar2(new JSONObject(intent.getStringExtra("com.fentelin.detectedRadarCancel")));
                        recentCancels.put(cancelled.position, System.currentTimeMillis());
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    /**
     * A successful answer replaces userRadars. A failure or an error code leaves the previous list
     * in place.
     */
    public Callback<LiveRadarResponse> radarCallback = new Callback<LiveRadarResponse>() {
        @Override
        public void onResponse(Call<LiveRadarResponse> call, Response<LiveRadarResponse> response) {
            if (response.isSuccessful()) {
                populateRadarMarkers(response.body(), isRunning);
            }
        }

        @Override
        public void onFailure(Call<LiveRadarResponse> call, Throwable t) {

        }
    };

    /**
     * Handles the reply to a report from requestRadars the same way as a live answer.
     * ConfigResponse is passed where a LiveRadarResponse is taken.
     */
    public Callback<ConfigResponse> radarDetailCallback = new Callback<ConfigResponse>() {


        @Override
        public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response) {
            if (response.isSuccessful() && response.body() != null) {
                if (response.body() != null) {
                    populateRadarDetailMarkers(response.body(), true);
                }
            }
        }

        @Override
        public void onFailure(Call<ConfigResponse> call, Throwable t) {

        }
    };

    // The answer to a report holds the live radars around it, the report included.
    private void populateRadarDetailMarkers(ConfigResponse radars, boolean checkLiveKey) {
        populateRadarMarkers(radars, checkLiveKey);
    }

    // Replaces userRadars with the radars of the answer; a report of type t shows as live type t + 10.
    private void populateRadarMarkers(LiveRadarResponse radars, boolean checkLiveKey) {
        // A missing body or radar list keeps the previous userRadars.
        if (radars == null || radars.radars == null) {
            return;
        }
        List<Radar2> live = new ArrayList<>();
        for (LiveRadarResponse.LiveRadar report : radars.radars) {
            Radar2 radar = new Radar2();
            radar.position = new LatLng(report.latitude, report.longitude);
            radar.type = (short) (report.type + 10);
            live.add(radar);
        }
        // Assigned in one step, and DetectionThread keeps its own reference for the whole cycle,
        // so it never sees a half-filled list.
        userRadars = live;
    }

    public class ServiceBinder extends Binder {
        /**
         * Gives a bound client direct access to this instance and its public fields.
         */
        public RadarDetectionService getService() {
            return RadarDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Retrofit retrofit;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // From Android 8 a notification needs a channel. Its id is the text of the same number
        // used as the foreground notification id, with low importance, no sound and no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(String.valueOf(133723625),
                    getString(R.string.appName),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), String.valueOf(133723625));
        }


        String label = getString(R.string.close);
        // Tapping Close broadcasts STOP_SERVICE, which the StopReceiver registered below handles.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1.
        PendingIntent intent = PendingIntent.getBroadcast(getBaseContext(),
                1, new Intent("com.fentelin.action.STOP_SERVICE").putExtra("status", true), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_close_black_24dp, label, intent).build();


        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setOngoing(true);
        String msg = getString(R.string.notificationOn);
        builder.setTicker(msg);
        long when = System.currentTimeMillis();
        builder.setWhen(when);
        Intent notificationIntent = new Intent(this, RadarMapActivity.class);


        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0));
        builder.setContentTitle(getString(getApplicationInfo().labelRes));
        builder.setContentText(getString(R.string.notificationOn));
        // no sound: setSound(null) also sets the default stream and sonification attributes
        builder.setSound(null);
        builder.addAction(action);
        // Goes foreground before the slower setup that follows.
        startForeground(133723625, builder.build());

        final long updateDate = System.currentTimeMillis();
        // Refreshes the configuration when more than 86,400,000 ms (24 h) have passed since the
        // stored time. The default 0 makes the first start always refresh.
        if (updateDate > preferences.getLong("configurationLastUpdate", 0) + 24 * 60 * 60 * 1000) {
            if (updateTask != null) {
                updateTask.cancel(false);
                updateTask = null;
            }
            updateTask = new RadarUpdateTask(new RadarsTaskListener() {

                @Override
                public void onCancelled(RadarsBaseTask<?, ?, ?> task) {
                    updateTask = null;
                }

                @Override
                public void onFinished(RadarsBaseTask<?, ?, ?> task, Object body) {
                    // Stores the start time captured above, not the finishing time. Failure or
                    // cancel stores nothing, so the next onCreate tries again.
                    preferences.edit().putLong("configurationLastUpdate", updateDate).apply();
                    updateTask = null;
                }

                @Override
                public void onFailed(RadarsBaseTask<?, ?, ?> task, int blockIndex, Exception e) {
                    updateTask = null;
                }

                @Override
                public void onProgress(RadarsBaseTask<?, ?, ?> task, int progress) {

                }
            }, this);
            updateTask.execute(getString(R.string.configurationUrl));
        }
        retrofit = new Retrofit.Builder().
                baseUrl(getString(R.string.kazaaliveApiUrl))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        radarApi = retrofit.create(RadarApi.class);
        // With GPS off, a dialog activity asks the user to enable it. Detection still starts and
        // uses whatever location arrives.
        if (!LocationHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent sintent = new Intent(this, GpsDialogActivity.class);
            sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sintent);
        }
        LocationHelper.requestLocation(2000L, 30.0f, this);
        LocationHelper.addGpsListener(this);
        providerName = LocationHelper.getBestProvider();
        // Must be true before the thread starts, because run loops only while isRunning holds.
        isRunning = true;
        // Any earlier thread is interrupted and dropped before a new one starts.
        if (detectionThread != null) {
            if (detectionThread.isAlive()) {
                detectionThread.interrupt();
            }
            detectionThread = null;
        }
        detectionThread = new DetectionThread();
        detectionThread.start();
        showStatusNotification(true);
        Intent intent2 = new Intent("com.fentelin.action.SERVICE_NOTIFICATION");
        intent2.putExtra("status", true);
        // the widget is a manifest receiver: from API 26 it gets only broadcasts aimed at the app
        intent2.setPackage(getPackageName());
        sendBroadcast(intent2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these two actions to the
            // receiver.
            registerReceiver(actionReceiver, cancelFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(actionReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, cancelFilter);
            registerReceiver(actionReceiver, stopFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the whole teardown, even after a stop broadcast already did; see stopDetection.
        stopDetection();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Kept only as the fallback used when LocationHelper has no last location.
        this.lastLocation = location;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same cancel handling as StopReceiver, for cancels that arrive as a start intent.
        if (intent != null && intent.hasExtra("com.fentelin.detectedRadarCancel")) {
            try {
                Radar2 cancelled = new Radar2(new JSONObject(intent.getStringExtra("com.fentelin.detectedRadarCancel")));
                this.recentCancels.put(cancelled.position, System.currentTimeMillis());
            } catch (JSONException ignored) {
            }
        }
        // A start that arrives after detection stopped ends the service at once instead of keeping
        // it alive.
        if (RadarDetectionService.isRunning) {
            return START_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onGpsStatusChanged(int statusCode) {

    }

}
