package com.fentelin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.radar.BaseActivity;

/**
 * Overlay with five live report buttons. It closes after any tap or after 10 seconds, whichever
 * comes first.
 */
public class LiveReportActivity extends BaseActivity {

   public ImageButton trafficButton;
   public ImageButton mobileButton;
   public ImageButton helicopterButton;
   public ImageButton accidentButton;
   public ImageButton policeButton;
   public TextView liveReportTimer;
   public RadarDetectionService detectionService;
   /**
    * flag to check if the report activity is bond to the service
    */
   public boolean serviceBound = false;
   /** whether onStart bound the service, so onStop unbinds it even before it connected */
   public boolean bindRequested = false;


   // the connection that handles service <-> activity binding procedures
   public ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name,IBinder service) {
         // cast the IBinder and get RadarDetectionService instance
         RadarDetectionService.ServiceBinder binder = (RadarDetectionService.ServiceBinder) service;
         // Only the binder from RadarDetectionService is expected here. Any other binder fails
         // this cast.
         detectionService = binder.getService();
         serviceBound = true;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. The service reference stays, but the buttons check
         // serviceBound, not null.
         serviceBound = false;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_live_report);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // get the live report buttons
      trafficButton = (ImageButton) findViewById(R.id.ibLiveTraffic);
      mobileButton = (ImageButton) findViewById(R.id.ibLiveMobile);
      helicopterButton = (ImageButton) findViewById(R.id.ibLiveHelicopter);
      accidentButton = (ImageButton) findViewById(R.id.ibLiveAccident);
      policeButton = (ImageButton) findViewById(R.id.ibLivePolice);
      // get the live report timer view
      liveReportTimer = (TextView) findViewById(R.id.idtimer);


      // bind listeners to the live report buttons
      trafficButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // If the service is not bound yet, the report is dropped, but the activity still
            // closes.
            if (serviceBound) {
               detectionService.requestRadars(43);
            }
            finish();
         }
      });
      mobileButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (serviceBound) {
               detectionService.requestRadars(40);
            }
            finish();
         }
      });
      helicopterButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (serviceBound) {
               detectionService.requestRadars(41);
            }
            finish();
         }
      });
      accidentButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (serviceBound) {
               detectionService.requestRadars(42);
            }
            finish();
         }
      });
      policeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (serviceBound) {
               detectionService.requestRadars(44);
            }
            finish();
         }
      });

      // set the initial 10 seconds count down
      final int liveReportCountDownSeconds = 10;
      // Shows 10 right away, because the first tick may already report 9.
      liveReportTimer.setText(String.valueOf(liveReportCountDownSeconds));
      // count down timer for the overlay
      new CountDownTimer((long)liveReportCountDownSeconds * 1000,1000) {

         @Override
         public void onTick(long millisUntilFinished) {
            // Integer division truncates, for example 9999 ms shows 9 and 999 ms shows 0.
            liveReportTimer.setText(String.valueOf(millisUntilFinished / 1000));
         }

         @Override
         public void onFinish() {
            // finish the activity
            finish();
         }
      }.start();
   }

   @Override
   public void onStart() {
      // Binds only while the service is already running, so BIND_AUTO_CREATE does not start the
      // service just for this screen.
      if (RadarDetectionService.isRunning) {
         // bind to service to activate direct access to
         //   the service methods on click
         Intent serviceIntent = new Intent(this,RadarDetectionService.class);
         bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
         bindRequested = true;
      }
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();

      // disconnect this activity from the service
      try {
         // Clearing the flags keeps a later onStop from unbinding twice. Exceptions from
         // unbindService are ignored.
         if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
         }
      }
      catch (Exception e) {
         // not bound
         // do nothing here
      }
   }
}
