/*
 * Wraps the app's default SharedPreferences; string sets come back as copies that default to all
 * three sound names.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The default shared preferences, with string sets handed out as copies.
 */
public class PreferenceStore {

    /**
     * A sound set that was never chosen plays every sound.
     */
    public static final Set<String> DEFAULT_SOUNDS = new HashSet<>(Arrays.asList("detection", "proximity", "voice"));

    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A new HashSet the caller may change; the stored set stays as it is until written back.
     */
    public Set<String> getStringSet(String key) {
        // SharedPreferences forbids changing the set it returns, so callers edit this copy and put
        // it back; copying also keeps DEFAULT_SOUNDS from being changed when the key is absent.
        return new HashSet<>(preferences.getStringSet(key, DEFAULT_SOUNDS));
    }
}
