/*
 * Common base for the preference screens that adds a first-letter capitalizer.
 */
package app.preferences;

import androidx.preference.PreferenceFragmentCompat;

import java.util.Locale;

/**
 * Base of the settings screens.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Upper-cases the first letter in the default locale, e.g. "français" becomes "Français".
     */
    public String capitalize(String text) {
        // Throws on an empty string, because substring(0, 1) needs at least one character.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }
}
