/*
 * Shows a transparent layout and, on API 23 and later, sends the user to the system
 * overlay-permission screen when the app cannot draw over other apps. When that screen returns, or
 * a permission request with code 234 reports SYSTEM_ALERT_WINDOW granted, it rebuilds a Radar2
 * from two extras of its launching intent and hands it to RadarDetectedDialogManager.openRadar.
 * The extras are a JSON string under "radar_bean" and a marshalled LatLng parcel under
 * "radar_location". Both result paths repeat the same decoding steps, so a change to the extra
 * format has to be made in each.
 */
package com.fentelin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;

import com.google.gson.Gson;

import app.radar.BaseActivity;
import app.radar.model.Radar2;

public class RequestPermisionsActivity extends BaseActivity {

	public RequestPermisionsActivity() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Back from the overlay settings with the permission granted, the radar reopens from the extras.
		if (Settings.canDrawOverlays(this)) {
			String radarBeanJson = getIntent().getStringExtra("radar_bean");

			Gson parser = new Gson();
			// Gson fills the Radar2 fields from the JSON, and position is then set from the
			// separate byte extra.
			Radar2 detected2 = parser.fromJson(radarBeanJson, Radar2.class);

			byte[] radarLocationMarshaled = getIntent().getByteArrayExtra("radar_location");
			Parcel p = Parcel.obtain();
			// The bytes are expected to be a marshalled LatLng parcel. setDataPosition(0) rewinds
			// the parcel, which unmarshall leaves positioned after the copied bytes, so
			// createFromParcel reads from the start.
			p.unmarshall(radarLocationMarshaled, 0, radarLocationMarshaled.length);
			p.setDataPosition(0);
			detected2.position = LatLng.CREATOR.createFromParcel(p);
			// recycle hands the pooled Parcel back once the LatLng has been built from it.
			p.recycle();

			RadarDetectedDialogManager.openRadar(detected2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transparent_activity);
		
		// The settings screen's return lands in onActivityResult, which checks the overlay
		// permission itself rather than the request code or result code.
		if (Build.VERSION.SDK_INT >= 23)
			if (!Settings.canDrawOverlays(this))
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 4556);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permissions and results are paired by index. A radar is opened only for a
		// SYSTEM_ALERT_WINDOW entry that was granted.
		if (requestCode == 234) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					String radarBeanJson = getIntent().getStringExtra("radar_bean");

					Gson parser = new Gson();
					Radar2 detected2 = parser.fromJson(radarBeanJson, Radar2.class);

					byte[] radarLocationMarshaled = getIntent().getByteArrayExtra("radar_location");
					Parcel p = Parcel.obtain();
					p.unmarshall(radarLocationMarshaled, 0, radarLocationMarshaled.length);
					p.setDataPosition(0);
					detected2.position = LatLng.CREATOR.createFromParcel(p);
					p.recycle();

					RadarDetectedDialogManager.openRadar(detected2);
				}
			}
		}
	}

}
