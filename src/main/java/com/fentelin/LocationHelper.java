package com.fentelin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocationHelper {

	public static volatile Location lastLocation;
	public static volatile long lastLocationTime;
	public static LocationManager locationManager;

	public static Map<LocationCallback, LocationForwarder> locationCallbacks = Collections.synchronizedMap(new HashMap<LocationCallback, LocationForwarder>());
	public static Set<GpsStatusCallback> gpsCallbacks = Collections.synchronizedSet(new HashSet<GpsStatusCallback>());
	//0 = GPS off, 1 = GPS on without a fix, 2 = GPS fix
	public static volatile int gpsStatus;

	public static class GpsUnavailableException extends Exception {
		public GpsUnavailableException() {
			super("GPS features not available");
		}
	}

	public static void init(Context context) throws GpsUnavailableException {
		// Assigned before the availability check, which reads this field through getBestProvider.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(!checkGpsAvailable(context)) throw new GpsUnavailableException();
		//check to see if we have a cached location
		for(String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Keeps the newest fix across providers, and keeps an earlier lastLocation if it is
			// newer. lastLocationTime is left alone, so a cached location never counts as a recent
			// fix.
			if(location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
				lastLocation = location;//reuse the latest location
			}
		}
		//check for GPS status
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			setGpsStatus(1);
		} else {
			setGpsStatus(0);
		}
	}

	//determine if GPS is available
	public static boolean checkGpsAvailable(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean gpsAvailable = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		if(gpsAvailable) {//if they have GPS, let's test to see if we can turn on the listener
			try {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				String provider = getBestProvider();
				// Registering and removing at once only probes whether updates may be requested.
				// Any exception, such as a SecurityException without location permission, counts
				// as unavailable.
				locationManager.requestLocationUpdates(provider, 1000, 10, locationListener);
				locationManager.removeUpdates(locationListener);
				gpsAvailable = true;
			} catch(Exception ex) {
				gpsAvailable = false;
			}
		}
		return gpsAvailable;
	}

	//get the best provider
	public static String getBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		// Only enabled providers are considered; with none enabled this falls back to GPS, which
		// may still be off.
		String provider = locationManager.getBestProvider(criteria, true);
		if(provider == null || provider.length() <= 0) provider = LocationManager.GPS_PROVIDER;
		return provider;
	}

	//add GPS listener
	public static void addGpsListener(GpsStatusCallback listener) {
		try {
			// The system listener is registered only for the first callback. Where the platform
			// refuses it, the callback is still kept and hears of the fixes from LocationForwarder.
			if(gpsCallbacks.isEmpty()) {
				locationManager.addGpsStatusListener(gpsStatusListener);
			}
		} catch(Exception ex) {
		}
		gpsCallbacks.add(listener);
	}

	//remove GPS listener
	public static void removeGpsListener(GpsStatusCallback listener) {
		gpsCallbacks.remove(listener);
		// Unregisters once the last callback is gone; fails where addGpsListener's registration failed.
		try {
			if(gpsCallbacks.isEmpty()) locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch(Exception ex) {
		}
	}

	//implement GPS status listener
	public static final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch(event) {
				case GpsStatus.GPS_EVENT_STARTED:
					setGpsStatus(1);
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					setGpsStatus(0);
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					setGpsStatus(2);
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					//treat a location received within the last 5 seconds as a fix
					if(System.currentTimeMillis() - lastLocationTime < 5000L)
						setGpsStatus(2);
					else setGpsStatus(1);
					break;
			}
		}
	};

	public static class LocationForwarder implements LocationListener {
		public LocationCallback callback = null;
		public LocationForwarder(LocationCallback callback) {
			this.callback = callback;
		}
		@Override public void onLocationChanged(Location location) {
			lastLocation = location;
			// This time feeds the 5 second fix check in gpsStatusListener.
			lastLocationTime = System.currentTimeMillis();
			// a location just received is a fix, as in the satellite status check above
			setGpsStatus(2);
			if(callback != null) callback.onLocationChanged(location);
		}
		@Override public void onStatusChanged(String s, int i, Bundle bundle) {}
		// a GPS provider switched on or off is reported as the status listener would report it
		@Override public void onProviderEnabled(String s) {
			if(LocationManager.GPS_PROVIDER.equals(s)) setGpsStatus(1);
		}
		@Override public void onProviderDisabled(String s) {
			if(LocationManager.GPS_PROVIDER.equals(s)) setGpsStatus(0);
		}
	};

	//listener used only to test whether location updates can be requested
	public static final LocationListener locationListener = new LocationListener() {
		@Override public void onLocationChanged(Location location) {
		}
		@Override public void onStatusChanged(String s, int i, Bundle bundle) {
		}
		@Override public void onProviderEnabled(String s) {
		}
		@Override public void onProviderDisabled(String s) {
		}
	};

	public static void requestLocation(final long minTime, final float minDistance, LocationCallback callback) {
		LocationForwarder listener = new LocationForwarder(callback);
		// Keyed by callback so removeLocationListener can find the forwarder. If the request below
		// throws, the entry stays and removal still works.
		locationCallbacks.put(callback, listener);
		String provider = getBestProvider();
		try {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		} catch(Exception ex) {
		}
	}

	public static void removeLocationListener(LocationCallback callback) {
		LocationForwarder listener = locationCallbacks.get(callback);
		locationCallbacks.remove(callback);
		if(listener != null) {
			locationManager.removeUpdates(listener);
			listener.callback = null;//remove the circular link so we can release resources
		}
	}

	public interface LocationCallback {
		void onLocationChanged(Location location);
	}

	public interface GpsStatusCallback {
		void onGpsStatusChanged(int event);
	}

	public static void setGpsStatus(int status) {
		// Callbacks fire only on a change and receive the status 0, 1 or 2, not a GpsStatus event
		// code.
		if(LocationHelper.gpsStatus != status) {
			LocationHelper.gpsStatus = status;
			//notify any callbacks
			for(GpsStatusCallback c : gpsCallbacks) {
				c.onGpsStatusChanged(status);
			}
		}
	}

}
