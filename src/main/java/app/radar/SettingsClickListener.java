/*
 * Each click starts the system-wide Settings screen through an ACTION_SETTINGS intent launched
 * from the stored activity; nothing is passed to it or read back.
 */
package app.radar;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.fentelin.RadarMapActivity;

/**
 * Listener opens the Android settings screen
 */
public class SettingsClickListener implements View.OnClickListener {
    public final RadarMapActivity activity;

    public SettingsClickListener(RadarMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
