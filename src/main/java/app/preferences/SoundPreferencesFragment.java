/*
 * Builds the sound settings screen, which holds the voice language, the audio output channel and
 * the section titles. The voice language summary comes from the stored installed language. When
 * nothing is stored, a background voice download starts for the device locale, and its result
 * arrives through the task listener callbacks. Picking a language in the dialog stores its index
 * into the sorted voices array, and the shared-preference listener turns that index into a new
 * download. The audio channel list is rebuilt from the outputs the sound manager reports, and the
 * stored choice is kept when it is still offered.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.radar.RadarDatabase;
import app.radars.RadarsBaseTask;
import app.radars.RadarsTaskListener;
import app.radars.VoiceDownloadTask;
import app.radar.BaseActivity;
import app.util.AppIcons;
import app.radar.model.VoiceInfo;
import com.fentelin.R;
import com.fentelin.RadarSoundManager;

public class SoundPreferencesFragment extends BasePreferenceFragment
        implements OnPreferenceClickListener, RadarsTaskListener, OnSharedPreferenceChangeListener {

    /**
     * Holds the latest download started here; callbacks compare against it, so results of a
     * replaced task are ignored.
     */
    public VoiceDownloadTask voiceDownloader;
    /**
     * Catalog voices, sorted in onPreferenceClick; the stored voiceLanguage int indexes into this
     * array.
     */
    public VoiceInfo[] voices;
    public SharedPreferences prefs;
    /**
     * Display names read by LanguageAdapter, one row per entry.
     */
    public String[] languageNames;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.sound);
    }

    /**
     * Offers only the outputs detected now, in a fixed order: Bluetooth call, Bluetooth media,
     * speaker, wired headset. The stored value is read before the rebuild and decides the final
     * selection, so a choice that is still offered survives.
     */
    public void updateAudioChannelPreference() {
        ListPreference audioChannelPref = findPreference("audio_channel");
        String valueCurrentlySelected = prefs.getString("audio_channel", getString(R.string.speaker_val));
        String[] values = getResources().getStringArray(R.array.audio_channel_values);
        String[] entries = getResources().getStringArray(R.array.audio_channel_entries);

        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        ArrayList<String> entriesList = new ArrayList<>();
        ArrayList<String> valuesList = new ArrayList<>();

        if (RadarSoundManager.hasBluetoothSco(requireActivity())) {
            entriesList.add(getString(R.string.bt_call));
            valuesList.add(getString(R.string.bt_call_val));
        }

        if (RadarSoundManager.hasBluetoothA2dp(requireActivity())) {
            entriesList.add(getString(R.string.bt_mult));
            valuesList.add(getString(R.string.bt_mult_val));
        }

        if (RadarSoundManager.hasEarpiece(requireActivity())) {
            entriesList.add(getString(R.string.speaker));
            valuesList.add(getString(R.string.speaker_val));
        }

        if (RadarSoundManager.hasWiredHeadset(requireActivity())) {
            entriesList.add(getString(R.string.headset));
            valuesList.add(getString(R.string.headset_val));

            // ListPreference.setValue persists the value, which can fire onSharedPreferenceChanged
            // for audio_channel.
            audioChannelPref.setValue(getString(R.string.headset_val));
        }

        String[] currentValues = new String[valuesList.size()];
        String[] currentEntries = new String[entriesList.size()];

        entriesList.toArray(currentEntries);
        valuesList.toArray(currentValues);

        audioChannelPref.setEntries(currentEntries);
        audioChannelPref.setEntryValues(currentValues);
        // With no outputs detected the lists are left empty, and the summary and value stay as
        // they were.
        if (currentValues.length == 0) return;

        // Linear search for the stored value among the offered values; pos ends equal to the
        // length when the value is absent.
        int pos = 0;
        while (pos < currentValues.length) {
            String value = currentValues[pos];
            if (value.compareTo(valueCurrentlySelected) == 0) {
                break;
            } else {
                pos++;
            }
        }

        // Example: only speaker and headset are offered and the stored value is the Bluetooth
        // media one; pos reaches 2, so the first offered entry, speaker, becomes both summary and
        // value.
        if (pos >= currentValues.length) {
            audioChannelPref.setSummary(currentEntries[0]);
            audioChannelPref.setValue(currentValues[0]);
        } else {
            audioChannelPref.setSummary(currentEntries[pos]);
            audioChannelPref.setValue(valueCurrentlySelected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findPreference below works only because super.onCreate has already run
        // onCreatePreferences and inflated the sound screen, so this call must come first.
        super.onCreate(savedInstanceState);

        // Kept in the field for updateAudioChannelPreference and for the unregister in onDestroy.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        Preference languagePref = findPreference("language");
        languagePref.setTitle(this.getString(R.string.language).toUpperCase());

        Preference notificationsPref = findPreference("notifications");
        notificationsPref.setTitle(getString(R.string.notifications).toUpperCase());

        Preference volPref = findPreference("volume");
        volPref.setTitle(getString(R.string.volume).toUpperCase());

        Preference outPref = findPreference("audio_output");
        outPref.setTitle(getString(R.string.audio_output).toUpperCase());

        // Paired with the unregister in onDestroy, so the listener lives as long as the fragment.
        prefs.registerOnSharedPreferenceChangeListener(this);

        String languageIso = prefs.getString("installedVoicesLanguageIso", null);
        Preference voiceLanguagePref = findPreference("voiceLanguage");
        voiceLanguagePref.setOnPreferenceClickListener(this);

        Preference audioChannelPref = findPreference("audio_channel");
        audioChannelPref.setOnPreferenceClickListener(this);

        // A download already marked in progress only shows the downloading text. No task is
        // started, so voiceDownloader stays null and this instance gets no result for that
        // download.
        boolean isDownLoading = prefs.getBoolean("downloadingVoices", false);

        if (isDownLoading) {
            voiceLanguagePref.setSummary(getString(R.string.downloadingDots));
        } else if ((languageIso == null) && (!prefs.getBoolean("downloadingVoices", false))) {
            voiceLanguagePref.setSummary(getString(R.string.downloadingDots));
            voiceDownloader = new VoiceDownloadTask(requireActivity(), this);
            voiceDownloader.execute(Locale.getDefault().getLanguage().toLowerCase() + "_"
                    + Locale.getDefault().getCountry().toLowerCase());
        } else {
            // Reaching here means languageIso is non-null. Codes with an underscore are split at
            // fixed positions, so "pt_br" gives language pt and country br. The display name is
            // written in the device's own language.
            Locale l = languageIso.contains("_")
                    ? new Locale(languageIso.substring(0, 2), languageIso.substring(3, 5))
                    : new Locale(languageIso);
            voiceLanguagePref.setSummary(capitalize(l.getDisplayName()));
        }

        updateAudioChannelPreference();

        // Requires the host activity to be a BaseActivity that has an action bar.
        ActionBar actionBar = ((BaseActivity) requireActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.sound);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onProgress(RadarsBaseTask<?, ?, ?> task, int progress) {
        // Download progress is not shown; after these guards nothing else runs.
        if (!isAdded() || isDetached())
            return;

        Context context = getContext();
        if (context == null)
            return;
    }

    /**
     * Rows come from languageNames, so that array must be filled before this adapter is attached,
     * as onPreferenceClick does.
     */
    public class LanguageAdapter extends BaseAdapter {
        public int getCount() {
            return languageNames.length;
        }

        public Object getItem(int position) {
            // Returns the position itself; the dialog works with positions, not items.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The radio check mark is set only on freshly inflated rows; recycled rows already
            // carry it.
            if (v == null) {
                v = View.inflate(requireActivity(), R.layout.custom_dialog_radio_row, null);
                CheckedTextView t1 = v.findViewById(android.R.id.text1);
                if (t1 != null) {
                    t1.setCheckMarkDrawable(R.drawable.radio_button);
                }
            }
            CheckedTextView ct = v.findViewById(android.R.id.text1);
            ct.setText(languageNames[position]);
            return v;
        }
    }

    public boolean onPreferenceClick(Preference preference) {
        // This local prefs shadows the field; both are the default shared preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        final String key = preference.getKey();

        if ("voiceLanguage".equals(key)) {
            // Load list of voices from the catalog

            RadarDatabase catalog = new RadarDatabase(getContext());
            // The catalog is opened, read once and released before the dialog is built.
            voices = catalog.loadCatalog().voices;
            catalog.release();

            // Set each voice's language display name
            for (int i = 0; i < voices.length; i++) {
                String languageIso = voices[i].languageIso;
                Locale l = languageIso.contains("_")
                        ? new Locale(languageIso.substring(0, 2), languageIso.substring(3, 5))
                        : new Locale(languageIso);
                voices[i].displayName = capitalize(l.getDisplayName());
            }

            // Sorting fixes the order used from here on: dialog rows, the stored index and the
            // download in onSharedPreferenceChanged all rely on this same sorted array.
            Arrays.sort(voices);

            String installedLanguageIso = prefs.getString("installedVoicesLanguageIso", null);

            StringBuffer names = new StringBuffer();
            // Stays -1 if no voice matches the installed language, which is compared without
            // regard to case.
            int selectedIndex = -1;

            for (int i = 0; i < voices.length; i++) {
                if (i > 0)
                    names.append(',');
                names.append(voices[i].displayName);
                if (voices[i].languageIso.equalsIgnoreCase(installedLanguageIso)) {
                    selectedIndex = i;
                }
            }
            // Splitting on commas yields one entry per voice provided no display name contains a
            // comma; row positions then equal indexes into voices.
            languageNames = names.toString().split(",");

            // Show voice selection dialog

            final Builder builder = new Builder(requireActivity());
            builder.setTitle(getString(R.string.voiceLanguage));
            final int color = AppIcons.getColor(requireActivity(), R.color.colorAccent);
            Drawable flagIcon = AppIcons.DrawableLoader.load(requireActivity(), R.drawable.ic_flag_black_36dp);
            flagIcon.setTint(color);
            builder.setIcon(flagIcon);
            builder.setNegativeButton(android.R.string.cancel, null);

            ListView lv = new ListView(requireActivity());
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setCacheColorHint(Color.WHITE);
            lv.setAdapter(new LanguageAdapter());
            builder.setView(lv);
            final AlertDialog dialog = builder.create();
            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the row position under voiceLanguage. When it differs from the stored
                    // int, the change listener starts the download for voices[position].
                    prefs.edit().putInt(key, position).apply();
                    dialog.cancel();

                }
            });
            // A stored index wins; the installed-language match is only the default when no index
            // is stored.
            lv.setItemChecked(prefs.getInt(key, selectedIndex), true);

            dialog.show();

            return true;
        }

        if ("audio_channel".equals(key)) {
            // Rebuilds the channel list from the outputs present at click time.
            updateAudioChannelPreference();
        }

        return true;
    }

    public void onFinished(RadarsBaseTask<?, ?, ?> task, Object result) {
        if (!isAdded() || isDetached())
            return;

        Context context = getContext();
        if (context == null)
            return;

        // Only the task this fragment last started updates the summary. Its result is taken as the
        // downloaded language code and parsed as in onCreate.
        if (task == voiceDownloader) {
            String languageIso = (String) result;
            Locale l = languageIso.contains("_")
                    ? new Locale(languageIso.substring(0, 2), languageIso.substring(3, 5))
                    : new Locale(languageIso);
            Preference voiceLanguagePref = findPreference("voiceLanguage");
            voiceLanguagePref.setSummary(capitalize(l.getDisplayName()));
        }
    }

    public void onFailed(RadarsBaseTask<?, ?, ?> task, int reason, Exception exception) {
        if (!isAdded() || isDetached())
            return;

        Context context = getContext();
        if (context == null)
            return;

        // A failure of the current download replaces the summary with the error text.
        if (task == voiceDownloader) {
            Preference voiceLanguagePref = findPreference("voiceLanguage");
            voiceLanguagePref.setSummary(getString(R.string.errorDownloadingVoices));
        }
    }

    /**
     * Cancellation leaves the summary as it is.
     */
    public void onCancelled(RadarsBaseTask<?, ?, ?> task) {
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Ignored once the fragment has no context or is detached, since findPreference and
        // getString need it attached.
        if (getContext() == null || !isAdded() || isDetached()) return;

        if (key != null && key.equalsIgnoreCase("voiceLanguage")) {
            Preference voiceLanguagePref = findPreference("voiceLanguage");
            if (voiceLanguagePref == null) return;
            voiceLanguagePref.setSummary(getString(R.string.downloadingDots));
            // Replaces voiceDownloader, so callbacks from any earlier download no longer match and
            // are dropped.
            voiceDownloader = new VoiceDownloadTask(getContext(), this);
            // Without a loaded voices array, for example when the dialog has not been opened in
            // this instance, the device locale is downloaded instead. Otherwise the stored int
            // picks the sorted voice, so 2 selects voices[2].
            if (voices == null || voices.length == 0)
                voiceDownloader.execute(Locale.getDefault().getLanguage().toLowerCase() + "_"
                        + Locale.getDefault().getCountry().toLowerCase());
            else
                voiceDownloader.execute(voices[prefs.getInt(key, 0)].languageIso);
        }

        if (key != null && "audio_channel".equals(key)) {
            ListPreference audioChannelPref = findPreference("audio_channel");
            String[] values = getResources().getStringArray(R.array.audio_channel_values);
            String[] entries = getResources().getStringArray(R.array.audio_channel_entries);
            String valueCurrentlySelected = prefs.getString(key, "speaker");
            // Searches the full resource arrays, not the filtered list. entries[pos] needs the
            // stored value to be one of the resource values; otherwise pos equals their length.
            int pos = 0;
            while (pos < values.length) {
                String value = values[pos];
                if (value.compareTo(valueCurrentlySelected) == 0) {
                    break;
                } else {
                    pos++;
                }
            }
            audioChannelPref.setSummary(entries[pos]);
            requireActivity().onContentChanged();
        }
    }
}
