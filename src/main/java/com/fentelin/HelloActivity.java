/*
 * Shows a license-acceptance screen whose message text can contain clickable links. Pressing the
 * next button stores a true "license" flag in the default shared preferences, opens
 * FirstRadarsDownloadActivity and closes this screen. On creation it also asks LocationHelper
 * whether GPS is available. If it is not, a dialog offers the system location settings, and
 * cancelling that dialog closes the activity.
 */
package com.fentelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.radar.BaseActivity;

public class HelloActivity extends BaseActivity implements View.OnClickListener {
  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.buttonNext) {
      SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // commit() writes synchronously, so the flag is saved before the next activity starts.
      defaultSharedPreferences.edit().putBoolean("license",true).commit();
      startActivity(new Intent(this, FirstRadarsDownloadActivity.class));
      // Finishing removes this screen from the back stack, so pressing back in the next screen
      // does not return here.
      finish();
    }
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.hello);
    findViewById(R.id.buttonNext).setOnClickListener(this);
    TextView textView = (TextView) findViewById(R.id.message);
    textView.setText(R.string.acceptLicense);
    // Without LinkMovementMethod, links in the license text would show but not respond to taps.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    // Ask the user to turn on GPS when it is off
    if (!LocationHelper.checkGpsAvailable(this)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true);
      builder.setTitle(R.string.noGpsDialogTitle);
      builder.setMessage(R.string.noGpsDialogMessage);
      builder.setPositiveButton(R.string.noGpsDialogButton, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The positive button leaves this activity open. Only a cancel of the dialog finishes
          // it.
          startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      builder.create().show();
    }
  }
}
