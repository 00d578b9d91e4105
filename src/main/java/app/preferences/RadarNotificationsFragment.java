package app.preferences;

import android.os.Bundle;

import androidx.preference.Preference;

import com.fentelin.R;

import app.base.BasePreferenceActivity;

/**
 * Settings screen for radar notifications
 */
public class RadarNotificationsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        M0(R.xml.radar_notifications);
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        // Both texts are upper-cased copies of their string resources, using the default locale.
        i("radarNotifications").L(R(R.string.radarNotifications).toUpperCase());
        i("radarLiveNotifications").L(R(R.string.radarLiveNotifications).toUpperCase());

        ((BasePreferenceActivity)v()).X().d(R.string.radarNotifications);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false marks the click as not handled here.
        return false;
    }
}
