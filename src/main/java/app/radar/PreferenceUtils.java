package app.radar;

import android.content.SharedPreferences;

/**
 * Utils for preferences
 */
public final class PreferenceUtils {
    /**
     * Stores a string value in a preference denoted by its key and
     * commits it synchronously.
     *
     * @param prefs reference to Preferences manager
     * @param key   the name of the preference to save
     * @param value the current new value of the preference
     */
    public static void putPreference(SharedPreferences prefs, String key, String value) {
        // commit() blocks until the value is written, unlike apply(). Its boolean result is
        // ignored.
        prefs.edit().putString(key, value).commit();
    }
}
