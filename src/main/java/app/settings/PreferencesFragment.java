package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.preferences.RadarListCallback;
import app.radar.RadarDatabase;

import model.VoiceInfo;

import java.util.Arrays;
import java.util.Locale;

public class PreferencesFragment extends androidx.preference.b_2 implements Preference.d_2
{
	public VoiceInfo[] voices;
	public PreferenceCategory settingsCategory;
	public Preference removeAdsPreference;
	public RadarListCallback listener;

	@Override
	public void N0(Bundle savedInstanceState, String rootKey)
	{
		M0(com.fentelin.R.xml.preferences);
	}

	@Override
	public void a0(Context activity)
	{
		super.a0(activity);

		try {
			// The host context must implement RadarListCallback, or attaching fails with
			// ClassCastException.
			listener = (RadarListCallback) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PreferencesInterface");
		}
	}

	@Override
	public void b0(Bundle savedInstanceState)
	{
		super.b0(savedInstanceState);

		settingsCategory = (PreferenceCategory) i("settingsCategory");
		settingsCategory.L(R(com.fentelin.R.string.settings).toUpperCase());
		Preference categoryPreference = i("appCategory");
		categoryPreference.L(R(z().getApplicationInfo().labelRes).toUpperCase());

		PreferenceCategory category = settingsCategory;
		category.T(i("nfc"));
		category.r();

		removeAdsPreference = i("removeAds");
		removeAdsPreference.s = this;

		Preference sharePreference = i("share");
		sharePreference.s = this;
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(v());

		if (preferences.getBoolean("ads_purchased", false)) {
			// hide the remove-ads entry and let the list adapter refresh
			Preference removeAds = i("removeAds");
			if (removeAds.K) {
				removeAds.K = false;
				Preference.b_2 changeListener = removeAds.U;
				if (changeListener != null) {
					androidx.preference.c_2 adapter = (androidx.preference.c_2) changeListener;
					adapter.h.removeCallbacks(adapter.i);
					adapter.h.post(adapter.i);
				}
			}
		}
	}

	@Override
	public void d0()
	{
		S = true;
	}

	@Override
	public boolean f(Preference preference)
	{
		SharedPreferences preferences = androidx.preference.e_2.a(z());
		String key = preference.y;

		// Dispatch on the preference key. Unmatched keys do nothing.
		if ("removeAds".equals(key)) {
			if (listener != null)
				listener.release();
		}
		else if ("share".equals(key)) {
			Context context = v();
			String shareText = R(com.fentelin.R.string.shareText);
				
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			sendIntent.setType("text/plain");
			try
			{
				// If no app accepts a plain-text send, the tap is silently ignored.
				context.startActivity(sendIntent);
			} catch (ActivityNotFoundException e) { }
		}
		else if ("voiceLanguage".equals(key)) {
			RadarDatabase radarDatabase = new RadarDatabase(z());
			voices = radarDatabase.loadCatalog().voices;
			// The catalog is read once, and the database is released before the list is built.
			radarDatabase.release();

			for (int i = 0; i < voices.length; i++) {
				Locale locale = null;

				String iso = voices[i].languageIso;
				// Expects "ll_CC" form: "en_US" becomes language "en", country "US". Other shapes
				// with an underscore are cut wrongly or throw.
				if (iso.contains("_"))
					locale = new Locale(iso.substring(0, 2),
					                    iso.substring(3, 5));
				else
					locale = new Locale(iso);

				VoiceInfo voice = voices[i];
				String name = locale.getDisplayName();
				// Capitalises the first letter in the device locale, e.g. "français" becomes
				// "Français".
				voice.displayName = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
			}

			// VoiceInfo must be Comparable. Indexes below follow the sorted order, which is the
			// order the dialog shows.
			Arrays.sort(voices);

			// Stays -1 when the saved language matches no voice.
			int defaultValue = -1;
			String selectedVoice = preferences.getString("installedVoicesLanguageIso", null);
			// Names are joined with commas because ChoiceDialogActivity splits on commas. A name
			// containing a comma would split into two rows.
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < voices.length; i++) {
				if (i > 0)
					names.append(',');

				names.append(voices[i].displayName);

				if (voices[i].languageIso.equalsIgnoreCase(selectedVoice))
					defaultValue = i;
			}

			Intent intent = new Intent(z(), ChoiceDialogActivity.class);
			Bundle extras = new Bundle();
			extras.putString("entries", names.toString());
			extras.putInt("defaultValue", defaultValue);
			extras.putString("dialogTitle", R(com.fentelin.R.string.voiceLanguage));
			// The dialog stores the chosen row index under "voiceLanguage". The default is read
			// from "installedVoicesLanguageIso".
			extras.putString("key", "voiceLanguage");

			extras.putString("dialogIcon", "drawable/icon_sound_voice_blue");

			intent.putExtras(extras);
			K0(intent);
		}

		// Every click is reported as handled, including unmatched keys.
		return true;
	}

	@Override
	public void f0()
	{
		S = true;

		listener = null;
	}

	@Override
	public void j0()
	{
		S = true;
	}

	@Override
	public void k0()
	{
		S = true;

		// The preference may be absent from the loaded XML, hence the null check.
		Preference autostartPreference = i("bluetoothWithMaps");
		if (autostartPreference != null) {
			SharedPreferences preferences = androidx.preference.e_2.a(z());
			// Autostart counts as on when at least one device is stored.
			boolean autoStart = preferences.getInt("bluetoothAutostartNumDevices", 0) > 0;
			// enable the entry only when autostart devices exist, then refresh it
			if (autostartPreference.C != autoStart) {
				autostartPreference.C = autoStart;
				autostartPreference.q(autostartPreference.M());
				autostartPreference.p();
			}
		}
	}

	@Override
	public void m0()
	{
		super.m0();
		z();
	}

	@Override
	public void n0()
	{
		super.n0();
		z();
	}
}
