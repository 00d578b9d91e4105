/*
 * Settings screen that builds its preferences from the radar notifications XML, shows the titles
 * of its two notification preferences in upper case and sets the action bar title; the host must
 * be a BaseActivity with a support action bar.
 */
package app.preferences;

import android.os.Bundle;

import androidx.preference.Preference;

import com.fentelin.R;

import app.radar.BaseActivity;

/**
 * Settings screen for radar notifications
 */
public class RadarNotificationsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.radar_notifications);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These lookups rely on onCreatePreferences having run inside super.onCreate; a key
        // missing from the XML would give null here.
        findPreference("radarNotifications").setTitle(getString(R.string.radarNotifications).toUpperCase());
        findPreference("radarLiveNotifications").setTitle(getString(R.string.radarLiveNotifications).toUpperCase());

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.radarNotifications);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves the click to the preference's default handling.
        return false;
    }
}
