/*
 * Builds the settings screen from the preferences XML and handles clicks on three entries: remove
 * ads, share and voice language. The hosting activity must implement RadarListCallback, which
 * receives the remove-ads click. The voice entry loads the voice catalog and turns each language
 * code into a display name. It then opens ChoiceDialogActivity with the sorted names and the index
 * of the installed voice.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.preferences.BasePreferenceFragment;
import app.preferences.RadarListCallback;
import app.radar.RadarDatabase;

import app.radar.model.VoiceInfo;

import java.util.Arrays;
import java.util.Locale;

public class PreferencesFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener
{
	public VoiceInfo[] voices;
	public PreferenceCategory settingsCategory;
	public Preference removeAdsPreference;
	public RadarListCallback listener;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(com.fentelin.R.xml.preferences);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		try {
			// A host that is not a RadarListCallback fails here at attach time with a
			// ClassCastException, instead of failing on the first remove-ads click.
			listener = (RadarListCallback) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PreferencesInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		settingsCategory = findPreference("settingsCategory");
		settingsCategory.setTitle(getString(com.fentelin.R.string.settings).toUpperCase());
		Preference categoryPreference = findPreference("appCategory");
		categoryPreference.setTitle(getString(requireContext().getApplicationInfo().labelRes).toUpperCase());

		settingsCategory.removePreference(findPreference("nfc"));

		removeAdsPreference = findPreference("removeAds");
		removeAdsPreference.setOnPreferenceClickListener(this);

		Preference sharePreference = findPreference("share");
		sharePreference.setOnPreferenceClickListener(this);
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// PreferencesCallback sets ads_purchased once the product is owned; while it is true, the
		// remove-ads entry is hidden each time this fragment is created.
		if (preferences.getBoolean("ads_purchased", false)) {
			// hide the remove-ads entry and let the list adapter refresh
			Preference removeAds = findPreference("removeAds");
			removeAds.setVisible(false);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
		String key = preference.getKey();

		if ("removeAds".equals(key)) {
			// listener is null after onDetach, so a click at that point does nothing.
			if (listener != null)
				listener.release();
		}
		else if ("share".equals(key)) {
			Context context = getActivity();
			String shareText = getString(com.fentelin.R.string.shareText);
				
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			sendIntent.setType("text/plain");
			try
			{
				// If no app can handle the send intent, the click is ignored without any message.
				context.startActivity(sendIntent);
			} catch (ActivityNotFoundException e) { }
		}
		else if ("voiceLanguage".equals(key)) {
			RadarDatabase radarDatabase = new RadarDatabase(requireContext());
			voices = radarDatabase.loadCatalog().voices;
			radarDatabase.release();

			for (int i = 0; i < voices.length; i++) {
				Locale locale = null;

				String iso = voices[i].languageIso;
				// A code like "en_US" is split by fixed offsets into language "en" and country
				// "US", so it must be a two-letter language and a two-letter country; "de" alone
				// becomes a locale with only a language.
				if (iso.contains("_"))
					locale = new Locale(iso.substring(0, 2),
					                    iso.substring(3, 5));
				else
					locale = new Locale(iso);

				VoiceInfo voice = voices[i];
				String name = locale.getDisplayName();
				// Only the first letter is upper-cased, using the device locale, because display
				// names start in lower case in some languages.
				voice.displayName = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
			}

			// Arrays.sort uses VoiceInfo's natural ordering, and the index found below refers to
			// this sorted order, which is the same as the row order in the dialog.
			Arrays.sort(voices);

			// defaultValue stays -1 when the stored language code matches no voice; the codes are
			// compared without regard to case.
			int defaultValue = -1;
			String selectedVoice = preferences.getString("installedVoicesLanguageIso", null);
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < voices.length; i++) {
				if (i > 0)
					names.append(',');

				names.append(voices[i].displayName);

				if (voices[i].languageIso.equalsIgnoreCase(selectedVoice))
					defaultValue = i;
			}

			Intent intent = new Intent(requireContext(), ChoiceDialogActivity.class);
			Bundle extras = new Bundle();
			extras.putString("entries", names.toString());
			extras.putInt("defaultValue", defaultValue);
			extras.putString("dialogTitle", getString(com.fentelin.R.string.voiceLanguage));
			// The dialog stores the chosen row index as an int under this key; it does not store
			// the language code.
			extras.putString("key", "voiceLanguage");

			extras.putString("dialogIcon", "drawable/icon_sound_voice_blue");

			intent.putExtras(extras);
			startActivity(intent);
		}

		// Every click is reported as handled, including clicks on keys not matched above.
		return true;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Preference autostartPreference = findPreference("bluetoothWithMaps");
		if (autostartPreference != null) {
			SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
			// The entry is enabled only when the stored count of autostart devices is above zero;
			// if no count is stored, it reads as 0.
			boolean autoStart = preferences.getInt("bluetoothAutostartNumDevices", 0) > 0;
			// enable the entry only when autostart devices exist, then refresh it
			autostartPreference.setEnabled(autoStart);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		requireContext();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		requireContext();
	}
}
