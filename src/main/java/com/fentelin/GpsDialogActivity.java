package com.fentelin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.radar.BaseActivity;

/**
 * Asks the user to enable GPS. The dialog appears only when the GPS provider is disabled;
 * otherwise the activity closes at once.
 */
public class GpsDialogActivity extends BaseActivity
   implements DialogInterface.OnClickListener,DialogInterface.OnCancelListener {


   /**
    * A cancelled dialog closes the activity too, so the activity does not stay open without it.
    */
   @Override
   public void onCancel(DialogInterface dialog) {
      finish();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
        switch (which) {
           case DialogInterface.BUTTON_POSITIVE:
              // If the location settings screen cannot be started, this falls back to the general
              // settings screen.
              try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
              catch (Exception e) {
                 String message = e.getMessage();
                 if (message != null) {
                    // the message is not used
                    int gah = 0;
                 }
                 // if the location sources settings can not be found
                 startActivity(new Intent(Settings.ACTION_SETTINGS));
              }
              break;
           default:
      }
      // Every button, cancel included, closes this activity after it is handled.
      finish();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         // gps service not enabled, show dialog to set
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setCancelable(false);
         builder.setTitle(R.string.gpsDialogTitle);
         // use the custom GPS layout as the dialog view
         builder.setView(R.layout.layout_dialog_gps);
         // add the GPS icon to the title container
         builder.setIcon(R.drawable.icon_gps);

         // ok button and click listener
         builder.setPositiveButton(android.R.string.ok,this);
         // cancel button and click listener
         builder.setNegativeButton(android.R.string.cancel,this);
         // cancel listener
         builder.setOnCancelListener(this);

         // Built only after the title, icon, custom layout, both buttons and the cancel listener
         // are set.
         AlertDialog dialog = builder.create();
         // show
         dialog.show();
      } else {
         // GPS is already on: nothing to ask
         finish();
      }
   }
}
