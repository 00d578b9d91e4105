/*
 * Hosts the detected-radar dialog over a transparent layout. Once the billing connection reports a
 * good result, it adds a RadarDialogFragment to R.id.content, passing the intent's "radar_bean"
 * JSON and marshalled "radar_location" bytes as arguments. Tapping the root view decodes the same
 * extras into a Radar2 and sends its JSON to RadarDetectionService under
 * "com.fentelin.detectedRadarCancel". It then stops the fragment's radar if one was added,
 * restores audio through RadarSoundManager and finishes. The activity also finishes on a
 * "com.fentelin.transparentactivity.finish" broadcast received while it is resumed, or when the
 * fragment calls onRadarPassed.
 */
package com.fentelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import com.android.billingclient.api.BillingResult;
import com.google.gson.Gson;

import app.billing.BillingCallback;
import app.billing.BillingHelper;
import app.radar.BaseActivity;
import app.radar.model.Radar2;
import radar.dialog.RadarDialogFragment;

public class TransparentActivity extends BaseActivity implements RadarDialogFragment.RadarCallback {
	
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
					
			// Only the finish action closes the activity, and the filter built in onResume
			// registers just that action.
			if ("com.fentelin.transparentactivity.finish".compareTo(action) == 0) {
				TransparentActivity.this.finish();
			}
		}
	};
	
	public RadarDialogFragment radarFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transparent_activity);
		
		Log.d("RadarDetectionService", "Launched activity");

		// The fragment is added from the billing callback, so nothing shows until setup finishes.
		// When BillingHelper.isResultOk rejects the result, no fragment is added, but a tap on the
		// root still runs the cancel path.
		BillingHelper.connect(this, new BillingCallback() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (BillingHelper.isResultOk(TransparentActivity.this, result, false)) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					String radarBeanJson = getIntent().getStringExtra("radar_bean");
					byte[] radarLocationMarshaled = getIntent().getByteArrayExtra("radar_location");

					// Create the radar fragment and pass it the detected radar data
					RadarDialogFragment fragment = new RadarDialogFragment();
					Bundle args = new Bundle();
					args.putString("radar_bean", radarBeanJson);
					args.putByteArray("radar_location", radarLocationMarshaled);
					fragment.setArguments(args);

					// Kept so the root click handler can stop the radar. It stays null until
					// billing setup succeeds, which is why the handler checks it first.
					radarFragment = fragment;
					
					fragmentTransaction.add(R.id.content, fragment, null);
					fragmentTransaction.commit();
				}
			}

			@Override
			public void onBillingDisconnected() {}
		});

		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
		
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String radarBeanJson = getIntent().getStringExtra("radar_bean");
				
				Gson parser = new Gson();
				Radar2 detectedRadar = parser.fromJson(radarBeanJson, Radar2.class);

				byte[] radarLocationMarshaled = getIntent().getByteArrayExtra("radar_location");
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(radarLocationMarshaled, 0,	radarLocationMarshaled.length);
				parcel.setDataPosition(0);
				// This is the same decoding the fragment receives as arguments: JSON for the
				// fields, then the LatLng read back from a rewound parcel.
				detectedRadar.position = LatLng.CREATOR.createFromParcel(parcel);
				parcel.recycle();

				Intent intent = new Intent(TransparentActivity.this, RadarDetectionService.class);
                intent.putExtra("com.fentelin.detectedRadarCancel", detectedRadar.toJson().toString());
                // startService can throw IllegalArgumentException. Catching it lets the tap still
                // stop the radar, restore audio and finish.
                try {
                	startService(intent);
                } catch (IllegalArgumentException e) {
                	String message = e.getMessage();
                	if (message != null) {
                		// the failure is ignored
                	}
                }

				if (radarFragment != null)
					radarFragment.stopRadar();

				RadarSoundManager.getInstance(TransparentActivity.this).restoreAudio();

				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume and removed here, so the finish broadcast only
		// takes effect while the activity is in the foreground. The two calls must stay paired, or
		// unregisterReceiver throws.
		unregisterReceiver(finishReceiver);
		Log.d("RadarDetectionService", "Paused activity");
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter;

		filter = new IntentFilter("com.fentelin.transparentactivity.finish");

		registerReceiver(finishReceiver, filter);

	}

	@Override
	public void onRadarPassed() {
		finish();
	}

}
