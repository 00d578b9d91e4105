/*
 * Sets up the radar sound settings screen. Every sound preference registered in onCreate sends its
 * clicks here, and each click opens a multi-select dialog fragment. That dialog gets the clicked
 * preference's key and title plus one shared pair of entry and value arrays, so every sound
 * preference offers the same choices.
 */
package app.preferences;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.settings.MultiSelectDialogFragment;
import app.radar.BaseActivity;

import com.fentelin.R;

public class RadarSoundsPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    public RadarSoundsPreferenceFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.radars_sounds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference preference;

        // Each findPreference result below is used without a null check, so each of these eleven
        // keys has to be present in R.xml.radars_sounds.
        preference = findPreference("soundFixedRadar");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundMobileRadar");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundTrafficLightRadar");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundSectionRadar");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundPoliceControl");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundTypeDangerousPoint");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundLiveMobile");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundLiveHelicopter");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundLiveAccident");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundLiveTraffic");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("soundLivePoliceControl");
        preference.setOnPreferenceClickListener(this);

        // The two category headers get upper-cased titles built from string resources.
        preference = findPreference("radarSounds");
        preference.setTitle(getString(R.string.radars_sounds).toUpperCase());

        preference = findPreference("radarLiveSounds");
        preference.setTitle(getString(R.string.radarLiveSounds).toUpperCase());

        // Show the section title in the action bar
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.radars_sounds);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key;
        String title;

        title = preference.getTitle().toString();
        key = preference.getKey();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        MultiSelectDialogFragment newFragment;
        Bundle args;

        // A dialog still shown under the "dialog" tag is removed in the same transaction that
        // shows the new one, so two sound dialogs are not stacked. addToBackStack lets Back pop
        // the dialog.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        String[] values;
        String[] entries;

        // Every key reads the same two arrays, so the dialog tells the preferences apart only
        // through the "key" and "title" arguments.
        entries = getResources().getStringArray(R.array.radar_sounds_preferences_entries);
        values = getResources().getStringArray(R.array.radar_sounds_preferences_values);

        newFragment = new MultiSelectDialogFragment();
        args = new Bundle();
        args.putString("key", key);
        args.putString("title", title);
        args.putStringArray("entries", entries);
        args.putStringArray("values", values);
        newFragment.setArguments(args);
        // show commits the transaction built above and tags the dialog "dialog" so the next click
        // can find and remove it.
        newFragment.show(ft, "dialog");

        // Returning false reports the click as not handled by this listener.
        return false;
    }
}
