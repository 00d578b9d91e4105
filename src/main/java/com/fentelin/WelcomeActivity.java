/*
 * Runs the first-launch welcome screen and adds a WelcomeFragment unless one is being restored. On
 * API 23 and later it asks for location permissions when fine location, coarse location or
 * SYSTEM_ALERT_WINDOW is not granted. Otherwise it checks GPS and shows a dialog that closes the
 * activity when LocationHelper reports GPS unavailable. After the permission answer it repeats the
 * GPS check for a granted fine-location result, then opens the overlay settings if drawing over
 * apps is not allowed. proceed, reached through WelcomeInterface, records acceptance under the
 * "license" preference and moves on to FirstRadarsDownloadActivity.
 */
package com.fentelin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.radar.BaseActivity;
import app.welcome2.WelcomeFragment;
import app.welcome2.WelcomeInterface;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity implements WelcomeInterface {

	public WelcomeActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_activity);

		// A recreated screen gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			Fragment fragment = new WelcomeFragment();
			fragmentTransaction.add(R.id.content, fragment, null);
			fragmentTransaction.commit();
		}

		if (Build.VERSION.SDK_INT >= 23
				&& (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED)) {

			// Only the two location permissions are requested here. Overlay access goes through
			// the settings screen opened in onRequestPermissionsResult.
			ArrayList<String> permissions = new ArrayList<>();

			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissions.size() > 0) {
				String[] permissionsArray = new String[permissions.size()];
				permissions.toArray(permissionsArray);

				// 12112 is the code that onRequestPermissionsResult checks for.
				requestPermissions(permissionsArray, 12112);
			}
		} else {
			// Both the dialog's single button and cancelling it finish the activity, so without
			// GPS the welcome flow ends here.
			if (LocationHelper.checkGpsAvailable(this) == false) {
				new AlertDialog.Builder(this).setCancelable(true)
					.setTitle(R.string.noGpsDialogTitle)
					.setMessage(R.string.noGpsDialogMessage)
					.setPositiveButton(R.string.noGpsDialogButton, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create().show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 12112) {
			for (int i = 0; i < permissions.length; i++) {
				// The GPS dialog follows only a granted fine-location result. A denial shows
				// nothing and falls through to the overlay check.
				if (permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					if (LocationHelper.checkGpsAvailable(this) == false) {
						new AlertDialog.Builder(this).setCancelable(true)
							.setTitle(R.string.noGpsDialogTitle)
							.setMessage(R.string.noGpsDialogMessage)
							.setPositiveButton(R.string.noGpsDialogButton, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							}).create().show();
					}
				}
			}
		}
		
		// This runs for every request code and result, including denials, so the overlay settings
		// open whenever the app still cannot draw over other apps. startActivity here brings no
		// result callback.
		if (Build.VERSION.SDK_INT >= 23)
			if (!Settings.canDrawOverlays(this))
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
	}

	@Override
	public void proceed() {
		// commit writes synchronously, so the flag is stored before the next screen starts. Widget
		// reads "license" to decide whether a tap opens this screen.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("license", true).commit();
		
		Intent intent = new Intent(WelcomeActivity.this, FirstRadarsDownloadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Finishing after the start removes the welcome screen from the back stack.
		finish();
	}

}
