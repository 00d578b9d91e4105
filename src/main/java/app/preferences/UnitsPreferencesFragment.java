/*
 * Shows the units choice with the selected label as its summary. On a change it pushes the chosen
 * value to ActivityHelper as the speed units. The change listener is registered in onResume and
 * removed in onPause, so changes are handled only while the screen is resumed. onResume also
 * refreshes the summary for any change made in the meantime.
 */
package app.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;

import app.radar.ActivityHelper;
import app.radar.BaseActivity;
import com.fentelin.R;

public class UnitsPreferencesFragment extends BasePreferenceFragment implements OnSharedPreferenceChangeListener {

    public ListPreference unitsPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.units);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Found only after super.onCreate has inflated the units screen through
        // onCreatePreferences.
        unitsPreference = findPreference("unitsPreference");

        ActionBar actionBar = ((BaseActivity) requireActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.units);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry is null when no value is stored or the stored value matches no entry; the title
        // and summary then stay as inflated.
        if (unitsPreference.getEntry() != null) {
            unitsPreference.setTitle(getString(R.string.selectUnitsText));
            unitsPreference.setSummary(unitsPreference.getEntry().toString());
        }

        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The entry values must be integer strings, so "1" becomes speed units 1. ActivityHelper
        // is initialised with the activity before the units are set.
        if (key.equals("unitsPreference")) {
            unitsPreference.setSummary(unitsPreference.getEntry().toString());
            ActivityHelper.init(requireActivity());
            ActivityHelper.setSpeedUnits(Integer.parseInt(unitsPreference.getValue()));
        }
    }
}
